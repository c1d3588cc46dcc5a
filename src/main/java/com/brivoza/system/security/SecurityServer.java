package com.brivoza.system.security;

import java.util.Vector;

/**
 * The security server: signs users on and off, validates their tokens and credentials and
 * reports its LDAP settings. SecurityServerInstance.getInstance returns the installed one.
 */
public interface SecurityServer {

    /**
     * An implementation may return null instead of a response; validateBySignOn counts that as
     * refused.
     */
    public SecurityServerResponse login(byte loginType, String user, String password) throws SecurityServerException;

    public SecurityServerResponse logoff(SecurityServerLoginContext context) throws SecurityServerException;

    public SecurityServerResponse changePassword(SecurityServerLoginContext context, byte loginType, String ownerId,
            String ownerPwd, String newPwd) throws SecurityServerException;

    public String getDataRequested(String logonUser, String systemUser, String environment) throws SecurityServerException;

    /**
     * Validates the credentials of an interoperability (connector) user by signing the user on
     * and off; a security server that checks them in its own way overrides this.
     */
    public default boolean validateInteropUser(String user, String password) throws SecurityServerException {
        return validateBySignOn(user, password);
    }

    /**
     * Validates the credentials of an XML interface user, as validateInteropUser does.
     */
    public default boolean validateXMLUser(String user, String password) throws SecurityServerException {
        return validateBySignOn(user, password);
    }

    /**
     * Signs on with login type 0. A login context that comes back is logged off before answering,
     * so validation keeps no session.
     */
    private boolean validateBySignOn(String user, String password) throws SecurityServerException {
        SecurityServerResponse response = login((byte) 0, user, password);
        if (response == null) {
            return false;
        }
        // Logs off even when the login was refused, as long as a context was returned.
        if (response.getLoginContext() != null) {
            logoff(response.getLoginContext());
        }
        // The answer comes from the login's status, not from logoff's.
        return response.isLoginValid();
    }

    public SecurityServerResponse InteropLogin(String user, String password) throws SecurityServerException;

    public boolean isLDAPAuthenticationEnabled(String user, String password) throws SecurityServerException;

    public boolean isRoleRelationshipInLDAP(String user, String password) throws SecurityServerException;

    public boolean isLanguageInLDAP(String user, String password) throws SecurityServerException;

    public boolean isLDAPAuthenticationEnabled(SecurityToken token) throws SecurityServerException;

    public boolean isRoleRelationshipInLDAP(SecurityToken token) throws SecurityServerException;

    public boolean isLanguageInLDAP(SecurityToken token) throws SecurityServerException;

    public SecurityServerResponse validateToken(SecurityToken token) throws SecurityServerException;

    public SecurityServerResponse validateSignOnToken(SecurityToken token, Vector securityDataItems) throws SecurityServerException;

    public SecurityServerResponse validateInteropToken(SecurityToken token) throws SecurityServerException;
}
