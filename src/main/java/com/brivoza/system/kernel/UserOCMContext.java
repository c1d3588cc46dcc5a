package com.brivoza.system.kernel;

import com.brivoza.system.security.SecurityEntry;
import com.brivoza.system.security.SecurityToken;

/**
 * A signed-on user as the host program that signed the user on describes it: the credentials,
 * the user environment and the security entries per data source. UserOCMContextSession makes a
 * Session of it.
 */
public interface UserOCMContext {

    public String getUserName();

    public String getUserPassword();

    public String getUserEnvironment();

    public String getUserRole();

    public SecurityToken getToken();

    /**
     * The UserEnv through which this user's enterprise server calls are made, holding the remote
     * environments opened for the user.
     */
    public UserEnv getUserEnv();

    /**
     * @return the security entry for the named data source, or null when the user has none
     */
    public SecurityEntry getSecurityEntry(String dataSourceName);
}
