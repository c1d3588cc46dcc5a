/*
 * Holds a signed-on user's environment, user, role, and either a password or a security token.
 * From these it lazily builds a UserEnv that is linked back to the session, and an automatic
 * remote transaction context built on that env. getDatabaseSignon hands out per-database
 * credentials and caches them by database name. Non-standalone sessions take these credentials
 * from the security entry map, falling back to the entry under the empty name; standalone sessions
 * return the single signon given through setStandAloneSignOn. The mobile client type is read once
 * at class load and takes precedence over the database type when credentials are chosen. signoff
 * clears the signed-on flag, hands the session to JDBSignon, then frees the auto RTC and the user
 * env.
 */
package com.brivoza.database.impl.signon;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBException;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.services.objectlookup.ObjectLookupServiceLoader;
import com.brivoza.system.kernel.RemoteTranContext;
import com.brivoza.system.kernel.UserEnv;
import com.brivoza.system.lib.JdeProperty;
import com.brivoza.system.security.DatabaseSignon;
import com.brivoza.system.security.SecurityEntry;
import com.brivoza.system.security.SecurityServerLoginContext;
import com.brivoza.system.security.SecurityToken;
import com.brivoza.system.security.Session;
import com.brivoza.system.security.db.SecurityMobile;
import com.brivoza.system.security.db.SecurityWIN32LocalDB;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A standard implementation of the <code>Session</code> interface
 * to be used by JDB.
 */
class JDBSignonSession implements Session, JDBExtendedTokenSession
{
   /**
    * Key of the default security entry, used when a database has no entry of its own.
    */
   private static final String EMPTY_STRING = "";

   private static E1Logger    sE1Logger = JdeLog.getE1Logger(JDBSignonSession.class);

   private String             mEnvironment;
   /**
    * Starts true; only signoff() sets it to false.
    */
   private boolean            mSignedOn = true;
   private String             mUser = null;
   private String			  mPassword = null;
   private SecurityToken      mToken = null;
   private String             mRole;
   
   private DatabaseSignon     mStandAloneSignon = null;
   /**
    * Cache of credentials keyed by database name; access is guarded by synchronizing on the map
    * itself.
    */
   private Map				  mSignonMap = new HashMap();
   /**
    * Read by getDatabaseSignon for every database not yet cached, so setSecurityEntryMap must be
    * called before non-standalone use.
    */
   private Map                mSecurityEntryMap;
   private boolean            mIsStandAlone = false;
   private UserEnv            mUserEnv = null;
   private SecurityServerLoginContext mLoginContext = null;

   // Lazily created RTC returned by getAutoRemoteTranContext().
   private RemoteTranContext mAutoRTC = null;
   
   //CLIENT TYPE MOBILE
   private static boolean mMobile = false;
   static
   {
   	   // Read once when the class loads, so later changes to the property have no effect. The
   	   // match is case-insensitive, and the fallback "default" leaves mMobile false.
   	   String ClientType = JdeProperty.getProperty("INSTALL", "ClientType", "default");
       if ("mobile".equalsIgnoreCase(ClientType))
       {
    	   mMobile = true;
       }   	    
   }	
	

   /**
    * Password-based session: user, password and role must be non-null, the environment is not
    * checked, and the token stays null until setToken.
    */
   JDBSignonSession(final String environment,
                    final String user,
                    final String password,
                    final String role,
                    final boolean isStandAlone,
                    final SecurityServerLoginContext loginContext)
      throws NullPointerException
   {
      if (user == null)
         throw new NullPointerException("user");

      if(password == null)
          throw new NullPointerException("password");

      if (role == null)
         throw new NullPointerException("role");

      this.mEnvironment = environment;
      this.mUser = user;
      this.mPassword = password;
      this.mRole = role;
      this.mIsStandAlone = isStandAlone;
      this.mLoginContext = loginContext;
   }

   /**
    * Token-based session: the password stays null, so the UserEnv built later also gets a null
    * password.
    */
   JDBSignonSession(final String environment,
                    final SecurityToken token,
                    final String user,
                    final String role,
                    final boolean isStandAlone,
                    final SecurityServerLoginContext loginContext)
      throws NullPointerException
   {
      if (token == null)
         throw new NullPointerException("token");

      if (user == null)
         throw new NullPointerException("user");

      if (role == null)
         throw new NullPointerException("role");

      this.mEnvironment = environment;
      this.mToken = token;
      this.mUser = user;
      this.mRole = role;
      this.mIsStandAlone = isStandAlone;
      this.mLoginContext = loginContext;
   }


   /**
    * Returns the environment used by this <code>Session</code>.
    *
    * @return the environment specified when the <code>Session</code> was
    *     established.
    */
   public String getEnvironment()
   {
      return mEnvironment;
   }


   /**
    * Returns the role used by this <code>Session</code>.
    *
    * @return the role used by this <code>Session</code>.
    */
   public String getRole()
   {
      return mRole;
   }


   /**
    * Returns the user id used by this <code>Session</code>.
    *
    * @return the user id used by this <code>Session</code>.
    */
   public String getUser()
   {
      return mUser;
   }

   /**
    * Returns the password used by this <code>Session</code>.
    *
    * @return the password used by this <code>Session</code>.
    */
   public String getPassword()
   {
      return mPassword;
   }
   
   /**
    * Returns true if this <code>Session</code> is signed on
    * <code>false</code> otherwise.
    *
    * @return true if signed on
    */
   public boolean isSignedOn()
   {
      return mSignedOn;
   }

   /**
    * Sign the user off from the database.
    */
   public void signoff()
   {
      try
      {
         // set mSignedOn to false befor signoff is called.
         mSignedOn = false;
         // A JDBException thrown here jumps to the catch, skipping the freeing of the RTC and the
         // user env.
         JDBSignon.signoff(this);

         // The RTC is freed before the user env it was built on. Clearing it lets
         // getAutoRemoteTranContext build a new one.
         if (mAutoRTC != null)
         {
            mAutoRTC.free();
            mAutoRTC = null;
         }

         if (mUserEnv != null)
            mUserEnv.free();
      }
      catch (JDBException mJDBException)
      {
         // Sign-off errors are ignored.
      }
   }

   public SecurityServerLoginContext getLoginContext()
   {
      return mLoginContext;
   }

   public DatabaseSignon getDatabaseSignon(final DatabaseDataSource database)
   {
      // Standalone sessions skip the cache and the security entries.
      if ( mIsStandAlone == false )
      {
          synchronized( mSignonMap )
          {
            final String databaseName = database.getName();
            boolean isMSDE = database.getDatabaseType().isMSDE();
            boolean isSSE = database.getDatabaseType().isSSE();
            boolean e1Oracle = database.getDatabaseType().isE1Oracle();
            
            
            DatabaseSignon databaseSignon = (DatabaseSignon)mSignonMap.get(databaseName);
            
            // Credentials are worked out once per database name for the life of this session.
            if ( databaseSignon != null )
            {
               return databaseSignon;
            }
            
            final SecurityEntry securityEntry = (SecurityEntry)mSecurityEntryMap.get(databaseName);
    
            String userId = null;
            String user = null;
            // If we cannot find a a security entry for this database look for
            // a default entry (specified with an empty ("") database name)
            if ( securityEntry != null )
            {
            	// Precedence is mobile client first, then isE1Oracle, then MSDE or SSE, and only
            	// otherwise the entry's own user and password; the local user variable carries the
            	// password. For example, a non-mobile MSDE database gives "sa" with the local
            	// database password.
            	if(mMobile == true){
            		userId = SecurityMobile.getMobileUser();
            		user = 	SecurityMobile.getMobilePassword();
            	}
            	else{
		            if(e1Oracle){
		            	userId = "SYSTEM";
		            	user =  SecurityWIN32LocalDB.getLocalWIN32DBPwd();
		            }
		            else{
		            	userId = (isMSDE == false && isSSE == false) ? securityEntry.getSecurityUser() : "sa";
		            	user =  (isMSDE == false && isSSE == false) ? securityEntry.getSecurityPassword() : SecurityWIN32LocalDB.getLocalWIN32DBPwd();
		                }
            	}
               databaseSignon = new DatabaseSignon(userId,user);
               mSignonMap.put(databaseName,databaseSignon);
               return databaseSignon;
            }
            
            // No entry under the database's own name, so the entry stored under the empty name is
            // used.
            final SecurityEntry tokenSecurityEntry = (SecurityEntry)mSecurityEntryMap.get(EMPTY_STRING);
            if ( mMobile == true )
            {
            	userId = SecurityMobile.getMobileUser();
            	user = 	SecurityMobile.getMobilePassword();
            }
            else
            {
	            if(e1Oracle){
	            	userId = "SYSTEM";
	            	user =  SecurityWIN32LocalDB.getLocalWIN32DBPwd();
	            }
	            else{
	            	userId = (isMSDE == false && isSSE == false) ? tokenSecurityEntry.getSecurityUser() : "sa";
	            	user = (isMSDE == false && isSSE == false) ? tokenSecurityEntry.getSecurityPassword() : SecurityWIN32LocalDB.getLocalWIN32DBPwd();
	            	}
				}
            databaseSignon = new DatabaseSignon(userId,user);
            
            // Cached under the real database name rather than the empty key, so the next request
            // for this database returns the cached signon.
            mSignonMap.put(databaseName,databaseSignon);
            return databaseSignon;
          }
      }

      // Null unless setStandAloneSignOn was called.
      return mStandAloneSignon;
   }

   void setSecurityEntryMap(Map securityEntryMap)
   {
      this.mSecurityEntryMap = securityEntryMap;
   }
   
   void setStandAloneSignOn(DatabaseSignon standAloneSignon)
   {
      this.mStandAloneSignon = standAloneSignon;
   }

   /**
    * Returns a <code>String</code> representing a specified
    * <code>Session</code> object.
    *
    * @return                       The <code>String</code> representation of
    *                               a <code>Session</code> object.
    */
   public String toString()
   {
      // Produces environment.user.role, e.g. "env.usr.role".
      final StringBuffer asString = new StringBuffer(30);
      asString.append(mEnvironment);
      asString.append('.');
      asString.append(mUser);
      asString.append('.');
      asString.append(mRole);
      return asString.toString();
   }

	public UserEnv getUserEnv()
	{
		if (mUserEnv == null)
		{
			// Built on first call from the stored credentials; later calls return the same
			// instance.
			mUserEnv = new UserEnv(mUser, mPassword, mEnvironment, mRole);
			
			// The token is copied only while building the env; a later setToken does not reach an
			// env that already exists.
			if (mToken != null)
			{
				mUserEnv.setToken(mToken);
			}
			
			Properties inputProperties = new Properties();
			// The lookup service is found by passing this session in the input properties.
			inputProperties.put("session", this);

			ObjectLookupService lookupService;
			try
			{
				lookupService = ObjectLookupServiceLoader
						.findService(inputProperties);
				mUserEnv.setObjectLookupService(lookupService);
			}
			catch (Exception e)
			{
				StringBuffer sbStr = new StringBuffer(286);

				sbStr.append("JDBSignonSession.getUserEnv(): ");
				sbStr.append("Object Lookup Service could not be initialized. UserEnv will not be initialized.");

				sE1Logger.severe(LogUtils.SYS_JDBJ, sbStr
						.toString(), null, null, e);
				return null;
			}

			// Link the user env back to this session
			mUserEnv.setSignonSession(this);
		}
		return mUserEnv;
	}

	public RemoteTranContext getAutoRemoteTranContext()
	{
		if (mAutoRTC == null)
		{
			// Built on the user env, which getUserEnv creates first if needed, with the arguments
			// "DEFAULT" and false.
			mAutoRTC = new RemoteTranContext(getUserEnv(), "DEFAULT", false);
		}

		return mAutoRTC;
	}

	public SecurityToken getToken()
	{
		return mToken;
	}

	public void setToken(SecurityToken token)
	{
		mToken = token;
	}

   /**
    * Sets the user env only if none has been set yet.
    */
	public void setUserEnv(UserEnv userEnv)
	{
		// Only the first env is kept; later calls are ignored, and once an env is set, getUserEnv
		// returns it instead of building one.
		if (mUserEnv == null)
		{
			mUserEnv = userEnv;
		}
	}


}
