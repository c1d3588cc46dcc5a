package com.brivoza.system.security;

import java.util.Vector;

/**
 * The security server: signs users on and off, validates their tokens and credentials and
 * reports its LDAP settings. SecurityServerInstance.getInstance returns the installed one.
 */
public interface SecurityServer {

    public SecurityServerResponse login(byte loginType, String user, String password) throws SecurityServerException;

    public SecurityServerResponse logoff(SecurityServerLoginContext context) throws SecurityServerException;

    public SecurityServerResponse changePassword(SecurityServerLoginContext context, byte loginType, String ownerId,
            String ownerPwd, String newPwd) throws SecurityServerException;

    public String getDataRequested(String logonUser, String systemUser, String environment) throws SecurityServerException;

    public boolean validateInteropUser(String user, String password) throws SecurityServerException;

    public boolean validateXMLUser(String user, String password) throws SecurityServerException;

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
