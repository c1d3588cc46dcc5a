package com.brivoza.database.jdb;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

/**
 * Utility class to print out the version of JDBj that is currently being used.
 */
final class JDBVersion {

    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBVersion.class);

    /**
     * Outputs the version of the package to the log.
     */
    static {
        // Everything below runs only when debug logging is enabled at class-load time, and so runs
        // at most once per class loader.
        if (sE1Logger.isDebug()) {
            sE1Logger.debug(LogUtils.SYS_JDBJ, "JDBj version information:", null, null, null);
            // Returns null when this package has not been defined by a class loader, so the else
            // branch logs that no version information is available.
            Package packageInfo = Package.getPackage("com.brivoza.database.jdb");
            if (packageInfo != null) {
                // The getters return null for attributes absent from the manifest, and the buffer
                // appends those as "null".
                StringBuffer buffer = new StringBuffer(286);
                buffer.append("Specification title: ");
                buffer.append(packageInfo.getSpecificationTitle());
                buffer.append("\n Specification version: ");
                buffer.append(packageInfo.getSpecificationVersion());
                buffer.append("\n Specification vendor: ");
                buffer.append(packageInfo.getSpecificationVendor());
                buffer.append("\n Implementation title: ");
                buffer.append(packageInfo.getImplementationTitle());
                buffer.append("\n Implementation version: ");
                buffer.append(packageInfo.getImplementationVersion());
                buffer.append("\n Implementation vendor: ");
                buffer.append(packageInfo.getImplementationVendor());
                sE1Logger.debug(LogUtils.SYS_JDBJ, buffer.toString(), null, null, null);
            }
            else {
                StringBuffer buffer = new StringBuffer(100);
                buffer.append("Manifest file not found.  ");
                buffer.append("JDBj version information not available.");
                sE1Logger.debug(LogUtils.SYS_JDBJ, buffer.toString(), null, null, null);
            }
        }
    }

    /**
     * Does nothing but provide a hook to get the static initializer called.
     */
    static void initialize() {
    }

    /**
     * Private constructor to prevent instantiating this class.
     */
    private JDBVersion() {
    }

}
