/*
 * Runs one whole program start on a fresh Derby store with a local licence server. An ordinary
 * main window first takes a size. UdcStart then follows its first-run path and opens the licence
 * validator on a new stage. The test feeds a key, dismisses the refusal and the "Invalid License"
 * alert that Cancel brings, and then checks two things: the FX thread takes no further work, and
 * no key was kept. The steps must run in this order, because the restored size only comes from the
 * earlier window being closed before UdcStart.run().
 */
package com.galtavo.application.udccompare;

import static com.galtavo.application.udccompare.UdcFx.alert;
import static com.galtavo.application.udccompare.UdcFx.await;
import static com.galtavo.application.udccompare.UdcFx.click;
import static com.galtavo.application.udccompare.UdcFx.fill;
import static com.galtavo.application.udccompare.UdcFx.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.toolkit.ToolKitMain;
import com.galtavo.application.toolkit.database.license.ToolKitLicenseDatabase;
import com.galtavo.application.udccompare.UdcFx.MainWindow;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import stubs.license.LicenseServerStandIn;

/**
 * Through the program's start: the saved window size comes back, the first run shows the
 * validator, the licence stand-in refuses, and the program ends. Alone in its class: it ends the FX toolkit.
 */
class FirstStartTest {

    @Test
    void firstStartRestoresTheSizeThenTheRefusedLicenceEndsTheProgram() throws Exception {
        UdcFx.startToolkit();
        UdcTestHosts.freshDerby();
        LicenseServerStandIn licenceServer = UdcTestHosts.licenceServer();
        try {
            // Passing "-u" with the server's base URL points the licence check at the local
            // server; the test expects false back for these arguments.
            assertFalse(ToolKitMain.processArguments(new String[] {"-u", licenceServer.getBaseUrl()}));
            // an earlier session (behind the licence check) closed at 820 x 600
            MainWindow earlier = UdcFx.openMainWindow();
            // The size is set on the FX thread through UdcFx.run, because stage geometry belongs
            // to that thread.
            UdcFx.run(() -> {
                earlier.stage().setWidth(820);
                earlier.stage().setHeight(600);
            });
            // Resizing takes effect asynchronously, so the test polls until the stage reports the
            // new width; closing earlier could leave the old size in place.
            UdcFx.waitFor("the window's new size", () -> earlier.stage().getWidth() == 820);
            earlier.close();

            // run() reads the stored licence state before any stage exists; on the freshly created
            // store firstRun() is true.
            UdcStart start = UdcStart.run();
            assertTrue(start.firstRun());
            // A Stage can only be built on the FX thread, hence UdcFx.call.
            Stage stage = UdcFx.call(Stage::new);
            // later queues start() without waiting, since start() holds the FX thread inside the
            // validator; the lambda wraps the checked exception it cannot throw.
            UdcFx.later(() -> {
                try {
                    start.start(stage);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            Stage validator = UdcFx.window("CAT UDC Compare", "keyField");
            // The new stage already carries the earlier window's 820 x 600 while the validator is
            // still open.
            assertEquals(List.of(820.0, 600.0), UdcFx.call(() -> List.of(stage.getWidth(), stage.getHeight())));
            fill(validator, "keyField", "ABCD-1234");
            // The refusal alert opens inside the Validate handler, so the click's future is
            // awaited only after the alert is pressed.
            CompletableFuture<Void> check = click(validator, "Validate");
            DialogPane refusal = alert("License Failure");
            assertEquals("The license key for catXUdcCompare was refused by the license server.", refusal.getContentText());
            press(refusal, ButtonType.OK);
            await(check);
            // After a refusal the OK button stays disabled, which leaves Cancel as the only way
            // on.
            assertTrue(UdcFx.call(() -> validator.getScene().lookup("#okButton").isDisabled()));
            await(click(validator, "Cancel"));
            DialogPane invalid = alert("Invalid License");
            assertEquals("The application license has not been validated.", invalid.getHeaderText());
            press(invalid, ButtonType.OK);
            // Platform.exit: the toolkit takes no more work (start() itself then trips a JavaFX assert
            // under -ea, as the stage is gone before show() returns)
            CompletableFuture<Boolean> after = new CompletableFuture<>();
            // If the toolkit has exited, this runnable never runs, so completeOnTimeout supplies
            // false after two seconds; true would mean the FX thread still took work.
            Platform.runLater(() -> after.complete(true));
            assertFalse(after.completeOnTimeout(false, 2, TimeUnit.SECONDS).get());
            // The stored key is still empty: the refused key was not written to the store.
            assertEquals("", ToolKitLicenseDatabase.getKey().getKey());
        } finally {
            // The server is stopped even when an assertion above fails.
            licenceServer.stop();
        }
    }
}
