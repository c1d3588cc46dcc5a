package com.brivoza.system.security;

/**
 * A user's security record (F98OWSEC): the EnterpriseOne user and password and the system user
 * and password the user's database connections sign on with.
 */
public class SecurityEntry {

    /** EnterpriseOne user ID */
    public String scuser;

    /** EnterpriseOne password */
    public String scowpwd;

    /** System (database) user */
    public String scsecusr;

    /** System (database) password */
    public String scsecpwd;

    /**
     * These read the public fields directly, so a subclass that assigns them, as DBSecurityData
     * does, changes what they return.
     */
    public String getUser() {
        return this.scuser;
    }

    public String getSecurityUser() {
        return this.scsecusr;
    }

    public String getSecurityPassword() {
        return this.scsecpwd;
    }
}
