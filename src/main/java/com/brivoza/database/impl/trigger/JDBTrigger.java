package com.brivoza.database.impl.trigger;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.DSTemplate2;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBThreadLocalProperty;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.kernel.CallObject;
import com.brivoza.system.kernel.CallObjectErrorList;
import com.brivoza.system.kernel.CallObjectException;
import com.brivoza.system.kernel.OCMInterfaceImpl;
import com.brivoza.system.kernel.RemoteTranContext;
import com.peoplesoft.pt.e1.ppm.api.IPSPerf;

/**
 * Wraps one trigger business function for a table and reuses a single CallObject for every call,
 * so one instance is not safe to call from two threads at once.
 */
class JDBTrigger {
    
    //==========================================================================
    // Data Members.
    //==========================================================================
    
    //--------------------------------------------------------------------------
    // Trigger Information.
    //
    // ...in the order received by the constructor.
    //--------------------------------------------------------------------------
    private String                      mTriggerLibrary;           
    private String                      mTriggerName;
    private String                      mTableName;
    private DSTemplate2                 mDataStructureTemplate;
    private JDBCompositeTableDDInfo     mCompositeTableSpecs;         
    private DatabaseDataSource          mDataSource;
    private boolean                     mCurrency;
    
    //--------------------------------------------------------------------------
    // Reusable trigger objects...
    //--------------------------------------------------------------------------
    private CallObject          mCallObject;
    
    //--------------------------------------------------------------------------
    // Cache objects...
    //--------------------------------------------------------------------------
    private String              mAsString = null;
    
    //--------------------------------------------------------------------------
    // Logging objects...
    //--------------------------------------------------------------------------
    private static E1Logger sE1Logger =
        JdeLog.getE1Logger(
                JDBTrigger.sJDBTriggerClass == null ? (JDBTrigger.sJDBTriggerClass = loadClass("com.brivoza.database.impl.trigger.JDBTrigger")) : JDBTrigger.sJDBTriggerClass);
    
    /**
     * Filled lazily by the logger initializer above; the static logger field is initialized before
     * this declaration is reached.
     */
    static Class sJDBTriggerClass;
    
    // Static block exception.
    private static Exception sStaticBlockException;
    
    
    //==========================================================================
    // Static Block
    //==========================================================================
    static 
    {
        try
        {
            // Load the JDEOCM Manager...
            CallObject.installOCM( new OCMInterfaceImpl() );
        }
        catch ( Exception exception )
        {
            // Install failures are kept rather than thrown so the class still loads; every
            // constructor then rethrows them through checkStaticBlockException.
            recordStaticBlockException( exception );
        }
    }
    
    //==========================================================================
    // Static Methods.
    //==========================================================================
    //--------------------------------------------------------------------------
    /**
     * Sets the static block exception if not already set.  
     *
     */
    private static void recordStaticBlockException (Exception exception ) {
        // Only the first failure is kept; later ones are dropped.
        if ( sStaticBlockException == null )
            sStaticBlockException = exception;
    }

    //--------------------------------------------------------------------------
    /**
     * Throws a JDBException if the static block exception exists.
     *
     * @throws JDBException
     */
    static void checkStaticBlockException () throws JDBException 
    {
        if ( sStaticBlockException != null )
        {
            throw new JDBException(JDBErrorCode.INSTALL_OCMMANAGER_ERROR, sStaticBlockException );
        }
    }
    
    
    //==========================================================================
    // Constructors.
    //==========================================================================
    //--------------------------------------------------------------------------
    JDBTrigger( String                  triggerLibrary,
                String                  triggerName,
                DSTemplate2             dsTemplate,
                String                  tableName,
                JDBTriggerContext       triggerContext,
                JDBCompositeTableDDInfo compositeTableSpecs,
                DatabaseDataSource      dataSource,
                boolean                 currency                     ) throws JDBException
    {
        // Fails fast when the OCM install in the static block failed, before any CallObject is
        // built.
        checkStaticBlockException();
        
        mTriggerLibrary = triggerLibrary;
        mTriggerName = triggerName;
        mTableName = tableName;
        mDataStructureTemplate = dsTemplate;
        mCompositeTableSpecs = compositeTableSpecs;
        mDataSource = dataSource;
        mCurrency = currency;
        
        // Set up the CallObject...
        RemoteTranContext remoteTranContext = triggerContext.getRemoteTranContext();

        // The table name goes into the version slot of the CallObject, so the trigger receives the
        // table name where a business function would get a version.
        mCallObject = new CallObject
        (   triggerContext.getUserEnv(),    // JdeEnv 
            remoteTranContext,              // RemoteTranNative
            mTriggerName,                   // String bsfn/function name
            mTriggerLibrary,                // String object name / trigger library
            tableName,                      // String version / tableName is overloaded here!
            null,                           // String ccsid
            remoteTranContext               // RemoteTranContext
        );
        
        // Marks the call as a trigger-type business function call.
        mCallObject.setBSFNtype( "2" );
    }
    
    
    //==========================================================================
    // Trigger Call Method.
    //==========================================================================
    //--------------------------------------------------------------------------
    /**
     * Calls the CallObject instance, and 'passes the result fields back in a 
     * JDBFieldMap. 
     *
     * @param fieldMap The JDBFieldMap containing the result data to be passed to 
     * the Trigger.
     * @param nullIfNoMatch Whether to return null when the trigger reports no data found.
     *
     * @return JDBFieldMap The trigger field map holding the values passed out of 
     * the trigger, or null if nullIfNoMatch is set and the trigger found no data.
     *
     * @throws JDBException
     * 
     */
    JDBFieldMap call ( JDBFieldMap fieldMap, boolean nullIfNoMatch, SpecMap specMap, JDBFieldMetaData fieldMetaData, JDBField[] fields) throws JDBException
    {
        // Wrap the JDBFieldMap in a FieldContent.
        JDBTriggerFieldMap triggerFieldMap =
            new JDBTriggerFieldMap( 
                    mDataStructureTemplate, 
                    fieldMap, 
                    mCompositeTableSpecs, 
                    mCurrency ,
                    fieldMetaData,
                    fields);
        
        /*
         * BSFN's expect dates are Month/Day/Year.
         * Set the date format to m/d/y.
         */
        triggerFieldMap.setDatePreference( "/", "MDE" );       
    
        // Each call resets the code page to an empty string and replaces the data structure, so no
        // state from an earlier call carries over.
        mCallObject.setCodePage( "" );
        mCallObject.setAppDS( triggerFieldMap );
        
        /*
         * Find the "run scope id" and perf mon in the thread local property and set
         * it on the call object.
         */
        JDBThreadLocalProperty threadLocalProperty = JDBThreadLocalProperty.getInstance();
        // Missing run scope id falls back to 0; the perf monitor is passed through even when null.
        Integer runScopeId = (Integer) threadLocalProperty.getProperty( JDBPropertyName.RUN_SCOPE_ID );
        if ( runScopeId == null )
        {
            mCallObject.setRunScopeID( 0 );
        }
        else
        {
            mCallObject.setRunScopeID( runScopeId.intValue() );
        }
        IPSPerf   perfMon     = (IPSPerf) threadLocalProperty.getProperty( JDBPropertyName.IPS_PERF_MON );
        mCallObject.setPSPerf( perfMon );
        
        mCallObject.setSpecMap( specMap );
    
        // Call the CallObject.
        if( sE1Logger.isDebug() )
        {
            // Building the message calls toString, which caches the description after the first
            // use.
            String debugMessage = "Calling trigger: " + this;
            sE1Logger.debug( LogUtils.SYS_JDBJ, debugMessage,null, null, null );
        }
        
        CallObjectErrorList errorList = null;
        try
        {
            // Only CallObjectException is wrapped; any other exception from execute propagates
            // unchanged.
            errorList = mCallObject.execute();
        }
        catch( CallObjectException callObjectException )
        {
            throw new JDBException( JDBErrorCode.BSFN_CALLOBJECT_ERROR, callObjectException, mTriggerName, callObjectException.getMessage() );
        }
        
        // Get the Business Function return code from the CallObject.
        int bsfnErrorCode = 
            errorList.getBSFNErrorCode();
        
        if( sE1Logger.isDebug() )
        {
            StringBuffer debugMessage = new StringBuffer( 150 );
            debugMessage.append( "Called trigger: " );
            debugMessage.append( this );
            debugMessage.append( ", bsfn error code = " );
            debugMessage.append( bsfnErrorCode );
            
            sE1Logger.debug( LogUtils.SYS_JDBJ, debugMessage.toString() ,null, null, null );
        }
    
        // Check to see if the 'return code' is valid.  Valid return codes are '0' or '03', for no data found.
        if( bsfnErrorCode == 0 || bsfnErrorCode == 3 )
        {
            // We were succesful, so return the JDBFieldMap.
        }
        else
        {
            // Throw a JDBException.
            throw new JDBException( JDBErrorCode.BSFN_CALLOBJECT_ERROR, mTriggerName, new Integer(bsfnErrorCode) );
        }
        
        // Now that the trigger is finished scrub the currency data for the trigger fields.
        if ( mCurrency ) {
            
            if( sE1Logger.isDebug() )
            {
                String debugMessage = "Scrubbing currency data for trigger: " + this;
                sE1Logger.debug( LogUtils.SYS_JDBJ, debugMessage ,null, null, null );
            }
        
                        
            // Scrubbing runs for return code 3 too, before the null return below, so a no-data
            // result is still scrubbed.
            triggerFieldMap.scrubCurrencyValues( mDataSource.isDecimalShift(), nullIfNoMatch  );
        }
        
    
        // If nullIfNoMatch is true and no data was found, return null.
        if ( nullIfNoMatch && bsfnErrorCode == 3 ) return null;
        
        // Return code 0, or 3 when nullIfNoMatch is false, returns the wrapped map holding the
        // trigger's output values.
        return triggerFieldMap;
        
    }
    
    
    //==========================================================================
    // "toString()" overide - Returns a readable description of the JDBTrigger.
    //==========================================================================
    public String toString()
    {
        // Cached on first use; the fields it reads are set only in the constructor, so the cache
        // never goes stale.
        if ( mAsString == null ){
            
            StringBuffer asString = new StringBuffer( 100 );
            asString.append( mTriggerLibrary );
            asString.append( "/" );
            asString.append( mTriggerName );
            asString.append( " (" );
            asString.append( mTableName );
            asString.append( ")" );
            if ( mCurrency )
                asString.append(" +currency");
            
            mAsString = asString.toString();
        }
        
        return mAsString ;
    }
    
    
    
    // Resolves a class by name, used for the logger lookup.
    static Class loadClass( final String className ) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an error so it can be thrown from a static
            // initializer, with the cause attached.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    
    
}
