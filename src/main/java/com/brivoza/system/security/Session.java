package com.brivoza.system.security;

import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.kernel.RemoteTranContext;
import com.brivoza.system.kernel.UserEnv;

/**
 * A signed-on user in an environment and role: the credentials the database layer and the
 * enterprise server calls use for this user.
 */
public interface Session {

    public String getEnvironment();

    public String getRole();

    public String getUser();

    public String getPassword();

    public SecurityToken getToken();

    public boolean isSignedOn();

    public void signoff();

    /**
     * Returns the database user and password this session signs on to the data source with.
     */
    public DatabaseSignon getDatabaseSignon(DatabaseDataSource database);

    public UserEnv getUserEnv();

    /**
     * Returns the auto-commit transaction context of this session's enterprise server calls.
     */
    public RemoteTranContext getAutoRemoteTranContext();
}
