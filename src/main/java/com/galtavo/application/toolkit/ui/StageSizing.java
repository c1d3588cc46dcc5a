package com.galtavo.application.toolkit.ui;

import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Static helpers that keep a JavaFX {@link Stage}'s size within a fraction of
 * the primary screen's visual bounds and derive initial stage dimensions from a
 * Scene-graph {@link Parent}'s preferred size.
 */
public final class StageSizing {

    private StageSizing() {
    }

    /**
     * Clamp the stage to {@code maxFraction} of the primary screen's visual
     * bounds.  No-ops when the stage is maximized or when the stage has no
     * scene or root.
     */
    public static void clampToScreen(Stage stage, double maxFraction) {
        // A maximized stage already fills the screen, so its size is left alone.
        if (stage.isMaximized()) {
            return;
        }
        Scene scene = stage.getScene();
        if (scene == null || scene.getRoot() == null) {
            return;
        }
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        double maxH = bounds.getHeight() * maxFraction;
        double maxW = bounds.getWidth() * maxFraction;

        Parent root = scene.getRoot();
        double prefH = preferredHeight(root);
        double prefW = preferredWidth(root);

        // This only shrinks the stage and never enlarges it. A non-positive preferred size is
        // skipped. With visual bounds of 1920 by 1040 and a fraction of 0.9, maxH is 936.
        if (prefH > 0 && prefH > maxH) {
            // Setting the maximum as well stops the user from resizing back past the limit.
            stage.setMaxHeight(maxH);
            stage.setHeight(maxH);
        }
        if (prefW > 0 && prefW > maxW) {
            stage.setMaxWidth(maxW);
            stage.setWidth(maxW);
        }
    }

    /**
     * Apply an optional caller-specified size, clamped to
     * {@code maxFraction} of the primary screen's visual bounds.  Returns
     * {@code {width, height}} to pass to {@code new Scene(root, w, h)}.  An
     * explicit value of {@code <= 0} means "use the root's preferred size for
     * that axis".
     */
    public static double[] clampedSize(Parent root,
                                       double explicitWidth,
                                       double explicitHeight,
                                       double maxFraction) {
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        double maxW = bounds.getWidth() * maxFraction;
        double maxH = bounds.getHeight() * maxFraction;

        double baseW = explicitWidth > 0 ? explicitWidth : preferredWidth(root);
        double baseH = explicitHeight > 0 ? explicitHeight : preferredHeight(root);

        // With a width of 1920 at 0.9, maxW is 1728, so 2000 becomes 1728 and 800 stays 800.
        // Non-positive values pass through unchanged.
        double w = baseW > 0 && baseW > maxW ? maxW : baseW;
        double h = baseH > 0 && baseH > maxH ? maxH : baseH;
        return new double[]{w, h};
    }

    private static double preferredWidth(Parent root) {
        // For a ScrollPane root, the content's preferred size is measured rather than the pane's.
        // The -1 means no constraint on the other axis.
        return root instanceof ScrollPane sp && sp.getContent() != null
                ? sp.getContent().prefWidth(-1)
                : root.prefWidth(-1);
    }

    private static double preferredHeight(Parent root) {
        return root instanceof ScrollPane sp && sp.getContent() != null
                ? sp.getContent().prefHeight(-1)
                : root.prefHeight(-1);
    }
}
