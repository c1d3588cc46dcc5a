/*
 * Gives the database layer one static entry point for opening connections. A static initializer
 * creates the connector implementation by reflection, and each connect and get method hands its
 * arguments straight to that connector. Reflection failures during startup are kept instead of
 * thrown, so loading the class never fails. The class also holds a text search flag that
 * JDBPhysicalConnectionFactory sets after it reads the search engine configuration.
 */
package com.brivoza.database.jdb;

import com.brivoza.base.spec.SpecMap;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.Session;

public class JDBSystem
{
	private static final String DEFAULT_CONNECTOR_IMPL = "com.brivoza.database.jdb.JDBConnectorImpl";
	 
	private static JDBSystemConnector sConnector;
	/**
	 * Holds only the first failure from the static initializer, so a later failure cannot hide the
	 * root cause.
	 */
	private static Throwable sBootstrapException = null;
	
	//internal flag to find out if SES is configured
	private static boolean isSES = false ;
	
	/**
	 * Perform any system initialization that is needed.
	 */ 
    static {
		
		//Initialize the version class.
		JDBVersion.initialize();
		        
		// Define the Connector
        try
        {
			// The class name is looked up at runtime, so the implementation needs no compile-time
			// link, but it must have an accessible no-argument constructor.
			sConnector = (JDBSystemConnector) Class.forName(DEFAULT_CONNECTOR_IMPL).newInstance();
		}
        catch (ClassNotFoundException e)
        {
			recordBootstrapException(e);
		}
        catch (IllegalAccessException e)
        {
			recordBootstrapException(e);
		}
        catch (InstantiationException e) 
        {
			recordBootstrapException(e);
		}
	}
	
	private JDBSystem(){}
	
	/**
	 * Rethrows the stored startup failure wrapped as BOOTSTRAP_ERROR, and does nothing if startup
	 * succeeded.
	 */
	static void checkBootstrapException() throws JDBException
    {
		if (sBootstrapException != null)
        {
			throw new JDBException(JDBErrorCode.BOOTSTRAP_ERROR, sBootstrapException, sBootstrapException.toString());
		}
	}
	
	private static void recordBootstrapException(Throwable t)
    {
		if (sBootstrapException == null)
        {
			sBootstrapException = t;
		}
	}

    public static JDBDatabaseAccess connect(Session session, ObjectLookupService jdbObjectLookupService) throws JDBException {
            	
    	return sConnector.connect(session, jdbObjectLookupService);
    }
    
    public static JDBDatabaseAccess connect(Session session, ObjectLookupService jdbObjectLookupService, SpecMap specMap) throws JDBException {
		
		return sConnector.connect(session, jdbObjectLookupService, specMap);
    }

    public static JDBDatabaseAccess getPhysicalConnection(Session session) throws JDBException
    {
    	return sConnector.getPhysicalConnection(session);
    }

    public static JDBDatabaseAccess getLogicalConnection(Session session, ObjectLookupService jdbObjectLookupService) throws JDBException {
    	return sConnector.getLogicalConnection(session, jdbObjectLookupService);
    }

    public static JDBDatabaseAccess getSpecConnection(Session session, ObjectLookupService jdbObjectLookupService) throws JDBException {
    	return sConnector.getSpecConnection(session, jdbObjectLookupService);
    }

	//set flag if SES is configured or not 
	public static void setTextSearchEngine(boolean sesConfigured) {
		// JDBPhysicalConnectionFactory passes only true here, after its search properties load
		// with SES chosen, so otherwise the flag stays false.
		isSES = sesConfigured ;
	}
	
	//used to check what kind of text search needs to be performed 
	public static boolean isSES() {
		return isSES ;
	}

}
