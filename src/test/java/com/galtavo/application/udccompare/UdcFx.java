package com.galtavo.application.udccompare;

import com.galtavo.application.toolkit.ui.ToolKitMainController;
import com.galtavo.application.toolkit.ui.ToolKitResourceBundle;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Drives UDC Compare's own windows in tests (run under Xvfb): the FX toolkit, work on the FX thread,
 * the main window loaded from its FXML behind the licence check, and the dialogs it opens.
 * A handler that opens a modal dialog is started with {@link #later}; the test then finds the dialog
 * with {@link #window} or {@link #alert}, works it, and waits for the handler's future.
 */
public final class UdcFx {

    private static final long TIMEOUT_SECONDS = 30;

    private UdcFx() {
    }

    /** Starts the FX toolkit once per JVM; call it in @BeforeAll. */
    public static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running in
            // this JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
        // Without this, closing the last window between tests would end the FX runtime, and it
        // can't be started again.
        Platform.setImplicitExit(false);
    }

    /** Runs the work on the FX thread and returns its result. */
    public static <T> T call(Callable<T> work) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught so that AssertionErrors thrown on the FX thread also reach
                // the test, wrapped in ExecutionException.
                future.complete(work.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        // Never call this from the FX thread: the queued work couldn't run until this returns, so
        // it would only time out after 30 s.
        return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public static void run(Runnable work) throws Exception {
        call(() -> {
            work.run();
            return null;
        });
    }

    /** Starts the work on the FX thread without waiting (it may block in a dialog's showAndWait). */
    public static CompletableFuture<Void> later(Runnable work) {
        // Using Platform::runLater as the executor runs the work on the FX thread. The future
        // stays pending while the work sits in showAndWait, whose nested event loop still serves
        // other runLater calls.
        return CompletableFuture.runAsync(work, Platform::runLater);
    }

    /** Waits for the future of {@link #later}. */
    public static void await(CompletableFuture<?> future) throws Exception {
        // A failure of the work is rethrown as ExecutionException, and a handler that never
        // returns ends in TimeoutException after 30 s.
        future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The condition runs on the FX thread every 50 ms. It fails only when it is still false
        // after the 30 s deadline has passed.
        long end = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The showing window (not an alert) with this title, once it is shown. */
    public static Stage window(String title) throws Exception {
        return find(title, false);
    }

    /** The showing window with this title that holds a node with this fx:id (for windows sharing a title). */
    public static Stage window(String title, String fxId) throws Exception {
        Stage[] found = new Stage[1];
        waitFor("window " + title + " with #" + fxId, () -> {
            // The loop walks over a copy, so a window opening or closing meanwhile doesn't disturb
            // the iteration.
            for (Window w : List.copyOf(Window.getWindows())) {
                if (w instanceof Stage s && s.isShowing() && title.equals(s.getTitle())
                        && s.getScene().getRoot().lookup("#" + fxId) != null) {
                    found[0] = s;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The dialog pane of the showing alert with this title, once it is shown. */
    public static DialogPane alert(String title) throws Exception {
        Stage stage = find(title, true);
        // lookup also matches the root itself, which is how an alert's DialogPane root is found.
        return call(() -> (DialogPane) stage.getScene().getRoot().lookup(".dialog-pane"));
    }

    /** The dialog pane of the alert with this title if one shows within the time, else null. */
    public static DialogPane alertIfShown(String title, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // This polls every 100 ms and gives null instead of failing. With millis of 0 or less
            // it returns null at once.
            boolean shown = call(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && w.isShowing()
                    && title.equals(s.getTitle()) && s.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane));
            if (shown) {
                return alert(title);
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static Stage find(String title, boolean alert) throws Exception {
        Stage[] found = new Stage[1];
        waitFor((alert ? "alert " : "window ") + title, () -> {
            for (Window w : List.copyOf(Window.getWindows())) {
                if (w instanceof Stage s && s.isShowing() && title.equals(s.getTitle())
                        && (s.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane) == alert) {
                    found[0] = s;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Presses the alert's button of that type (on the FX thread). */
    public static void press(DialogPane alert, ButtonType type) throws Exception {
        // If the pane has no button of that type, the cast target is null, and the failure comes
        // back from run.
        run(() -> ((Button) alert.lookupButton(type)).fire());
    }

    /** The node with this fx:id in the window. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Stage window, String fxId) {
        // The cast is unchecked, so a wrong type fails only where the caller uses the node. An
        // fx:id that isn't there gives null.
        return (T) window.getScene().getRoot().lookup("#" + fxId);
    }

    /** Sets text fields of the window, given as fx:id and text pairs. */
    public static void fill(Stage window, String... idsAndTexts) throws Exception {
        run(() -> {
            // The arguments are id, text pairs. An odd count makes the last id go past the array
            // and fail.
            for (int i = 0; i < idsAndTexts.length; i += 2) {
                ((TextInputControl) node(window, idsAndTexts[i])).setText(idsAndTexts[i + 1]);
            }
        });
    }

    /** Fires the button with this text in the window (on the FX thread, without waiting). */
    public static CompletableFuture<Void> click(Stage window, String text) {
        return later(() -> {
            // The first button with that text wins. If there is none, the exception fails the
            // returned future rather than the caller.
            for (Node n : window.getScene().getRoot().lookupAll(".button")) {
                if (n instanceof Button b && text.equals(b.getText())) {
                    b.fire();
                    return;
                }
            }
            throw new IllegalArgumentException("No button " + text);
        });
    }

    /** The rows of the table with this fx:id as their shown cell texts joined with "|" (call off the FX thread). */
    public static List<String> tableRows(Stage window, String tableId) throws Exception {
        return call(() -> {
            TableView<?> table = node(window, tableId);
            List<String> rows = new java.util.ArrayList<>();
            for (int i = 0; i < table.getItems().size(); i++) {
                StringBuilder row = new StringBuilder();
                for (TableColumn<?, ?> column : table.getColumns()) {
                    // The text is taken from each column's cell value as toString gives it. How
                    // the cell renders it is ignored.
                    Object cell = column.getCellData(i);
                    row.append(row.length() > 0 ? "|" : "").append(cell == null ? "" : cell);
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    /** Waits until a row of the table (as {@link #tableRows} shows it) matches, and returns it. */
    public static String awaitRow(Stage window, String tableId, java.util.function.Predicate<String> match) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000;
        while (true) {
            // Every attempt reads the table afresh on the FX thread. A timeout reports the rows
            // seen last.
            List<String> rows = tableRows(window, tableId);
            for (String row : rows) {
                if (match.test(row)) {
                    return row;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No matching row in " + tableId + ": " + rows);
            }
            Thread.sleep(100);
        }
    }

    /** Selects, as the only selection, the rows of the table whose first cell shows one of these texts. */
    public static void selectRows(Stage window, String tableId, String... firstCells) throws Exception {
        run(() -> {
            TableView<?> table = node(window, tableId);
            // Clearing first makes the matches the only selection. If the table allows a single
            // selection, only the last match stays selected.
            table.getSelectionModel().clearSelection();
            for (int i = 0; i < table.getItems().size(); i++) {
                // A null first cell is compared as the text "null".
                if (List.of(firstCells).contains(String.valueOf(table.getColumns().get(0).getCellData(i)))) {
                    table.getSelectionModel().select(i);
                }
            }
        });
    }

    /**
     * Opens the main window as ToolKitApplication.start does once the licence check has passed: the
     * FXML with its controller and resource bundle, the stage, then the application database. The
     * licence check itself is not run.
     */
    public static MainWindow openMainWindow() throws Exception {
        return call(() -> {
            FXMLLoader loader = new FXMLLoader(UdcFx.class.getResource(
                    "/com/galtavo/application/udccompare/UdcCompareMainFXMLDocument.fxml"),
                    new ToolKitResourceBundle(new TreeMap<>()));
            Parent root = loader.load();
            ToolKitMainController controller = loader.getController();
            Stage stage = new Stage();
            controller.setStage(stage);
            stage.setTitle(UdcCompareApplication.TOOL_NAME);
            // The scene is given a fixed 1000 by 700 size.
            stage.setScene(new Scene(root, 1000, 700));
            stage.show();
            // The application database is set up only after the stage is shown, as the doc comment
            // above describes.
            controller.postInitializeApplicationDatabase();
            return new MainWindow(stage, controller);
        });
    }

    /** The main window and its controller. */
    public record MainWindow(Stage stage, ToolKitMainController controller) {

        /** The item with this text in the menu bar, or in the context menu of the table with that fx:id. */
        public MenuItem menu(String tableId, String text) {
            List<MenuItem> items = new java.util.ArrayList<>();
            if (tableId == null) {
                // Only the direct items of each menu are searched. Items inside submenus are not
                // found.
                for (Menu m : ((MenuBar) stage.getScene().getRoot().lookup(".menu-bar")).getMenus()) {
                    items.addAll(m.getItems());
                }
            } else {
                items.addAll(((Control) node(stage, tableId)).getContextMenu().getItems());
            }
            return items.stream().filter(i -> text.equals(i.getText())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No menu item " + text));
        }

        /** Fires the menu item (see {@link #menu}) on the FX thread without waiting. */
        public CompletableFuture<Void> fire(String tableId, String text) {
            // The lookup runs on the FX thread, so a missing item fails the returned future.
            return later(() -> menu(tableId, text).fire());
        }

        /** Closes the window as its close request does: saveSettings (closes Derby), then close. */
        public void close() throws Exception {
            run(() -> {
                try {
                    // The SQLException is wrapped so it reaches the caller through run.
                    controller.saveSettings();
                } catch (java.sql.SQLException ex) {
                    throw new IllegalStateException(ex);
                }
                // The stage closes after saveSettings, so the saved geometry is that of the
                // showing window.
                stage.close();
            });
        }
    }
}
