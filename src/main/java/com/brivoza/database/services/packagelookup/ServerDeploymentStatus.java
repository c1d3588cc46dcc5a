package com.brivoza.database.services.packagelookup;

/**
 * The state of package deployment on an enterprise server. toShort gives the codes
 * SpecMapControler switches on.
 */
public final class ServerDeploymentStatus {

    /** No deployment information; the deployed package is taken as functional */
    public static final ServerDeploymentStatus UNKNOWN = new ServerDeploymentStatus(0, "UNKNOWN");
    /**
     * The codes are fixed at 0 to 3 in declaration order. Changing one changes what
     * SpecMapControler switches to.
     */
    public static final ServerDeploymentStatus DEPLOYING = new ServerDeploymentStatus(1, "DEPLOYING");
    public static final ServerDeploymentStatus DEPLOYED = new ServerDeploymentStatus(2, "DEPLOYED");
    public static final ServerDeploymentStatus PRE_DEPLOYMENT = new ServerDeploymentStatus(3, "PRE_DEPLOYMENT");

    private final short code;
    private final String name;

    /**
     * The constructor is private, so these four constants are the only instances and comparing
     * them by identity is enough.
     */
    private ServerDeploymentStatus(int code, String name) {
        this.code = (short) code;
        this.name = name;
    }

    public short toShort() {
        return this.code;
    }

    public String toString() {
        return this.name;
    }
}
