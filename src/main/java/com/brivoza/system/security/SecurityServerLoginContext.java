package com.brivoza.system.security;

import java.util.Hashtable;

/**
 * What a security server keeps of a sign-on: the login type, the user and password, the token it
 * issued and its own data about the login (such as the proxy's "SecurityHandle", the message
 * handle of the security kernel that holds the login).
 */
public class SecurityServerLoginContext {

    private final byte loginType;
    private final String user;
    private final String password;
    private final SecurityToken securityToken;
    /**
     * The fields are final, but only the references are fixed.
     */
    private final Hashtable loggedinInfo;

    public SecurityServerLoginContext(byte loginType, String user, String password, SecurityToken securityToken) {
        // Starts with an empty table, so this constructor never leaves getLoggedinInfo null.
        this(loginType, user, password, securityToken, new Hashtable());
    }

    public SecurityServerLoginContext(byte loginType, String user, String password, SecurityToken securityToken,
            Hashtable loggedinInfo) {
        this.loginType = loginType;
        this.user = user;
        this.password = password;
        this.securityToken = securityToken;
        // Kept as given, not copied, so the caller and the security server share the same table.
        this.loggedinInfo = loggedinInfo;
    }

    public byte getLoginType() {
        return this.loginType;
    }

    public String getUser() {
        return this.user;
    }

    public String getPassword() {
        return this.password;
    }

    public SecurityToken getSecurityToken() {
        return this.securityToken;
    }

    public Hashtable getLoggedinInfo() {
        return this.loggedinInfo;
    }
}
