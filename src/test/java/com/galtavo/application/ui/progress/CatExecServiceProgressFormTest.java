/*
 * Checks how CatExecServiceProgressForm handles its buttons and finish task when its tasks end or
 * are cancelled. Each form is built on the FX thread through UdcFx.call and handed its task
 * through activateProgressBar. The test thread then releases the task or fires a button through
 * UdcFx.run, and waits with UdcFx.waitFor for the visible result. Tasks block on a latch, a long
 * sleep or a future, so the test decides when and how they end.
 */
package com.galtavo.application.ui.progress;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.udccompare.UdcFx;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The form's buttons when its tasks end or are cancelled. */
class CatExecServiceProgressFormTest {

    @BeforeAll
    static void toolkit() {
        // The JavaFX toolkit has to be running before any form or Button is created.
        UdcFx.startToolkit();
    }

    @Test
    void lastTaskEnablesCloseOnTheFxThread() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The task waits on the latch, so the Close button's state can only change after
                // the listener below is attached.
                go.await();
                return null;
            }
        };
        CompletableFuture<Boolean> onFxThread = new CompletableFuture<>();
        CatExecServiceProgressForm form = UdcFx.call(() -> {
            CatExecServiceProgressForm f = new CatExecServiceProgressForm(1, false);
            // Registered before activateProgressBar so the first change to disable is seen; the
            // future records whether that change happened on the FX application thread.
            button(f, "Close").disableProperty().addListener((o, was, now) -> onFxThread.complete(Platform.isFxApplicationThread()));
            f.activateProgressBar(List.of(task));
            return f;
        });
        // Releasing the latch lets the only task succeed, which should change Close's disable
        // state.
        go.countDown();
        // A false result would mean the button was changed from a worker thread.
        assertTrue(onFxThread.get(30, TimeUnit.SECONDS));
        // Stage methods belong on the FX thread, so the dialog is closed through UdcFx.run.
        UdcFx.run(() -> form.getDialogStage().close());
    }

    @Test
    void cancelDoesNotStartTheFinishTask() throws Exception {
        AtomicBoolean finished = new AtomicBoolean();
        Task<Void> finish = new Task<>() {
            @Override
            protected Void call() {
                finished.set(true);
                return null;
            }
        };
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Long enough that, within the test, the task only ends by being cancelled.
                Thread.sleep(30_000);
                return null;
            }
        };
        // The caller tidies up on cancel, which takes a moment.
        task.setOnCancelled(event -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        CatExecServiceProgressForm form = UdcFx.call(() -> {
            CatExecServiceProgressForm f = new CatExecServiceProgressForm(1, true);
            // The form gets a finish task here; the assertion below checks that cancelling never
            // ran it.
            f.setFinishTask(finish);
            f.activateProgressBar(List.of(task));
            return f;
        });
        UdcFx.waitFor("the task to run", task::isRunning);
        UdcFx.run(() -> button(form, "Cancel").fire());
        UdcFx.waitFor("the dialog to close", () -> !form.getDialogStage().isShowing());
        // finished stays false only if finish.call never ran.
        assertFalse(finished.get());
    }

    @Test
    void cancelLeavesTheFxThreadFreeWhileATaskRunsOn() throws Exception {
        CompletableFuture<Void> go = new CompletableFuture<>();
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                // join cannot be interrupted, so cancelling the task does not make call return;
                // the task keeps running until go completes.
                go.join();   // ignores interruption
                return null;
            }
        };
        CatExecServiceProgressForm form = UdcFx.call(() -> {
            CatExecServiceProgressForm f = new CatExecServiceProgressForm(1, false);
            f.activateProgressBar(List.of(task));
            return f;
        });
        UdcFx.waitFor("the task to run", task::isRunning);
        try {
            // If firing Cancel waited on the FX thread for the task to end, this would block,
            // since the task only ends once go is completed.
            UdcFx.run(() -> button(form, "Cancel").fire());
        } finally {
            // Completing go in finally lets the task end even when the run above throws, so no
            // worker stays blocked after the test.
            go.complete(null);
        }
        UdcFx.waitFor("the dialog to close", () -> !form.getDialogStage().isShowing());
    }

    private static Button button(CatExecServiceProgressForm form, String text) {
        // The .button selector finds every node under the root with that style class, which each
        // Button carries by default; the first whose text matches is returned.
        for (Node n : form.getDialogStage().getScene().getRoot().lookupAll(".button")) {
            if (n instanceof Button b && text.equals(b.getText())) {
                return b;
            }
        }
        throw new IllegalArgumentException("No button " + text);
    }
}
