/*
 * Finds out, through the user's object lookup service, which server host and JDENET port should
 * run a given object of a given type, and returns the pair as a HAP. getHAP and getSecondaryHAP
 * share getHAPInternal, asking for entry 0 or entry 1 of the returned data sources, and log a
 * severe message when no HAP results. A development-mode flag, read once when the class loads,
 * sends LOCAL hosts for UBE and BSFN objects to localhost. The same flag also sends objects with
 * no data source at all to localhost. The port is read from the JDENET properties on each lookup.
 */
package com.brivoza.system.kernel;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.services.objectlookup.BusinessLogicDataSource;
import com.brivoza.services.objectlookup.DataSourceNotFoundException;
import com.brivoza.services.objectlookup.ObjectType;
import com.brivoza.system.lib.HAP;
import com.brivoza.system.lib.JdeProperty;

/**
 * This class is the JDENET client-side interface to the OCM.
 */

public class OCMInterfaceImpl implements OCMInterface {

    /**
     * Caches this class's Class object so the logger name can be derived from it; loadClass sets
     * it during static initialization.
     */
    private static Class ocmInterfaceImplClass;
    private static E1Logger sE1Logger = JdeLog.getE1Logger(
            (ocmInterfaceImplClass == null ? ocmInterfaceImplClass = loadClass("com.brivoza.system.kernel.OCMInterfaceImpl") :
                    ocmInterfaceImplClass).getName());
    static final String JDENET = "JDENET";
    static final String PORT = "serviceNameConnect";
    /**
     * Read once when the class loads, so a later change to the property has no effect here.
     */
    private static boolean WEB_DEVELOPMENT_SETUP = JdeProperty.getProperty("WEB DEVELOPMENT",
            "WebDevelopment", false);

    /**
     * Asks for the primary source at index 0; javaRole and busInter are passed to getHAPInternal
     * in the opposite order from this method's parameters.
     */
    public HAP getHAP(UserEnv userEnv, String javaRole, String busInter) {
        HAP hap = getHAPInternal(userEnv, busInter, javaRole, 0);

        if (hap == null) {
            StringBuffer message = new StringBuffer(286);
            message.append("No Primary Data Source found from OCM for user ");
            message.append(userEnv.getUserName());
            message.append(" environment ");
            message.append(userEnv.getEnvironmentName());
            message.append(" object ");
            message.append(busInter);
            message.append(" type ");
            message.append(javaRole);
            sE1Logger.severe(LogUtils.SYS_JAS, message.toString(), null, null, null);
        }
        return hap;
    }

    /**
     * Works like getHAP but for the secondary source at index 1, so a null result means the lookup
     * gave no entry at that index.
     */
    public HAP getSecondaryHAP(UserEnv userEnv, String javaRole, String busInter) {
        HAP hap = getHAPInternal(userEnv, busInter, javaRole, 1);

        if (hap == null) {
            StringBuffer message = new StringBuffer(286);
            message.append("No Secondary Data Source found from OCM for user ");
            message.append(userEnv.getUserName());
            message.append(" environment ");
            message.append(userEnv.getEnvironmentName());
            message.append(" object ");
            message.append(busInter);
            message.append(" type ");
            message.append(javaRole);
            sE1Logger.severe(LogUtils.SYS_JAS, message.toString(), null, null, null);
        }
        return hap;
    }

    private HAP getHAPInternal(UserEnv userEnv, String busInter, String objectType, int sourceIndex) {
        BusinessLogicDataSource[] bldss;
        HAP hap = null;
        int port = getPort();
        String ocmHost;

        try {
            // use OCM client
            bldss = userEnv.getObjectLookupService().getBusinessLogicDataSources(busInter,
                    ObjectType.getInstance(objectType));

            // A null entry at the requested index leaves hap null, which the public callers then
            // log as severe.
            if (bldss[sourceIndex] != null) {
                ocmHost = bldss[sourceIndex].getServerHost();
                // In development mode, a UBE or BSFN whose host is LOCAL (in any letter case) runs
                // on localhost with the configured port; in every other case the host comes from
                // the data source.
                if (WEB_DEVELOPMENT_SETUP
                        && (objectType.equals("UBE") || objectType.equals("BSFN")) &&
                        ocmHost.equalsIgnoreCase("LOCAL")) {
                    hap = new HAP("localhost", port);
                }
                if (hap == null) {
                    // UBE hosts get the three-argument HAP with false, and all other object types
                    // use the two-argument form.
                    if (objectType.equals("UBE")) {
                        hap = new HAP(ocmHost, port, false);
                    } else {
                        hap = new HAP(ocmHost, port);
                    }
                }
            }
        }
        catch (DataSourceNotFoundException dae) {
            // A missing data source is not an error in development mode: the object maps to
            // localhost, logged only at debug level. Otherwise null is returned and the caller
            // logs it.
            if (WEB_DEVELOPMENT_SETUP) {
                if (sE1Logger.isDebug()) {
                    StringBuffer message = new StringBuffer(286);
                    message.append("ObjectLookupService couldn't find a datasource for ");
                    message.append(busInter);
                    message.append("-> mapping to LOCAL");
                    sE1Logger.debug(LogUtils.SYS_JAS, message.toString(), null, null, null);
                }
                hap = new HAP("localhost", port);
            } else {
                hap = null;
            }
        }
        return hap;
    }

    // JDENET port from the properties, 6003 if not set.
    private int getPort() {
        // Read on each call rather than cached; for example, with no serviceNameConnect setting
        // under JDENET the result is 6003.
        return JdeProperty.getProperty(JDENET, PORT, 6003);
    }

    // ---------------------------------------------------------------------
    // Loads a class by name, turning a missing class into NoClassDefFoundError.
    // ---------------------------------------------------------------------
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
