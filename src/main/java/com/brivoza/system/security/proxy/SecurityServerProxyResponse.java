package com.brivoza.system.security.proxy;

import com.brivoza.system.security.SecurityServerLoginContext;
import com.brivoza.system.security.SecurityServerResponse;
import com.brivoza.system.security.SecurityToken;

import java.util.Vector;

/**
 * A security kernel's answer as the proxy hands it on: the status, the login context, the user's
 * security entries and, once signed on, the token and the user ID the kernel signed on.
 */
public class SecurityServerProxyResponse extends SecurityServerResponse {

    /**
     * Leaves the token and user ID unset; the six-argument constructor is the one that fills them
     * for a signed-on response.
     */
    public SecurityServerProxyResponse(int status, SecurityServerLoginContext loginContext, Vector securityEntries) {
        super(status, loginContext, securityEntries);
    }

    /**
     * @param e1UserID the EnterpriseOne user the kernel signed on
     * @param osUser the user the kernel knows the sign-on by; the same user for a proxy sign-on
     */
    public SecurityServerProxyResponse(int status, SecurityServerLoginContext loginContext, Vector securityEntries,
            SecurityToken token, String e1UserID, String osUser) {
        super(status, loginContext, securityEntries);
        setToken(token);
        // e1UserID is not declared here, so this assigns the inherited field directly, without
        // going through a setter.
        this.e1UserID = e1UserID;
    }
}
