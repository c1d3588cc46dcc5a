package com.brivoza.system.kernel;

import com.brivoza.system.lib.JdeProperty;

/**
 * The local logic catalog: which business functions run in this JVM (through the Java business
 * function or event rules services) instead of on an enterprise server. A function runs locally
 * when the [LOCAL LOGIC] section of the configuration sets its name to true, for example
 * "B0000001=true".
 */
public class LocalLogicControl {

    static final String LOCAL_LOGIC = "LOCAL LOGIC";

    private static final LocalLogicControl sInstance = new LocalLogicControl();

    private LocalLogicControl() {
    }

    public static LocalLogicControl getInstance() {
        return sInstance;
    }

    /**
     * Only the function's key in the LOCAL LOGIC section decides. A missing key gives false, so a
     * function runs locally only when it is set to true.
     */
    public boolean runLocal(String moduleName, String functionName) {
        return JdeProperty.getProperty(LOCAL_LOGIC, functionName, false);
    }
}
