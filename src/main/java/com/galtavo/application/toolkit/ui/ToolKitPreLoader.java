/*
 * Shows a fixed-size splash window with an optional logo, an indeterminate progress bar and a wait
 * message while the application's init() runs. The window hides when JavaFX reports BEFORE_START,
 * just before the application's start() is called.
 */
package com.galtavo.application.toolkit.ui;

import java.io.InputStream;

import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ToolKitPreLoader extends Preloader {
    private Stage preLoaderStage;

    @Override
    public void start(Stage primaryStage) throws Exception {
        preLoaderStage = primaryStage;
        InputStream icon = getClass().getClassLoader().getResourceAsStream("CAT Logo-2016_72H.png");
        VBox loading = new VBox(20);
        loading.setMaxWidth(128.0);
        loading.setMaxHeight(128.0);
        // Without the logo resource, only the progress bar and the label are shown.
        if (icon != null) {
            loading.getChildren().add(new ImageView(new Image(icon)));
        }
        // A ProgressBar created with no argument is indeterminate, so it animates without any
        // progress updates.
        loading.getChildren().add(new ProgressBar());
        loading.getChildren().add(new Label("Please wait validating license..."));
        BorderPane root = new BorderPane(loading);
        Scene scene = new Scene(root);
        // Create and show the stage.
        primaryStage.setWidth(400.0);
        primaryStage.setHeight(200.0);
        primaryStage.setScene(scene);
        primaryStage.show();
    } 
      
    @Override
    public void handleStateChangeNotification(StateChangeNotification stateChangeNotification) {
        // Other notification types are ignored, so the splash stays visible for the whole of
        // init(), including the license check.
        if (stateChangeNotification.getType() == StateChangeNotification.Type.BEFORE_START) {
            preLoaderStage.hide();
        }
    }    
}
