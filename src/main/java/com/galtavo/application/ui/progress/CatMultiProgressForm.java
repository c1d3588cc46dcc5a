/*
 * Shows a modal dialog with one label, progress bar and status line per JavaFX task that the
 * caller runs elsewhere; this class only watches the tasks. The constructor builds the rows, and
 * activateProgressBar binds row i to task i and shows the dialog. The Close button asks for
 * confirmation before cancelling any task that is still running.
 */
package com.galtavo.application.ui.progress;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class CatMultiProgressForm {

        private final Stage dialogStage;
        private final Map<Integer,ProgressBar> progressMap;

        private final Map<Integer,Label> labelMap;

        private final Map<Integer,Label> statusMap;

        private final Button close = new Button();

        /**
         * Rows are keyed 0 to threads-1 in all three maps; threads of zero leaves only the Close
         * button.
         */
        public CatMultiProgressForm(int threads) {
            dialogStage = new Stage();
            dialogStage.setTitle("Progress");
            dialogStage.initStyle(StageStyle.UTILITY);
            dialogStage.setResizable(false);
            dialogStage.setMinWidth(450);
            dialogStage.initModality(Modality.APPLICATION_MODAL);

            progressMap = new TreeMap<>();

            for (int i = 0; i < threads; i++) {
                progressMap.put(i, new ProgressBar());
            }

            labelMap = new TreeMap<>();

            for (int i = 0; i < threads; i++) {
                labelMap.put(i, new Label());
            }

            statusMap = new TreeMap<>();

            for (int i = 0; i < threads; i++) {
                statusMap.put(i, new Label());
            }

            close.setText("Close");

            VBox vb = new VBox();
            vb.setSpacing(5);
            vb.setAlignment(Pos.CENTER);
            vb.setStyle("-fx-padding:10;");
            // Height is 100 per row plus one more for the button row: 3 rows give 400.
            vb.setMinSize(100, 100 * (threads + 1));
            vb.setPrefSize(100, 100 * (threads + 1));

            for (int i = 0; i < threads; i++ ) {
                HBox hb1 = new HBox();
                hb1.setSpacing(5);
                hb1.setAlignment(Pos.CENTER);
                hb1.getChildren().addAll(labelMap.get(i), progressMap.get(i));
                hb1.setStyle("-fx-padding:10;");
                vb.getChildren().addAll(hb1, statusMap.get(i));
            }

            HBox hb2 = new HBox();
            hb2.setSpacing(5);
            hb2.setAlignment(Pos.CENTER);
            hb2.getChildren().addAll(close);
            hb2.setStyle("-fx-padding:10;");

            vb.getChildren().add(hb2);

            Scene scene = new Scene(vb);
            dialogStage.setScene(scene);
        }


        /**
         * Row i follows tasks.get(i), so the list must not hold more tasks than the constructor's
         * threads. Rows with no task stay unbound and keep what setLabel and setProgress gave
         * them.
         */
        public void activateProgressBar(final List<Task<?>> tasks) {

            close.setOnAction(
                event -> {
                    // Stays true only if no task reports running, in which case the dialog closes
                    // without a prompt.
                    boolean stopped = true;
                    for (Task<?> task : tasks) {
                        if (task.isRunning()) stopped = false;
                    }
                    boolean close = false;

                    if (!stopped) {
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        alert.setTitle("Confirmation Dialog");
                        alert.setHeaderText("Jobs are still running");
                        alert.setContentText("Do you wish to cancel the running tasks?");

                        Optional<ButtonType> result = alert.showAndWait();
                        // Any choice but OK leaves the tasks going and the dialog open.
                        if (result.get() == ButtonType.OK) {
                            close = true;
                            for (Task<?> task : tasks) {
                                task.cancel();
                            }
                            // Bars are unbound before the reset, because a bound progress property
                            // cannot be set directly.
                            progressMap.values().forEach(progress -> {progress.progressProperty().unbind(); progress.setProgress(0);});
                        }
                    } else {
                        close = true;
                    }
                    if (close) dialogStage.close();
                });


            for (int i = 0; i < tasks.size(); i++) {
                this.progressMap.get(i).progressProperty().bind(tasks.get(i).progressProperty());
                statusMap.get(i).textProperty().bind(tasks.get(i).messageProperty());
            }

            dialogStage.show();
        }


        public void setLabel(String labelString, int threadNumber) {
            labelMap.get(threadNumber).setText(labelString);
        }

        public void setProgress(double total, int threadNumber) {
            progressMap.get(threadNumber).setProgress(total);
        }

        public Stage getDialogStage() {
            return dialogStage;
        }

        public void setTextAlignment(Pos position) { labelMap.values().forEach(label -> label.setAlignment(position));;}

        public void setWidth(double width) {dialogStage.setMinWidth(width);}
    }
