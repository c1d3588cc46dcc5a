package com.brivoza.database.impl.trigger;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.system.kernel.RemoteTranContext;
import com.brivoza.system.kernel.UserEnv;
import com.brivoza.system.security.Session;

/**
 * Holds the remote transaction context used by JDBj triggers for one session and handle; the user
 * environment follows whichever context is in use.
 */
class JDBTriggerContext
{
	static Class sJDBTriggerContextClass;
	/**
	 * The Class reference is cached in a static field so the class is loaded only once.
	 */
	private static E1Logger sE1Logger = JdeLog.getE1Logger(sJDBTriggerContextClass == null ? sJDBTriggerContextClass = loadClass("com.brivoza.database.impl.trigger.JDBTriggerContext") : sJDBTriggerContextClass);
	/*
		One remote transaction context is used for the JDBj triggers:

		- By default, this is the session's auto remote transaction context.

		- A manual commit remote transaction context may be used instead, either
		  created internally or set from outside with setExternalManualRTC().
	*/
	private UserEnv           mUserEnv;
	private Session           mSession;
	private JDBCondensedAccessHandle mHandle;
	private RemoteTranContext mAutoRTC         = null;
	private RemoteTranContext mManualRTC       = null;
	private RemoteTranContext mExternalManualRTC  = null;
	
	JDBTriggerContext ( Session session, JDBCondensedAccessHandle handle ) throws JDBException
	{
		mSession        = session;
		mHandle         = handle;
	}
	
	UserEnv getUserEnv() 
	{
		// The environment is fetched lazily from the session, unless setExternalManualRTC has
		// already set one.
		if ( mUserEnv == null ) 
		{
			mUserEnv = mSession.getUserEnv();
		}
		return mUserEnv;
	}
	
	/** Force the freeing of any remote transaction contexts used internally for
	  * JDBj triggers
	  */
	void freeRemoteTranContext()
	{
		// Only the internally created manual context is freed here; the auto context belongs to
		// the session and the external one belongs to the caller.
		if ( mManualRTC != null ) 
		{
			mManualRTC.free();
			mManualRTC = null;
		}
	}
		
	/** Obtain a <code>RemoteTranContext</code> object for use in JDBj triggers.
	    An external manual commit context is preferred, then the internal manual
	    commit context, and otherwise the session's auto remote transaction context.
	  */
	RemoteTranContext getRemoteTranContext() 
	{
		if ( mExternalManualRTC != null ) 
		{
			if ( sE1Logger.isDebug() )
			{
			    StringBuffer message = new StringBuffer( 80 ); 
			    message.append( "Using external manual commit remote "); 
			    message.append( "transaction context for JDBj triggers" );
			    sE1Logger.debug( LogUtils.SYS_JDBJ, message.toString(), null, null, null );
			}
			return mExternalManualRTC;
		}
		else if ( mManualRTC != null )
		{
			return mManualRTC;		
		}
		else
		{
			// The auto context is fetched once and bound to the handle's logical connection, so
			// later calls reuse the same one.
			if ( mAutoRTC == null )
			{
				mAutoRTC = mSession.getAutoRemoteTranContext();
				mAutoRTC.setConnection( mHandle.getPublicLogicalConnection() );
			}
			return mAutoRTC;
		}
	}
	
	void resetRemoteTranContext( boolean commitOnReturn )
	{
		// Any earlier internal manual context is released first, so at most one is alive at a
		// time.
		freeRemoteTranContext();
		
		if ( mExternalManualRTC !=  null )
		{ 
			// if either this is an autocommit JDBj environment,
			// or the RemoteTransactionContext is an autocommit RemoteTransaction, then it should 
			// not have been set as the external remote transaction context, so we must clear it
			
			if ( commitOnReturn || !mExternalManualRTC.getManualCommit() )
			{
				if ( sE1Logger.isDebug() )
				{
				    StringBuffer message = new StringBuffer( 120 ); 
				    message.append( "Ignoring external remote trancontext as either "); 
				    message.append( "the context is autocommit or the JDBj commit mode is auto." );
				    sE1Logger.debug( LogUtils.SYS_JDBJ, message.toString(), null, null, null );
				}
				setExternalManualRTC( null );
			}
		}
		else
		{
			if ( !commitOnReturn ) 
			{
				// The user environment is obtained through getUserEnv, so it is fetched from the
				// session if it has not been set yet.
				mManualRTC = new RemoteTranContext( getUserEnv(), "DEFAULT", !commitOnReturn );
				mManualRTC.setConnection( mHandle.getPublicLogicalConnection() );
			}
		}
	}
	
	void setExternalManualRTC ( RemoteTranContext remoteTranContext )
	{
		mExternalManualRTC = remoteTranContext;
		if ( mExternalManualRTC != null ) 
		{
			// An external context brings its own user environment, which replaces the session's.
			mUserEnv = mExternalManualRTC.getUserEnv();
			mExternalManualRTC.setConnection( mHandle.getPublicLogicalConnection() );
			
		} else
		{
			// Clearing the external context brings the user environment back to the session's.
			mUserEnv = mSession.getUserEnv();
		}
	}
	
	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
		}
	}
}
