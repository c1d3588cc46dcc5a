package com.brivoza.database.impl.udb;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.config.JDBConfig;
import com.brivoza.database.impl.physical.JDBConnectionParams;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.util.Properties;

/**
 * Connection parameters for UDB. The constructor rejects a data source whose database name is null
 * or empty, so every later method can append that name without a check.
 */
public class UDBConnectionParams implements JDBConnectionParams {

    /**
     * the datasource containing appropriate information for connection
     */
    private DatabaseDataSource mDataSource;

    /**
     * the connection URL, built once and cached.
     */
    private String mConnectURL = null;

    /**
     * the driver section -- where to look up the databases
     */
    static public final String DRIVER_SECTION = "JDBj-JDBC DRIVERS";
	
    /**
     * The name of the UDB datasource
     */
    static public final String UDB_DSN = "UDB";

    /**
     * The name of the driver
     */
    static public final String UDB_TYPE_2_JDBC_DRIVER_CLASS = 
        "COM.ibm.db2.jdbc.app.DB2Driver";

    static public final String UDB_TYPE_4_JDBC_DRIVER_CLASS = 
        "com.ibm.db2.jcc.DB2Driver";
        

    /**
     * constructor with datasource
     * 
     * @param pDataSource the datasource to use for this connection
     *
     * @exception JDBException BASETEN exception
     */
    public UDBConnectionParams(DatabaseDataSource pDataSource) throws JDBException { 
        mDataSource = pDataSource;
        // Validate at construction so a bad data source fails here rather than when the first URL
        // or pool key is built.
        checkValidity();
    }

    /**
     * @param pUserId the username for this connection 
     * @param pPassword the password for this connection
     * @return a key for the connection pool
     *
     * @exception JDBException BASETEN exception
     */
    public String[] getConnectionPoolKey(String pUserId, String pPassword) throws JDBException {
        // The pool key is database plus "_" plus user, so connections for the same user and
        // database share a sub-pool. For example, database "PROD" and user "JDE" give "PROD_JDE".
        // The password is not part of the key.
        String[] subPool = new String[1];
        StringBuffer connectionKey = new StringBuffer(50);
        connectionKey.append(mDataSource.getDatabase());
        connectionKey.append("_");
        connectionKey.append(pUserId);
        subPool[0] = connectionKey.toString();
        return subPool;
    }

    /**
     * get the DriverManager properties
     * @param pUserId User account for this connection
     * @param pPassword User password for this connection
     * @return Properties to use for connection
     */
    public Properties getConnectionProperties(String pUserId, String pPassword) {
        Properties properties=new Properties();
        properties.put("user", pUserId);
        properties.put("password", pPassword);

        // These fixed driver properties are sent on every connection, together with the user and
        // password.
        properties.put("Patch1", "4096"); 
        properties.put("Patch2", "9"); 
        
        return properties;
    }

    /**
     *  Method to get the URL for this driver.
     *
     *  Supports both the UDB Type 2 and Type 4 JDBC drivers.
     */
    public String getConnectString() throws JDBException
    {
    	//get the driver from the config file
    	String driver = JDBConfig.getInstance().getConfigValue(
            DRIVER_SECTION, UDB_DSN);
    	//db2 type 2
    	if (driver.equalsIgnoreCase(
            UDBConnectionParams.UDB_TYPE_2_JDBC_DRIVER_CLASS))
    	{
    		// The URL is built only once and then cached. A later change to the configured driver
    		// does not rebuild it for this instance.
    		if (mConnectURL == null) {
    			StringBuffer connectURL = new StringBuffer(40);
    			connectURL.append("jdbc:db2:");
    			connectURL.append(mDataSource.getDatabase());
    			mConnectURL = connectURL.toString();
    		}
    	} 
    	//db2 type 4
    	else if (driver.equalsIgnoreCase(
            UDBConnectionParams.UDB_TYPE_4_JDBC_DRIVER_CLASS)) 
    	{
    		if (mConnectURL == null) {
    			StringBuffer connectURL = new StringBuffer(50);
    			connectURL.append("jdbc:db2://");
    			connectURL.append(mDataSource.getServer());

    			//support server port
    			connectURL.append(":"+ mDataSource.getServerPort() + "/");

    			connectURL.append(mDataSource.getDatabase());
    			mConnectURL = connectURL.toString();
            }
	}
    	
	// If the configured driver matches neither class name, this returns whatever is cached, which
	// is null when no URL has been built yet.
	return mConnectURL;
    }


    /**
     * @exception JDBException BASETEN exception if the datasource doesn't appear valid
     */
    private void checkValidity() throws JDBException {
        // A null name and an empty name both fail with the same error code and the "database"
        // parameter label.
        if (mDataSource.getDatabase() == null) {
            throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "database");
        }
        else if (mDataSource.getDatabase().length() == 0) {
            throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "database");
        }
    }	
}
