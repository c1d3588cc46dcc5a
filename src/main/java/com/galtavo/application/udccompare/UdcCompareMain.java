package com.galtavo.application.udccompare;

import com.galtavo.application.toolkit.ToolKitMain;
import com.galtavo.application.toolkit.ui.ToolKitPreLoader;

import javafx.application.Application;

/**
 * Start of UDC Compare: with no arguments it launches {@link UdcCompareApplication} behind the
 * {@link ToolKitPreLoader} splash; {@code -u <url>} stores the licence URL and exits.
 */
public class UdcCompareMain extends ToolKitMain {

    public static void main(String[] args) {
        // Nothing starts unless processArguments returns true.
        if (processArguments(args)) {
            // Application.launch reads this property, so it must be set before the launch call.
            System.setProperty("javafx.preloader", ToolKitPreLoader.class.getName());
            Application.launch(UdcCompareApplication.class, args);
        }
    }
}
