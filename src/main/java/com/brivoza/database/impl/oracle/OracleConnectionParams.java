/*
 * Builds Oracle thin-driver connection settings from a data source's database name. The
 * constructor rejects a null or empty name. getConnectString looks the name up through OracleTNS
 * on its first call and caches the resulting URL. getConnectionProperties adds a "database"
 * property only once that URL is cached, so it depends on getConnectString having succeeded first.
 */
package com.brivoza.database.impl.oracle;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.physical.JDBConnectionParams;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.util.Properties;

/**
 * JDeveloper Objects Oracle Data Source
 */
public class OracleConnectionParams
implements JDBConnectionParams {
    private DatabaseDataSource mDataSource;
    /**
     * Stays null until getConnectString succeeds, after which the cached URL is reused and the TNS
     * lookup is not repeated.
     */
    private String mConnectURL = null;

    /**
     * Constructor
     * 
     * @param pDataSource pDataSource
     * @exception JDBException JDBException
     */
    public OracleConnectionParams(DatabaseDataSource pDataSource)
    throws JDBException {
        mDataSource = pDataSource;
        checkValidity();
    }

    /**
     * @param user user
     * @param password password
     * @return String[]
     * @exception JDBException JDBException
     */
    public String[] getConnectionPoolKey(String user, String password)
    throws JDBException {
        String[] resultStrings = new String[1];

        StringBuffer strBuffer = new StringBuffer(30);
        // Pool key example: database "PRD" with user "APPUSER" gives "PRD_APPUSER"; the password
        // never enters the key.
        strBuffer.append(mDataSource.getDatabase());
        strBuffer.append("_");
        strBuffer.append(user);

        resultStrings[0] = strBuffer.toString();

        return resultStrings;
    }

    /**
     * @param user user
     * @param password password
     * @return Properties
     */
    public Properties getConnectionProperties(String user, String password) {
    	Properties connectProperties = new Properties();
        connectProperties.put("prefetch", "30");
        connectProperties.put("user", user);
        connectProperties.put("password", password);

        if ( mConnectURL != null ) {
            // Keeps the text after the first "@", which is the TNS entry appended by
            // getConnectString, e.g. "jdbc:oracle:thin:@(DESCRIPTION=...)" yields
            // "(DESCRIPTION=...)".
            connectProperties.put("database", mConnectURL.substring(mConnectURL.indexOf("@")+1));
        }
        
        return connectProperties;
    }

    /**
     * @return String
     * @exception JDBException JDBException
     */
    public String getConnectString()
    throws JDBException
    {
        if ( mConnectURL == null ) {
    	    // Throws JDBException when the names file failed to load or has no entry; mConnectURL
    	    // then stays null, so a later call looks the name up again.
    	    String tnsName = OracleTNS.getTNS(mDataSource.getDatabase());
    	
    	    StringBuffer strBuffer = new StringBuffer(150);
            strBuffer.append("jdbc:oracle:thin:@");
            strBuffer.append(tnsName);
    	
            mConnectURL = strBuffer.toString();
        }
        
    	return mConnectURL;
    }

    private void checkValidity()
    throws JDBException {
        // The null test must precede the length test, which would otherwise throw
        // NullPointerException.
        if (mDataSource.getDatabase() == null)
            throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS,
                                   "database");

        if (mDataSource.getDatabase().length() == 0)
            throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS,
                                   "database");
    }
}
