package com.galtavo.application.toolkit.ui;

/**
 * Saved position and size of the main window. The position counts only once both X and Y are set,
 * the size only once both width and height are set.
 */
public class WindowDimension {

    private double x;
    private double y;
    private double width;
    private double height;
    private boolean xSet;
    private boolean ySet;
    private boolean widthSet;
    private boolean heightSet;
    private boolean maximized;

    public double getX() {
        return x;
    }

    /**
     * Each setter also marks its value as set, so a stored 0 still counts, while a field that was
     * never set does not.
     */
    public void setX(double x) {
        this.x = x;
        xSet = true;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
        ySet = true;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
        widthSet = true;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
        heightSet = true;
    }

    /**
     * True only after both setX and setY have been called. One coordinate alone is ignored.
     */
    public boolean isXY() {
        return xSet && ySet;
    }

    public boolean isHeightWidth() {
        return widthSet && heightSet;
    }

    /**
     * Nothing in this class assigns maximized, so this returns false.
     */
    public boolean isMaximized() {
        return maximized;
    }
}
