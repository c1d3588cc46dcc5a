/*
 * Defines a fixed set of named platform constants on top of EnumBase and picks, once at class
 * load, the one this JVM runs on. The static block reads the jde_platform system property, matches
 * it exactly against each constant's string form, and falls back to PC_CLIENT with a severe log
 * entry when nothing matches. getCurrentPlatform then returns that choice, while getEnumFromNum
 * looks up a constant by number through EnumBase.
 */
package com.brivoza.base.util;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

public class Platforms extends EnumBase {
    /**
     * Assigned only by the static block below, which leaves it holding one of the constants
     * declared in this class.
     */
    private static Platforms CURRENT_PLATFORM;

    private static final String SERVER_PLATFORM_PROPERTY = "jde_platform";

    public static final Platforms PC_SERVER = new Platforms("JDENV_PC_SERVER");

    public static final Platforms PC_CLIENT = new Platforms("JDENV_PC_CLIENT");

    public static final Platforms HPUX = new Platforms("JDENV_HPUX");

    public static final Platforms LINUX = new Platforms("JDENV_LINUX");

    public static final Platforms SUN = new Platforms("JDENV_SUN");

    public static final Platforms AS400 = new Platforms("JDENV_AS400");

    public static final Platforms SNI = new Platforms("JDENV_SNI");

    public static final Platforms AIX = new Platforms("JDENV_AIX");

    public static final Platforms MVS = new Platforms("JDENV_MVS");

    public static final Platforms ALPHA = new Platforms("JDENV_ALPHA");

    //.. Create an e1logger;
    private static E1Logger sE1Logger = JdeLog.getE1Logger(Platforms.class.getName());

    static {
        //.. Set the current platform.
        String platform = System.getProperty(SERVER_PLATFORM_PROPERTY,
                PC_CLIENT.toString());

        // An unset property defaults to PC_CLIENT's own string, so this first branch is taken;
        // matching is exact and case-sensitive.
        if (platform.equals(PC_CLIENT.toString()))
            CURRENT_PLATFORM = PC_CLIENT;
        else if (platform.equals(PC_SERVER.toString()))
            CURRENT_PLATFORM = PC_SERVER;
        else if (platform.equals(SUN.toString()))
            CURRENT_PLATFORM = SUN;
        else if (platform.equals(AS400.toString()))
            CURRENT_PLATFORM = AS400;
        else if (platform.equals(AIX.toString()))
            CURRENT_PLATFORM = AIX;
        else if (platform.equals(HPUX.toString()))
            CURRENT_PLATFORM = HPUX;
        else if (platform.equals(LINUX.toString()))
            CURRENT_PLATFORM = LINUX;
        else if (platform.equals(SNI.toString()))
            CURRENT_PLATFORM = SNI;
        else if (platform.equals(MVS.toString()))
            CURRENT_PLATFORM = MVS;
        else if (platform.equals(ALPHA.toString()))
            CURRENT_PLATFORM = ALPHA;
        else {
            // Any unknown value, such as a misspelled or lower-case name, is logged as severe and
            // treated as PC_CLIENT rather than causing class loading to fail.
            StringBuffer msg = new StringBuffer(286);
            msg.append("Unrecognized platform : ").append(platform);
            msg.append(".  Assuming ").append(PC_CLIENT);

            sE1Logger.severe(LogUtils.SYS_BASE, msg.toString(), null, null, null);
            CURRENT_PLATFORM = PC_CLIENT;
        }

        // The chosen platform is reported only when app-level logging is enabled.
        if (sE1Logger.isApp()) {
            sE1Logger.app(LogUtils.SYS_BASE, "JVM is running on the platform: "
                    + CURRENT_PLATFORM, null, null, null);
        }
    }

    /**
     * Create a platform enum.
     * 
     * @param name
     *            platform name
     */
    private Platforms(String name) {
        super(name, Platforms.class);
    }

    /**
     * Retieve an enum matching the server platform.
     * 
     * @return server platform enum
     */
    public static Platforms getCurrentPlatform() {
        return CURRENT_PLATFORM;
    }

    /**
     * Return the Platforms enum corresponding to platform int.
     * 
     * @param number
     *            platform int
     * @return Platforms enum
     */
    public static Platforms getEnumFromNum(short number) {
        return (Platforms) EnumBase.getEnumFromNum(Platforms.class, number);
    }

}
