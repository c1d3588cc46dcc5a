/*
 * Collects the settings needed to open an XML List session. The constructor first resolves the
 * server host and port from the first business-function data source under "DEFAULT". It then
 * copies the user, password, token and environment from the caller's session. Read-only getters
 * expose these values afterwards. The class logger is created once, at class initialization, from
 * a class reference cached by classForName.
 */
package com.brivoza.database.impl.xmllist;

/* =========================================================================
 * This class is used for encapsulating any arguments needed for creating
 * the XML List Session. 
 * =========================================================================
 */
class XMLListSessionArgs {
    /**
     * Cached Class reference, filled lazily by classForName the first time the logger is created.
     */
    static Class xmlListSessionArgsClass;

    /**
     * The conditional fills xmlListSessionArgsClass on first use, so the cached reference is set
     * before the logger is fetched and later reads reuse it.
     */
    private static com.brivoza.base.logging.E1Logger sE1Logger
        = com.brivoza.base.logging.JdeLog.
            getE1Logger(xmlListSessionArgsClass == null ? (xmlListSessionArgsClass = classForName("com.brivoza.database.impl.xmllist.XMLListSessionArgs")) : xmlListSessionArgsClass);
    
	private String mServerHost;
	private int mServerPort;
	private String mUser;
	private String mPassword;
    private com.brivoza.system.security.SecurityToken mToken;
	private String mEnvironment;

	
	XMLListSessionArgs(com.brivoza.services.objectlookup.ObjectLookupService connection,
	                   com.brivoza.system.security.Session userSession) throws com.brivoza.database.base.JDBException
	{

		/* ---------------------------------------------------------------------
		 * Get the server host and port from the connection.
		 * ---------------------------------------------------------------------
		 */
		try {
            if (sE1Logger.isDebug ()) sE1Logger.debug( com.brivoza.base.logging.log4j.LogUtils.SYS_JDBJ, "Resolving XML List session args", null, null, null);
			// Only element 0 of the returned array is read; an empty array would raise
			// ArrayIndexOutOfBoundsException, which neither catch below converts.
			com.brivoza.services.objectlookup.BusinessLogicDataSource[] dataSources
					= connection.getBusinessLogicDataSources ("DEFAULT", com.brivoza.services.objectlookup.ObjectType.BUSINESS_FUNCTION);
			mServerHost = dataSources[0].getServerHost ();
			// The port string must be a decimal int, e.g. "6017" gives 6017; text such as "abc"
			// throws NumberFormatException, which is rethrown below as XMLLIST_ERROR.
			mServerPort = Integer.parseInt (dataSources[0].getServerPort ());

            if (sE1Logger.isDebug ()) 
            {
                   StringBuffer logString = new StringBuffer (286);
                   logString.append ("Server host = ").append (mServerHost).append (", ").append ("Server port = ").append (mServerPort).append (".");
                   sE1Logger.debug( com.brivoza.base.logging.log4j.LogUtils.SYS_JDBJ, logString.toString(), null, null, null);
            }
		}
		catch (com.brivoza.services.objectlookup.DataSourceNotFoundException ex) {
			// A failed lookup becomes a JDBException with XMLLIST_ERROR, keeping the original
			// exception as cause and reusing its message.
			throw new com.brivoza.database.base.JDBException (com.brivoza.database.base.JDBErrorCode.XMLLIST_ERROR,
														ex, ex.getMessage ());
		}
		catch (NumberFormatException ex) {
			throw new com.brivoza.database.base.JDBException (com.brivoza.database.base.JDBErrorCode.XMLLIST_ERROR,
														ex, ex.getMessage ());
		}
		
		/* ---------------------------------------------------------------------
		 * Get the user, password, token, and environment from the user session.
		 * ---------------------------------------------------------------------
		 */
			mUser = userSession.getUser ();
			mPassword = userSession.getPassword ();
			mToken = userSession.getToken ();
			mEnvironment = userSession.getEnvironment ();

			if (sE1Logger.isDebug ()) 
            {
                   StringBuffer logString = new StringBuffer (286);
                   // The password and token go through logSensitiveInformation, so debug output
                   // shows only whether each is present, never its value.
                   logString.append ("User = ").append (mUser).append (".\n")
                            .append (" Password = ").append (logSensitiveInformation(mPassword)).append (".\n")
                            .append (" Token = ").append (logSensitiveInformation(mToken)).append (".\n")
                            .append (" Environment = ").append (mEnvironment).append (".");
                   sE1Logger.debug( com.brivoza.base.logging.log4j.LogUtils.SYS_JDBJ, logString.toString(), null, null, null);
            }
	}

    /**
     * Returns eight asterisks for any non-null argument and null otherwise, so StringBuffer.append
     * writes "null" when a credential is missing.
     */
    private static  String logSensitiveInformation (Object obj)
    {
        String retVal = null;

        if (obj != null)
        {
            retVal = "********"; 
        }

        return retVal;
    }

	public String getServerHost () {
		return mServerHost;
	}

	public int getServerPort () {
		return mServerPort;
	}

	public String getUser () {
		return mUser;
	}

	public String getPassword () {
		return mPassword;
	}
    
	public com.brivoza.system.security.SecurityToken getToken ()
    {
        return mToken;
    }

	public String getEnvironment () {
		return mEnvironment;
	}

    /**
     * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError, which
     * lets the call sit inside a static field initializer.
     */
    static Class classForName(String classname)
    {
        try 
        {
            return Class.forName(classname);
        } 
        catch (ClassNotFoundException exC) 
        {
            // initCause returns Throwable, hence the cast back to NoClassDefFoundError before
            // throwing.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exC);
        } 
    }

}
