package com.brivoza.system.security;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A security server's answer to a sign-on or validation request. The status is the security
 * kernel's response type: 0 a valid login, 8 and 13 a valid login whose password has expired,
 * 14 a valid login whose password expires soon; any other value refuses the login and is also its
 * error message ID.
 */
public class SecurityServerResponse {

    public static final int LOGIN_VALID = 0;
    public static final int PASSWORD_EXPIRED = 13;
    public static final int PASSWORD_ABOUT_EXPIRED = 14;

    private int status;
    private final SecurityServerLoginContext loginContext;
    private final Object authorizedList;
    private SecurityToken token;
    /** User ID of the signed-on user; the login context's user unless a subclass sets it. */
    protected String e1UserID;
    /** Days left before the password expires, for status 14. */
    private int numberOfDays;

    /**
     * @param authenticationLevel the response type (status) of the request
     * @param loginContext the login context the security server assigned, or null
     * @param authorizedList the user's security entries (a Vector of SecurityEntry), role codes, etc.
     */
    public SecurityServerResponse(int authenticationLevel, SecurityServerLoginContext loginContext, Object authorizedList) {
        this.status = authenticationLevel;
        this.loginContext = loginContext;
        this.authorizedList = authorizedList;
        // Without a login context, the token and user ID stay null until setToken or a subclass
        // sets them.
        if (loginContext != null) {
            this.token = loginContext.getSecurityToken();
            this.e1UserID = loginContext.getUser();
        }
    }

    public int getStatus() {
        return this.status;
    }

    protected void setResponseType(int responseType) {
        this.status = responseType;
    }

    protected void setNumberofDays(int numberOfDays) {
        this.numberOfDays = numberOfDays;
    }

    public boolean isLoginValid() {
        // Status 8 counts as valid, like 13. A caller that must refuse expired passwords checks
        // isPasswordExpired after this.
        return this.status == LOGIN_VALID || this.status == 8 || this.status == PASSWORD_EXPIRED
                || this.status == PASSWORD_ABOUT_EXPIRED;
    }

    public boolean isPasswordExpired() {
        return this.status == 8 || this.status == PASSWORD_EXPIRED;
    }

    public boolean isPasswordAboutExpired() {
        return this.status == PASSWORD_ABOUT_EXPIRED;
    }

    /**
     * @return 0 for a valid login, else the status that refused it
     */
    public int getErrorMessageID() {
        // For example, status 13 gives 0 and status 2 gives 2.
        return isLoginValid() ? 0 : this.status;
    }

    public SecurityServerLoginContext getLoginContext() {
        return this.loginContext;
    }

    public String getE1UserID() {
        return this.e1UserID;
    }

    public SecurityToken getToken() {
        return this.token;
    }

    public void setToken(SecurityToken token) {
        this.token = token;
    }

    /**
     * @return the security entries of the authorized list, or null when it holds none
     */
    public Vector getSecurityEntries() {
        // Any other authorizedList, such as a list of role codes, yields null rather than an
        // exception.
        return this.authorizedList instanceof Vector ? (Vector) this.authorizedList : null;
    }

    /**
     * Maps a database name to the security entry its connections sign on with. The security
     * records are per user, not per database, so the first entry is the default entry, kept under
     * the empty name.
     */
    public Map getSecurityEntryMap() {
        Map map = new HashMap();
        Vector entries = getSecurityEntries();
        if (entries != null) {
            // At most one key is stored: the first SecurityEntry goes under "", and later entries
            // are ignored. With no entries the map is empty, not null.
            for (int i = 0; i < entries.size(); i++) {
                if (entries.elementAt(i) instanceof SecurityEntry) {
                    map.put("", entries.elementAt(i));
                    break;
                }
            }
        }
        return map;
    }
}
