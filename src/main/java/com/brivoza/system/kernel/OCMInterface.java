package com.brivoza.system.kernel;

import com.brivoza.system.lib.HAP;

/**
 * Object configuration mapping: tells on which enterprise server (host and port) an object of a
 * type (BSFN, UBE, ...) runs for a user environment. CallObject.installOCM installs the one in use.
 */
public interface OCMInterface {

    /**
     * @return the primary server of the object, or null when no mapping is found
     */
    public HAP getHAP(UserEnv userEnv, String objectType, String objectName);

    /**
     * @return the backup server of the object, or null when it has none
     */
    public HAP getSecondaryHAP(UserEnv userEnv, String objectType, String objectName);
}
