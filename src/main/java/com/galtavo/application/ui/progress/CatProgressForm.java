/*
 * Shows a modal dialog for a single JavaFX task, with one label, one progress bar, a status line
 * and Cancel and Close buttons. The four constructors differ only in layout: the label sits beside
 * or above the bar, and the size is either a default minimum width of 450 or a width and height
 * from the caller. activateProgressBar binds the bar, the status text and both buttons' enabled
 * state to the task, then shows the dialog. setLabel and setProgress can fill in the dialog before
 * that call.
 */
package com.galtavo.application.ui.progress;

import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class CatProgressForm {

    private final Stage dialogStage;
    private final ProgressBar progress = new ProgressBar();
    private final Label label = createWrappingLabel();
    private final Label status = createWrappingLabel();
    private final Button cancel = new Button();
    private final Button close = new Button();

    /**
     * The label wraps long text and may grow to any width, so long text breaks onto more lines
     * instead of being cut off.
     */
    private static Label createWrappingLabel() {
        Label wrappingLabel = new Label();
        wrappingLabel.setWrapText(true);
        wrappingLabel.setMaxWidth(Double.MAX_VALUE);
        return wrappingLabel;
    }

    /**
     * The label sits beside the bar, with a minimum width of 450.
     */
    public CatProgressForm() {
        dialogStage = new Stage();
        dialogStage.setTitle("Progress");
        dialogStage.initStyle(StageStyle.UTILITY);
        dialogStage.setResizable(true);
        dialogStage.setMinWidth(450);
        dialogStage.initModality(Modality.APPLICATION_MODAL);

        cancel.setText("Cancel");
        close.setText("Close");

        HBox hb1 = new HBox();
        hb1.setSpacing(5);
        hb1.setAlignment(Pos.CENTER);
        hb1.getChildren().addAll(label, progress);
        // The label takes all the width the bar leaves, which gives setTextAlignment room to act.
        HBox.setHgrow(label, Priority.ALWAYS);
        hb1.setStyle("-fx-padding:10;");

        HBox hb2 = new HBox();
        hb2.setSpacing(5);
        hb2.setAlignment(Pos.CENTER);
        hb2.getChildren().addAll(cancel, close);
        hb2.setStyle("-fx-padding:10;");

        VBox vb = new VBox();
        vb.setSpacing(5);
        vb.setAlignment(Pos.CENTER);
        vb.getChildren().addAll(hb1, status, hb2);
        vb.setMinSize(100,225);
        vb.setStyle("-fx-padding:10;");

        Scene scene = new Scene(vb);
        dialogStage.setScene(scene);
    }

    /**
     * A vertical value of true puts the label above the bar in a VBox; false gives the same layout
     * as the no-argument constructor.
     */
    public CatProgressForm(boolean vertical) {
        dialogStage = new Stage();
        dialogStage.setTitle("Progress");
        dialogStage.initStyle(StageStyle.UTILITY);
        dialogStage.setResizable(true);
        dialogStage.setMinWidth(450);
        dialogStage.initModality(Modality.APPLICATION_MODAL);

        cancel.setText("Cancel");
        close.setText("Close");

        Pane box1;

        if (vertical) {
            box1 = new VBox();
            ((VBox) box1).setSpacing(5);
            ((VBox) box1).setAlignment(Pos.CENTER);
        } else {
            box1 = new HBox();
            ((HBox) box1).setSpacing(5);
            ((HBox) box1).setAlignment(Pos.CENTER);
        }

        box1.getChildren().addAll(label, progress);
        // Horizontal grow only applies inside an HBox, so it is set only in the horizontal case.
        if (!vertical)
            HBox.setHgrow(label, Priority.ALWAYS);
        box1.setStyle("-fx-padding:10;");

        HBox hb2 = new HBox();
        hb2.setSpacing(5);
        hb2.setAlignment(Pos.CENTER);
        hb2.getChildren().addAll(cancel, close);
        hb2.setStyle("-fx-padding:10;");

        VBox vb = new VBox();
        vb.setSpacing(5);
        vb.setAlignment(Pos.CENTER);
        vb.getChildren().addAll(box1, status, hb2);
        vb.setMinSize(100,225);
        vb.setStyle("-fx-padding:10;");

        Scene scene = new Scene(vb);
        dialogStage.setScene(scene);
    }

    /**
     * Width and height are each set as both the minimum and the starting size, so the window opens
     * at that size and cannot shrink below it.
     */
    public CatProgressForm(boolean vertical, int width, int height) {
        dialogStage = new Stage();
        dialogStage.setTitle("Progress");
        dialogStage.initStyle(StageStyle.UTILITY);
        dialogStage.setResizable(true);
        dialogStage.setMinWidth(width);
        dialogStage.setWidth(width);
        dialogStage.setMinHeight(height);
        dialogStage.setHeight(height);
        dialogStage.initModality(Modality.APPLICATION_MODAL);

        cancel.setText("Cancel");
        close.setText("Close");

        Pane box1;

        if (vertical) {
            box1 = new VBox();
            ((VBox) box1).setSpacing(5);
            ((VBox) box1).setAlignment(Pos.CENTER);
        } else {
            box1 = new HBox();
            ((HBox) box1).setSpacing(5);
            ((HBox) box1).setAlignment(Pos.CENTER);
        }

        box1.getChildren().addAll(label, progress);
        if (!vertical)
            HBox.setHgrow(label, Priority.ALWAYS);
        box1.setStyle("-fx-padding:10;");

        HBox hb2 = new HBox();
        hb2.setSpacing(5);
        hb2.setAlignment(Pos.CENTER);
        hb2.getChildren().addAll(cancel, close);
        hb2.setStyle("-fx-padding:10;");

        VBox vb = new VBox();
        vb.setSpacing(5);
        vb.setAlignment(Pos.CENTER);
        vb.getChildren().addAll(box1, status, hb2);
        vb.setMinSize(100,225);
        vb.setStyle("-fx-padding:10;");

        Scene scene = new Scene(vb);
        dialogStage.setScene(scene);
    }

    /**
     * Uses the horizontal layout, with the given width as both the minimum and the starting width.
     */
    public CatProgressForm(int width) {
        dialogStage = new Stage();
        dialogStage.setTitle("Progress");
        dialogStage.initStyle(StageStyle.UTILITY);
        dialogStage.setResizable(true);
        dialogStage.setMinWidth(width);
        dialogStage.setWidth(width);
        dialogStage.initModality(Modality.APPLICATION_MODAL);

        cancel.setText("Cancel");
        close.setText("Close");

        HBox hb1 = new HBox();
        hb1.setSpacing(5);
        hb1.setAlignment(Pos.CENTER);
        hb1.getChildren().addAll(label, progress);
        HBox.setHgrow(label, Priority.ALWAYS);
        hb1.setStyle("-fx-padding:10;");

        HBox hb2 = new HBox();
        hb2.setSpacing(5);
        hb2.setAlignment(Pos.CENTER);
        hb2.getChildren().addAll(cancel, close);
        hb2.setStyle("-fx-padding:10;");

        VBox vb = new VBox();
        vb.setSpacing(5);
        vb.setAlignment(Pos.CENTER);
        vb.getChildren().addAll(hb1, status, hb2);
        vb.setMinSize(100,225);
        vb.setStyle("-fx-padding:10;");

        Scene scene = new Scene(vb);
        dialogStage.setScene(scene);
    }


    /**
     * Call this once per dialog and after any setProgress, since the bindings made here take over
     * the bar and both buttons.
     */
    public void activateProgressBar(final Task<?> task) {
        cancel.setOnAction(
                event -> {
                    task.cancel();
                    // The bar is unbound before it is zeroed, because a bound progress property
                    // cannot be set.
                    progress.progressProperty().unbind();
                    progress.setProgress(0);
                    dialogStage.close();

                });

        // Cancel is enabled only while the task reports running, so it cannot be pressed before
        // the task starts or after it ends.
        cancel.disableProperty().bind(Bindings.not(task.runningProperty()));

        close.setOnAction(
                event -> {
                    dialogStage.close();
                });

        // Close is bound to the same property, the other way round, so at any moment exactly one
        // of the two buttons is enabled.
        close.disableProperty().bind(task.runningProperty());

        this.progress.progressProperty().bind(task.progressProperty());
        status.textProperty().bind(task.messageProperty());
        dialogStage.show();
    }


    public void setLabel(String labelString) {
        label.setText(labelString);
    }

    /**
     * Throws once activateProgressBar has bound the bar, unless Cancel has unbound it since.
     */
    public void setProgress(double total) {
        progress.setProgress(total);
    }

    public Stage getDialogStage() {
        return dialogStage;
    }

    public void setTextAlignment(Pos position) { label.setAlignment(position);}

    /**
     * Sets only the minimum width, not the current width.
     */
    public void setWidth(double width) {dialogStage.setMinWidth(width);}
}
