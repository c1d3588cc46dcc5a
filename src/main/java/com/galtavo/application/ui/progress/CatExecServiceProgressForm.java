/*
 * Shows a modal dialog with one label, progress bar and status line per JavaFX task, and runs
 * those tasks on an executor service. It can also run one extra finish task after the others. The
 * constructor builds every row. setThreadCount and setFinishTask must be called before
 * activateProgressBar, which creates the pool, binds each row to its task and submits the tasks.
 * Each finished task calls the synchronized completeTask, which counts down the shared taskCount,
 * starts the finish task when one run remains, and at zero shuts the pool and swaps the Cancel and
 * Close buttons.
 */
package com.galtavo.application.ui.progress;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class CatExecServiceProgressForm {

    private final Stage dialogStage;
    /**
     * Rows are keyed 0 to n-1 in display order, and the three maps share these keys; when
     * withFinal is set, the finish row is the last key.
     */
    private final Map<Integer,ProgressBar> progressMap;

    private final Map<Integer,Label> labelMap;

    private final Map<Integer,Label> statusMap;

    private final Button close = new Button();

    private final Button cancel = new Button();

    private ExecutorService executor;

    private Task<?> finishTask = null;

    /**
     * Counts the runs still to finish, the finish task included. The constructor sets it to the
     * row count, and it is decremented only under the instance lock in completeTask.
     */
    private int taskCount = 0;

    /**
     * Zero or less, the default -1 included, makes activateProgressBar use a cached pool instead
     * of a fixed one.
     */
    private int threadCount = -1;

    public CatExecServiceProgressForm(int threads, boolean withFinal) {

        // The finish task gets its own row, so threads 3 with withFinal gives 4 rows, and
        // taskCount starts at 4.
        if (withFinal) threads++;

        this.taskCount = threads;

        cancel.setDisable(false);
        close.setDisable(true);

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
            if (withFinal && i == threads - 1)
                labelMap.put(i, new Label("Finish Task"));
            else
                labelMap.put(i, new Label());
        }

        statusMap = new TreeMap<>();

        for (int i = 0; i < threads; i++) {
            if (withFinal && i == threads - 1) {
                statusMap.put(i, new Label("Not Started"));
            }
            else {
                statusMap.put(i, new Label());
            }
        }

        close.setText("Close");
        cancel.setText("Cancel");

        VBox vb = new VBox();
        vb.setSpacing(5);
        vb.setAlignment(Pos.CENTER);
        vb.setStyle("-fx-padding:10;");
        // Height grows with the rows plus room for the buttons: 4 rows give 85 * 6 = 510.
        vb.setMinSize(100, 85 * (threads + 2));
        vb.setPrefSize(100, 85 * (threads + 2));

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
        hb2.getChildren().addAll(cancel, close);
        hb2.setStyle("-fx-padding:10;");

        vb.getChildren().add(hb2);

        Scene scene = new Scene(vb);
        dialogStage.setScene(scene);
    }


    /**
     * The list must hold as many tasks as the constructor's threads argument. The finish row is
     * bound at index tasks.size(), and a task with no row makes the row lookup return null.
     */
    public void activateProgressBar(final List<Task<Void>> tasks) {

            // The pool is created here, so setThreadCount only has effect when called before this
            // method.
            if (threadCount > 0)
                executor = Executors.newFixedThreadPool(threadCount);
            else
                executor = Executors.newCachedThreadPool();


            cancel.setOnAction(event -> {
                // Under the lock of completeTask, so no callback starts the finish task once the
                // tasks are cancelled.
                synchronized (this) {
                    for (Task<Void> task: tasks) {
                        task.cancel();
                    }

                    executor.shutdown();
                }
                // The wait of up to 120 seconds for the pool to drain runs off the event thread; the
                // dialog is then closed on it.
                new Thread(() -> {
                    try {
                        if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                            executor.shutdownNow();
                            if (!executor.awaitTermination(60, TimeUnit.SECONDS))
                                System.err.println("Pool did not terminate");
                        }
                    } catch (InterruptedException ex) {
                        executor.shutdownNow();
                        Thread.currentThread().interrupt();
                    }
                    Platform.runLater(dialogStage::close);
                }).start();
            });

            close.setOnAction(
                event -> {
                    dialogStage.close();
                });

            int i = 0;

            for (Task<Void> task : tasks) {
                // Once bound, the bar and status text follow the task, and setProgress for this
                // row throws while the binding holds.
                this.progressMap.get(i).progressProperty().bind(task.progressProperty());
                statusMap.get(i).textProperty().bind(task.messageProperty());
                i++;
                CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(task, executor);
                // completeTask is called once per task after its run returns, usually on the pool
                // thread that ran it; its returned count is unused.
                completableFuture.thenApply(x -> completeTask());
            }

            // The finish task is only bound here; completeTask submits it later.
            if (finishTask != null) {
                progressMap.get(i).progressProperty().bind(finishTask.progressProperty());
                statusMap.get(i).textProperty().bind(finishTask.messageProperty());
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

    /**
     * Traced with 3 tasks and a finish task, taskCount goes 4, 3, 2; at 1 the finish task is
     * submitted, and its own completion brings the count to 0.
     */
    private synchronized Integer completeTask() {
        taskCount--;
        // Close and Cancel are changed on the event thread, as this mostly runs on a pool thread.
        if (taskCount <= 0) {
            executor.shutdown();
            Platform.runLater(() -> {
                close.setDisable(false);
                cancel.setDisable(true);
            });
        } else if (finishTask != null && taskCount == 1 && !executor.isShutdown()) {
            CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(finishTask, executor);
            completableFuture.thenApply(x -> completeTask());
        }
        return taskCount;
    }

    public void setFinishTask(Task<?> finishTask) {
        this.finishTask = finishTask;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }
}
