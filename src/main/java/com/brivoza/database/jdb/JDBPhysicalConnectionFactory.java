package com.brivoza.database.jdb;

import com.brivoza.base.spec.SpecMap;
import com.brivoza.database.base.JDBBusinessView;
import com.brivoza.database.base.JDBBusinessViewSource;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.audit.JDBAuditRecordAccess;
import com.brivoza.database.impl.audit.JDBAuditStatusAccess;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessFactory;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.datavalidation.JDBDataValidateAccess;
import com.brivoza.database.impl.formatter.SQLObject;
import com.brivoza.database.impl.physical.JDBConnectionManager;
import com.brivoza.database.impl.retry.JDBRetryAccess;
import com.brivoza.database.impl.sortindex.JDBSortIndexAccess;
import com.brivoza.database.impl.transform.JDBTransformAccess;
import com.brivoza.database.impl.trigger.JDBTriggerAccess;
import com.brivoza.database.impl.xmllist.XMLListPhysicalConnection;
import com.brivoza.services.objectlookup.DataSourceNotFoundException;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.services.objectlookup.ObjectType;
import com.brivoza.system.security.DatabaseSignon;
import com.brivoza.system.security.Session;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to create an instance of JDBPhysicalAccess. For text search business views a sort index access
 * over the configured text search connection is created, otherwise a chain of physical, retry, transform,
 * audit, trigger and data validation accesses is built.
 * 
 * @see com.brivoza.database.impl.condensed.JDBCondensedAccess

 */
public class JDBPhysicalConnectionFactory implements JDBPhysicalAccessFactory {	

	//Constants to check Search engine.
	private static final char TEXT_SEARCH_SES = 'S';
	private static final char TEXT_SEARCH_VERITY = 'V';
    private JDBConnectionManager mConnectionManager;
    private SpecMap mSpecMap;
    private Session mSession;
    private boolean mCurrencyEnvironment;
    private ObjectLookupService mObjectLookupService;
    private JDBDatabaseAccess mServiceDatabaseAccess;
            
	//Set to S if SES is configured else to V if verity is configured.
	private static char verityOrSES = TEXT_SEARCH_VERITY;
	
	//Search engine URL.
	private static String sesURL = null;
    	
	//Set once the search engine properties have been loaded
	private static boolean sesPropLoaded = false;
	
	//Map to store Max records for sortED IDX
	private static Map MAX_RESULTS_MAP = new HashMap();
    
    private static Class mClassTextSearchPhysicalConn ;
    private static Constructor mConstructorTextSearchPhysicalConn[] ;
	    
    private static boolean isClassLoaded = false ;
    /**
     * Constructs factory using required parameters.
     * 
     * @param session
     * @param connectionManager 
     * @param specMap 
     * @param currencyEnvironment
     * @param objectService 
     * @param serviceDBAccess
     * @throws JDBException 
     */
    public JDBPhysicalConnectionFactory(
            Session session, 
            JDBConnectionManager connectionManager,
            SpecMap specMap,
            boolean currencyEnvironment,
            ObjectLookupService objectService,
            JDBDatabaseAccess serviceDBAccess) throws JDBException{
        mSession = session;
        mConnectionManager = connectionManager;
        mSpecMap = specMap;
        mCurrencyEnvironment = currencyEnvironment;
        mServiceDatabaseAccess = serviceDBAccess;
        mObjectLookupService = objectService;
    }
	
	/* (non-Javadoc)
	 * @see com.brivoza.database.impl.condensed.JDBPhysicalAccessFactory#newPhysicalAccess(com.brivoza.database.impl.condensed.JDBCondensedAccessHandle, com.brivoza.services.objectlookup.DatabaseDataSource, com.brivoza.database.base.JDBDatabaseObject, java.lang.String)
	 */
	public JDBPhysicalAccess newPhysicalAccess(
			JDBCondensedAccessHandle condensedAccessHandle,
			DatabaseDataSource dataSource, 
			JDBDatabaseObject object,
			String connectionType) throws JDBException {
		
		// The search engine settings are read once per JVM and kept in statics shared by every
		// factory; the flag is not synchronized, so concurrent first calls may each run the load.
		if(!sesPropLoaded){
			loadSESProperties(condensedAccessHandle,mObjectLookupService,mSession,mConnectionManager);
		}				
			
		if(object instanceof JDBBusinessView 
				&& 
		((JDBBusinessView)object).getSource() == JDBBusinessViewSource.TEXT_SEARCH){
				
				// verityOrSES defaults to 'V', so the XML list path is taken unless the properties
				// table names engine '1'.
				if(verityOrSES == TEXT_SEARCH_SES){
					//if SES is configured load TextSearchPhysicalAccess as JDBPhysicalAccess and pass it to SortIndex. 
					try{
						// The class is looked up by name on each path that needs it, so it is only
						// required on the classpath when the configured engine is 'S'.
						if(!isClassLoaded){
							mClassTextSearchPhysicalConn = Class.forName("oracle.e1.textsearch.TextSearchPhysicalConnection");
							mConstructorTextSearchPhysicalConn = mClassTextSearchPhysicalConn.getConstructors();
							isClassLoaded = true ;
						}
						
						// The argument order must match the constructor's parameter order: handle,
						// spec map, user language, data source name, URL, shared max results map.
						Object[] arguments = new Object[6];
						arguments[0] = condensedAccessHandle;
						arguments[1] = mSpecMap;
						arguments[2] = mSession.getUserEnv().getUserLanguage();
						arguments[3] = dataSource.getName();
						arguments[4] = sesURL;
						arguments[5] = MAX_RESULTS_MAP;
	
					    // Only the first constructor returned by getConstructors is used, so the
					    // loaded class is expected to expose exactly one public constructor taking
					    // these six arguments.
					    JDBPhysicalAccess physicalAccess = (JDBPhysicalAccess)
					    						mConstructorTextSearchPhysicalConn[0].newInstance(arguments);
					    return new JDBSortIndexAccess(condensedAccessHandle,physicalAccess,mSpecMap);
					}catch(Exception e){
						// Any reflection or constructor failure is reported as a text search
						// error; the original exception is not attached.
						throw new JDBException(JDBErrorCode.TEXT_SEARCH_ERROR,
									"Excepion while instantiating oracle.e1.textsearch.TextSearchPhysicalConnection");
					}
				}else{
					//if SES is not configured load XMLListPhysicalAccess as JDBPhysicalAccess and pass it to SortIndex.
					return new JDBSortIndexAccess(condensedAccessHandle,
							new XMLListPhysicalConnection(condensedAccessHandle,
									mObjectLookupService,mSession),mSpecMap);
				}
		}
	
		
		// The non text search chain starts here; each layer wraps the one before, so calls pass
		// through data validation or trigger first and reach the physical connection last.
		DatabaseSignon dbSignon = mSession.getDatabaseSignon(dataSource);
		
		JDBPhysicalAccess physicalRej;
	    physicalRej = mConnectionManager.getConnection(condensedAccessHandle,dataSource,dbSignon,mObjectLookupService);
			
	    // The retry layer keeps the signon so it can reconnect with the same credentials.
	    JDBRetryAccess retryRej = new JDBRetryAccess(condensedAccessHandle,physicalRej,dbSignon);

		// The raw physical connection is passed alongside the retry wrapper, so the transform
		// layer can reach the connection directly as well as through retries.
		JDBPhysicalAccess transformRej =  new JDBTransformAccess (condensedAccessHandle, 
															 retryRej, 
															 mSpecMap, 
															 dataSource, 
															 physicalRej, 
															 mCurrencyEnvironment, 
															 mObjectLookupService);
	
		// Both audit layers are added only when a service database access was supplied to the
		// constructor; without it, auditing is skipped entirely.
		if(null != mServiceDatabaseAccess) 
		{
            transformRej = new JDBAuditRecordAccess(mServiceDatabaseAccess, 
                    condensedAccessHandle, 
                    transformRej, 
                    mSpecMap, 
                    physicalRej,
                    mSession, 
                    mObjectLookupService);
		}
		
		JDBPhysicalAccess TriggerRej =  new JDBTriggerAccess(condensedAccessHandle, transformRej, mCurrencyEnvironment, mSpecMap, mSession, new DatabaseDataSource[]{dataSource});

		JDBPhysicalAccess dataVerificationRej =  TriggerRej;
		// Data validation wraps the trigger layer only when the handle's DATA_VERIFICATION
		// property is true.
		if (condensedAccessHandle.getConnectionProperty(JDBPropertyName.DATA_VERIFICATION).getBoolean()){
			dataVerificationRej = new JDBDataValidateAccess(condensedAccessHandle, TriggerRej, mSpecMap);
		}
	
		// The audit status layer sits outermost, so it sees every call before validation and
		// triggers run.
		JDBPhysicalAccess physicalAccessRej = dataVerificationRej;
		if (null != mServiceDatabaseAccess) 
		{
			physicalAccessRej = new JDBAuditStatusAccess(mServiceDatabaseAccess, condensedAccessHandle, dataVerificationRej, mSpecMap, physicalRej, mSession, mObjectLookupService);
	        
		}
	
		return physicalAccessRej;	
		
	}

	/**
	 * Same chain as the single source variant, but the first entry of dataSources drives the
	 * signon, the connection and the transform; all entries go to the trigger layer. An empty
	 * array fails with an index error.
	 */
	public JDBPhysicalAccess newPhysicalAccess(JDBCondensedAccessHandle condensedAccessHandle,DatabaseDataSource[] dataSources, JDBDatabaseObject object,
            String connectionType) throws JDBException {
       
        if (!sesPropLoaded) {
            loadSESProperties(condensedAccessHandle, mObjectLookupService, mSession, mConnectionManager);
        }

        if (object instanceof JDBBusinessView && ((JDBBusinessView)object).getSource() == JDBBusinessViewSource.TEXT_SEARCH) {

            if (verityOrSES == TEXT_SEARCH_SES) {
                //if SES is configured load TextSearchPhysicalAccess as JDBPhysicalAccess and pass it to SortIndex.
                try {

                    if (!isClassLoaded) {
                        mClassTextSearchPhysicalConn = Class.forName("oracle.e1.textsearch.TextSearchPhysicalConnection");
                        mConstructorTextSearchPhysicalConn = mClassTextSearchPhysicalConn.getConstructors();
                        isClassLoaded = true;
                    }

                    Object[] arguments = new Object[6];
                    arguments[0] = condensedAccessHandle;
                    arguments[1] = mSpecMap;
                    arguments[2] = mSession.getUserEnv().getUserLanguage();
                    arguments[3] = dataSources[0].getName();
                    arguments[4] = sesURL;
                    arguments[5] = MAX_RESULTS_MAP;

                    JDBPhysicalAccess physicalAccess = (JDBPhysicalAccess)mConstructorTextSearchPhysicalConn[0].newInstance(arguments);
                    return new JDBSortIndexAccess(condensedAccessHandle, physicalAccess, mSpecMap);
                } catch (Exception e) {
                    throw new JDBException(JDBErrorCode.TEXT_SEARCH_ERROR,
                    "Excepion while instantiating oracle.e1.textsearch.TextSearchPhysicalConnection");
                }
            } else {
                //if SES is not configured load XMLListPhysicalAccess as JDBPhysicalAccess and pass it to SortIndex.
                return new JDBSortIndexAccess(condensedAccessHandle, new XMLListPhysicalConnection(condensedAccessHandle, mObjectLookupService, mSession), mSpecMap);
            }
        }
            
        DatabaseSignon dbSignon = mSession.getDatabaseSignon(dataSources[0]);
        
        JDBPhysicalAccess physicalRej;
        physicalRej = mConnectionManager.getConnection(condensedAccessHandle, dataSources[0], dbSignon, mObjectLookupService);
            
        JDBRetryAccess retryRej = new JDBRetryAccess(condensedAccessHandle, physicalRej, dbSignon);
        
        JDBPhysicalAccess transformRej = new JDBTransformAccess (condensedAccessHandle, retryRej, mSpecMap, dataSources[0], physicalRej, mCurrencyEnvironment, mObjectLookupService);
        
        if (null != mServiceDatabaseAccess) {
            transformRej = new JDBAuditRecordAccess(mServiceDatabaseAccess, condensedAccessHandle, transformRej, mSpecMap, physicalRej, mSession, mObjectLookupService);
        }
        
        JDBPhysicalAccess TriggerRej = new JDBTriggerAccess(condensedAccessHandle, transformRej, mCurrencyEnvironment, mSpecMap, mSession, dataSources);
        
        JDBPhysicalAccess dataVerificationRej = TriggerRej;
        if (condensedAccessHandle.getConnectionProperty(JDBPropertyName.DATA_VERIFICATION).getBoolean()) {
            dataVerificationRej = new JDBDataValidateAccess(condensedAccessHandle, TriggerRej, mSpecMap);
        }
        
        JDBPhysicalAccess physicalAccessRej = dataVerificationRej;
        if (null != mServiceDatabaseAccess) {
            physicalAccessRej = new JDBAuditStatusAccess(mServiceDatabaseAccess, condensedAccessHandle, dataVerificationRej, mSpecMap, physicalRej, mSession, mObjectLookupService);
            
        }
        
        return physicalAccessRej;
        
    }

	
    //verify if "F95820A" datasource exists in objectlookup
	private static char verifyF95820AExistsinOL(JDBCondensedAccessHandle condensedAccessHandle, ObjectLookupService objectService,
								Session session,JDBConnectionManager connectionManager) 
								throws DataSourceNotFoundException,JDBException{
	
		//Set return value to 'N' indicating doesner exist in objectLookup meaning SES is not configured
		char retValue = 'N';
		//Get datasource for table F9860 As incase of new installation objectlookup will have entry for F9860 for sure.
		DatabaseDataSource dataSource = objectService.getDatabaseDataSource("F9860",ObjectType.TABLE);
		
		//get connection
		JDBPhysicalAccess physicalAccess = connectionManager.
											getConnection(condensedAccessHandle,
													dataSource,session.getDatabaseSignon(dataSource));
		// The object name is padded with trailing spaces to the column width, so the comparison
		// matches the stored fixed length value.
		JDBTable table = new JDBTable("F9860");
		JDBSelectParameters param = new JDBSelectParameters(table);
		
		//construct where condition as
		// select * from F9860 where SIOBNM = 'F95820A   ' ;
		param.setSelection(new JDBFieldComparison("SIOBNM", JDBComparisonOp.EQ, new SQLObject("F95820A   ",Types.VARCHAR)));
		
		JDBResultSet  result = physicalAccess.select(param);
		// Only whether a row exists matters; both branches close the result and connection before
		// returning. An exception from select leaves them open.
		if(result.hasMoreRows()){
			result.close();
			physicalAccess.close();
			retValue = 'Y';
		}else{
			result.close();
			physicalAccess.close();
		}
		
		//if returning Y then it indicates F95820A does exist in ObjectLookup meaning SES is configured.
		return retValue;
	
	}
	
	
	//This method check if ses is configured then it gets the corresponding SES URL from F95820A
	private static void verifySearchEngine(JDBCondensedAccessHandle condensedAccessHandle, ObjectLookupService objectService,
					Session session,JDBConnectionManager connectionManager) throws JDBException {
		
		
		try{
			
			//get datasource for F95820A	
			DatabaseDataSource dataSourceF95820A = objectService.getDatabaseDataSource("F95820A",ObjectType.TABLE);
			
			//get connection 
			JDBPhysicalAccess physicalAccesstextSearch = connectionManager.
													getConnection(condensedAccessHandle,
															dataSourceF95820A,session.getDatabaseSignon(dataSourceF95820A));
			JDBTable table = new JDBTable("F95820A");
		    JDBSelectParameters param = new JDBSelectParameters(table);
		    //construct where condition as
		    //select TPTXTSEURL,TPTXTENGSL from F95820A where TPTXTPRTYP=0
			param.setFields(new JDBField[]{new JDBField("TPTXTSEURL"),new JDBField("TPTXTENGSL")});
			// Rows with TPTXTPRTYP 0 hold the global settings: engine URL, engine selection and
			// the default maximum.
			param.setSelection(new JDBFieldComparison("TPTXTPRTYP", JDBComparisonOp.EQ, new SQLObject(new Integer("0"),Types.INTEGER)));
			
		    JDBResultSet  result = physicalAccesstextSearch.select(param);
			// Only the first matching row is read; with no row, sesURL stays null and the engine
			// stays 'V'.
			if(result.hasMoreRows()){
				JDBFieldMap row =  result.fetchNext();
				
				//add the URL to ses
				sesURL = (String)row.getValue("TPTXTSEURL");
				
				//check which engine is configured, using the first character of the engine selection.
				String engine = row.getValue("TPTXTENGSL").toString();
				
				// A '1' in the first character selects 'S'; any other value leaves the current
				// setting unchanged. An empty engine string throws
				// StringIndexOutOfBoundsException.
				if(engine.charAt(0) == '1'){
					//Engine flag '1' indicates SES is configured
					verityOrSES = TEXT_SEARCH_SES;
				}
			}
		    result.close();
		    physicalAccesstextSearch.close();
		    
		}catch(DataSourceNotFoundException e){
			throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, e, e.getMessage());
		}
	}

	private static void loadSESProperties(JDBCondensedAccessHandle condensedAccessHandle, ObjectLookupService objectService,
			Session session,JDBConnectionManager connectionManager) throws JDBException {
		  
		// 'N' means the properties table is not registered, so steps 2 to 4 are skipped and the
		// default engine remains.
		char checkApplProp = 'N';
		
	    /** 
	     * step 1: check if installed 
	     */
		try{
			checkApplProp = verifyF95820AExistsinOL(condensedAccessHandle, objectService,
					session,connectionManager);
			
		}catch(DataSourceNotFoundException e){
			throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, e, e.getMessage());
		}
		
	    /** 
	     * step 2: find URL if SES is installed and configured
	     */
	    if(checkApplProp == 'Y'){
	    	//Get the database connection for the application property table
	    	verifySearchEngine(condensedAccessHandle, objectService,
	    			session,connectionManager);
	    
	    }
	    
		/**
	     * step 3: If the SES URL contains "/search/", replace everything from there on
	     * with "/search/query/OracleSearch"			
	     */
	    if(verityOrSES == TEXT_SEARCH_SES){
    		//check for  if URL had search then Replace with "/search/query/OracleSearch"
	    	
	    	if(sesURL.indexOf("/search/") > 0 ){
	    		sesURL  = sesURL.substring(0,sesURL.indexOf("/search/")) + "/search/query/OracleSearch";
			}
	    	
		    /** 
		     * step 4: If SES is installed  Get the browseview and corresponding max record count also default max count 
		     */
	    	loadMaxResults(condensedAccessHandle, objectService,
			 				session,connectionManager);
	    }
	    
	    /** 
	     * step 5: mark the properties as loaded
	     */
	    sesPropLoaded = true;
		
	    // The engine choice is copied into JDBSystem so callers without a factory can query it.
	    if (verityOrSES == TEXT_SEARCH_SES) {
	    	JDBSystem.setTextSearchEngine(true);  	
	    }
	    	   
	}
	
	
	//load max records for all browseView from F95820A if configured SES
	private static void loadMaxResults(JDBCondensedAccessHandle condensedAccessHandle, ObjectLookupService objectService,
						Session session,JDBConnectionManager connectionManager)
										throws JDBException {
	
		try{
			
			//get the data source for F95820A
			DatabaseDataSource dataSourceF95820A = objectService.getDatabaseDataSource("F95820A",ObjectType.TABLE);
			
			//Get Connection
			JDBPhysicalAccess physicalAccesstextSearch = connectionManager.
													getConnection(condensedAccessHandle,
															dataSourceF95820A,session.getDatabaseSignon(dataSourceF95820A));
			JDBTable table = new JDBTable("F95820A");
		    JDBSelectParameters param = new JDBSelectParameters(table);
		    
		    //construct where condition as
		    //select TPTXTBSVW,TPTXTDAT,TPTXTMAX from F95820A where TPTXTPRTYP=1
		    param.setFields(new JDBField[]{new JDBField("TPTXTBSVW"),new JDBField("TPTXTDAT"),new JDBField("TPTXTMAX")});
			param.setSelection(new JDBFieldComparison("TPTXTPRTYP", JDBComparisonOp.EQ, new SQLObject(new Integer("1"),Types.INTEGER)));
			
		    JDBResultSet  result = physicalAccesstextSearch.select(param);
			// Each key joins view name and search type with no separator, for example "V1" + "A"
			// gives "V1A"; a later row with the same key overwrites an earlier one.
			while(result.hasMoreRows()){
				JDBFieldMap row =  result.fetchNext();
				String viewname = (String)row.getValue("TPTXTBSVW");
				String searchType = (String)row.getValue("TPTXTDAT");
				// TPTXTMAX is read as BigDecimal and truncated to int; a null value throws
				// NullPointerException.
				int max =  ((BigDecimal)row.getValue("TPTXTMAX")).intValue();
				MAX_RESULTS_MAP.put(viewname+searchType,new Integer(max));
			}
			result.close();
			
			//check for default max now.
			//select TPTXTMAX from F95820A where TPTXTPRTYP=0.
			param.setSelection(new JDBFieldComparison("TPTXTPRTYP", JDBComparisonOp.EQ, new SQLObject(new Integer("0"),Types.INTEGER)));
			
			// The same field list is reused; if several global rows exist, the last one read sets
			// "DEFAULT".
			result = physicalAccesstextSearch.select(param);
			while(result.hasMoreRows()){
				JDBFieldMap row =  result.fetchNext();
				int max =  ((BigDecimal)row.getValue("TPTXTMAX")).intValue();
				MAX_RESULTS_MAP.put("DEFAULT",new Integer(max));
			}
			result.close();
			
			
		    physicalAccesstextSearch.close();
		    
		}catch(DataSourceNotFoundException e){
			throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, e, e.getMessage());
		}
	}
	
	//Returns true if SES is the configured text search engine
	public static boolean isSES() {
		// Reports the factory's static setting, which stays 'V' until the first newPhysicalAccess
		// call has loaded the properties.
		return (verityOrSES == TEXT_SEARCH_SES) ? true :false; 
	}
}
