/*
 * Adapts a user context to the Session interface, passing environment, role, user, password, token
 * and UserEnv calls straight through to it. It also caches one DatabaseSignon per data source
 * name, with credentials chosen by client type and database type. It also creates one
 * RemoteTranContext on demand, which signoff frees. The client type is read once, at class load,
 * so all instances share the mobile flag.
 */
package com.brivoza.system.security;

import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.kernel.RemoteTranContext;
import com.brivoza.system.kernel.UserEnv;
import com.brivoza.system.kernel.UserOCMContext;
import com.brivoza.system.lib.JdeProperty;
import com.brivoza.system.security.db.SecurityMobile;
import com.brivoza.system.security.db.SecurityWIN32LocalDB;

import java.util.HashMap;
import java.util.Map;

public class UserOCMContextSession implements Session {

    private UserOCMContext usersession = null;
    /**
     * Maps data source name to its DatabaseSignon and also serves as the lock that makes the
     * lookup, build and store in getDatabaseSignon one step per call.
     */
    private Map signonMap = new HashMap();
    private RemoteTranContext autoRTC = null;
    /**
     * True only when the INSTALL ClientType property equals mobile, ignoring case; any other value
     * or the default leaves it false.
     */
    private static boolean mMobile=false;

    static
    {
        String tmpStr = JdeProperty.getProperty("INSTALL", "ClientType", "default");
        if ("mobile".equalsIgnoreCase(tmpStr))
            mMobile = true;
    }


    /**
     * Create a new UserOCMContextSession for the given user context.
     */
    public UserOCMContextSession(UserOCMContext usersession) {
        this.usersession = usersession;
    }

    public String getEnvironment() {
        return this.usersession.getUserEnvironment();
    }

    public String getRole() {
        return this.usersession.getUserRole();
    }

    public String getUser() {
        return this.usersession.getUserName();
    }

    public String getPassword() {
        return this.usersession.getUserPassword();
    }

    /**
     * Reports signed on unconditionally, even after signoff.
     */
    public boolean isSignedOn() {
        return true;
    }

    public void signoff() {
        // Freeing and clearing the field lets a later getAutoRemoteTranContext call build a fresh
        // context instead of handing back the freed one.
        if (this.autoRTC != null) {
            this.autoRTC.free();
            this.autoRTC = null;
        }
    }

    public DatabaseSignon getDatabaseSignon(DatabaseDataSource ds) {
        DatabaseSignon ds2 = null;

        synchronized (this.signonMap) {
            String dsName = ds.getName();
            boolean isMSDE = ds.getDatabaseType().isMSDE();
            boolean isSSE = ds.getDatabaseType().isSSE();
            boolean isOracle = ds.getDatabaseType().isE1Oracle();


            // A cached entry is returned as is, so credentials are chosen once per name for the
            // life of this session.
            ds2 = (DatabaseSignon)this.signonMap.get(dsName);
            if (ds2 != null) {
                return ds2;
            }
            SecurityEntry cse = this.usersession.getSecurityEntry(dsName);
            // With no security entry the method returns null and caches nothing, so the lookup is
            // repeated on the next call.
            if (cse != null) {
            	String sUser=null;
            	String sPwd=null;
            	// Oracle DB is checked before MSDE/SSE.
            	if (mMobile)
            	{
                    sUser=SecurityMobile.getMobileUser();
                    sPwd=SecurityMobile.getMobilePassword();            		
            	}
            	else if (isOracle)         
            	{
            		sUser="SYSTEM";
            		sPwd=SecurityWIN32LocalDB.getLocalWIN32DBPwd();
            	}
            	else if (isMSDE || isSSE) {
            		sUser="sa";
            		sPwd=SecurityWIN32LocalDB.getLocalWIN32DBPwd();
            	}
            	else
            	{
            		sUser=cse.getSecurityUser();
            		sPwd=cse.getSecurityPassword();
            	}
            	
            	ds2 = new DatabaseSignon(sUser,sPwd);
            		
                this.signonMap.put(dsName, ds2);
            }

            return ds2;
        }
    }

    public UserEnv getUserEnv() {
        return this.usersession.getUserEnv();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(30);
        sb.append(this.getEnvironment());
        sb.append('.');
        sb.append(this.getUser());
        sb.append('.');
        sb.append(this.getRole());
        return sb.toString();
    }

    /**
     * Built on first call from this session's UserEnv with DEFAULT, then reused until signoff
     * clears it.
     */
    public RemoteTranContext getAutoRemoteTranContext() {
        if (this.autoRTC == null) {
            this.autoRTC = new RemoteTranContext(getUserEnv(),"DEFAULT", false);
        }
        return this.autoRTC;
    }

    public SecurityToken getToken() {
        return this.usersession.getToken();
    }

    public UserOCMContext getUserSession() {
        return usersession;
    }
}
