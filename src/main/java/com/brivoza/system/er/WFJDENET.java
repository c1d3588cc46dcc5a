package com.brivoza.system.er;

import com.brivoza.system.kernel.OCMInterfaceImpl;
import com.brivoza.system.kernel.UserEnv;
import com.brivoza.system.lib.HAP;
import com.brivoza.system.lib.JdeError;

/**
 * Locates the workflow kernel of a user environment: it runs on the enterprise server the OCM
 * (object configuration mapping) maps the environment's business functions to by default.
 */
public class WFJDENET {

    static final String OBJECT_TYPE = "BSFN";
    static final String DEFAULT_OBJECT = "DEFAULT";

    /**
     * Never returns null. An unmapped environment throws JdeError naming the environment, or
     * "null" when userEnv itself is null.
     */
    public static HAP getWfKernelHostAndPort(UserEnv userEnv) {
        HAP hap = new OCMInterfaceImpl().getHAP(userEnv, OBJECT_TYPE, DEFAULT_OBJECT);
        if (hap == null) {
            throw new JdeError("No enterprise server is mapped for the workflow kernel of environment "
                    + (userEnv == null ? null : userEnv.getEnvironmentName()));
        }
        return hap;
    }
}
