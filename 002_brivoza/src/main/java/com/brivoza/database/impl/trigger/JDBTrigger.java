/*
 * Runs a table trigger as a kernel call through one CallObject built in the constructor from the
 * context's user env and remote transaction context. Each call() wraps the caller's field map in a
 * JDBTriggerFieldMap and resets the per-call settings on the shared CallObject. It then executes
 * the call and turns a CallObjectException or a nonzero error code into a JDBException. When the
 * currency flag is set, it scrubs currency values before returning the wrapped map. The static
 * block installs the OCM manager once per class load; a failure there is kept and rethrown from
 * every constructor.
 */
package com.brivoza.database.impl.trigger;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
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

class JDBTrigger
{
   /**
    * Shared by all instances; every debug message in this class is logged with code 23.
    */
   private static E1Logger                           sE1Logger = JdeLog.getE1Logger(JDBTrigger.class);

   // If any exception is encountered up in the static block, it will be
   // recorded in this variable.
   // This will cause every trigger construction to fail.
   private static Exception    sStaticBlockException;
   
   static {
       // Install the OCM manager.
       try {
           // Catching here keeps an exception from escaping the static initializer, which would
           // make the class fail to load. The failure is instead reported as a JDBException each
           // time a trigger is built.
           CallObject.installOCM(new OCMInterfaceImpl());
       }
       catch (Exception e) {
           recordStaticBlockException(e);
       }
   }
   
   private String         mTriggerLibrary;
   private String         mTriggerName;
   private String         mTableName;
   private DSTemplate2 mDataStructureTemplate;
   private JDBCompositeTableDDInfo                   mCompositeTableSpecs;
   private DatabaseDataSource mDataSource;
   /**
    * Passed to the field map on every call. It also decides whether call() scrubs currency values
    * after a successful execute, and adds " +currency" to toString().
    */
   private boolean        mCurrency;
   private CallObject     mCallObject;

   /**
    * Cache for toString(); the fields it reads are only set in the constructor, so the cached text
    * stays valid.
    */
   private String         mAsString = null;

   JDBTrigger(final String              triggerLibrary,
              final String              triggerName,
              final DSTemplate2    dataStructureTemplate,
              final String              tableName,
              final JDBTriggerContext   context,
              final JDBCompositeTableDDInfo                   compositeTableSpecs,
              final DatabaseDataSource dataSource,
              final boolean             currency)
      throws JDBException
   {
      // Checked before any field is set, so no CallObject is built once OCM installation has
      // failed.
      checkStaticBlockException();

      // IMPT - DO NOT PASS IN NULL FOR JDBTriggerContext SINCE IT IS USED FOR USERENV
      //        AND ALSO USED FOR GETTING THE RTC.
      this.mTriggerLibrary = triggerLibrary;
      this.mTriggerName = triggerName;
      this.mTableName = tableName;
      this.mDataStructureTemplate = dataStructureTemplate;
      this.mCompositeTableSpecs = compositeTableSpecs;
      this.mDataSource = dataSource;
      this.mCurrency = currency;
      
      // The same RTC is passed in two argument positions of the CallObject constructor.
      RemoteTranContext thisJobRTC = context.getRemoteTranContext();
      
      mCallObject = new CallObject(context.getUserEnv(), 
                                   thisJobRTC, 
                                   triggerName, 
                                   triggerLibrary, 
                                   tableName, 
                                   null, 
                                   thisJobRTC);

      // Set once here and kept for every execute on this instance.
      mCallObject.setBSFNtype("2");
   }
   
   
   /**
    * Record the first exception encountered in the static block.
    * It will be thrown on every trigger construction.
    * @param ex the exception to record
    */   	
   private static void recordStaticBlockException(Exception ex) {
       // Only the first recorded exception is kept; later ones are dropped.
       if (sStaticBlockException == null) {
           sStaticBlockException = ex;
       }
   }
   
   
   /**
    * Throws if the static block of class initialization failed.
    */
   static void  checkStaticBlockException() throws JDBException {
       if (sStaticBlockException != null) {
           throw new JDBException(JDBErrorCode.INSTALL_OCMMANAGER_ERROR, sStaticBlockException);
       }
   }
   
   /**
    * The same CallObject serves every call on this instance, so the data structure, code page, run
    * scope, perf monitor and spec map are set again each time. The value returned is the wrapper
    * map attached to the call object, read after execute and after any currency scrub.
    */
   JDBFieldMap call(final JDBFieldMap           dataStructure,
                    final boolean               mustUnlock,
                    final SpecMap     specs,
                    final JDBFieldMetaData      metaData, 
                    final JDBField[] allowedKeys)
      throws JDBException
   {
      JDBTriggerFieldMap       jdbDataStructure;
      jdbDataStructure = new JDBTriggerFieldMap(mDataStructureTemplate,
                                                dataStructure,
                                                mCompositeTableSpecs,
                                                mCurrency,
                                                metaData,
                                                allowedKeys);

      // Always use forward slash ("/") for date tokenization with "MDE" date format.
      jdbDataStructure.setDatePreference("/",
            "MDE");
      // Use an empty code page
      mCallObject.setCodePage("");
      mCallObject.setAppDS(jdbDataStructure);
      // Use the Thread Local Property
      JDBThreadLocalProperty tlPropInstance = JDBThreadLocalProperty.getInstance();

      // A missing thread-local run scope id falls back to 0.
      Integer runScopeId = (Integer)(tlPropInstance.getProperty(JDBPropertyName.RUN_SCOPE_ID));

      if ( runScopeId == null) {
         mCallObject.setRunScopeID((int)0);
      }
      else {
         mCallObject.setRunScopeID(runScopeId);
      }
      // Whatever the thread-local holds for the perf monitor is set as is, null included.
      IPSPerf psPerf = (IPSPerf)tlPropInstance.getProperty(JDBPropertyName.IPS_PERF_MON);
      mCallObject.setPSPerf(psPerf);

      mCallObject.setSpecMap(specs);

      if (sE1Logger.isDebug())
         sE1Logger.debug(23,
                         new StringBuffer().append("Calling trigger: ")
                                           .append(this)
                                           .toString(),
                         null,
                         null,
                         null);

      final CallObjectErrorList callObjectErrorList;
      try
      {
         callObjectErrorList = mCallObject.execute();
      }
      catch (CallObjectException mEx)
      {
         // The trigger name and the kernel exception's message go into the JDBException, with the
         // original exception as its cause.
         throw new JDBException(JDBErrorCode.BSFN_CALLOBJECT_ERROR,
                                mEx,
                                mTriggerName,
                                mEx.getMessage());
      }

      final int theBSFNErrorCode = callObjectErrorList.getBSFNErrorCode();

      // The code is logged before it is checked, so failing calls also show their code in the
      // debug log.
      if (sE1Logger.isDebug())
      {
         final StringBuffer theStringBuffer = new StringBuffer(150);
         theStringBuffer.append("Called trigger: ");
         theStringBuffer.append(this);
         theStringBuffer.append(", bsfn error code = ");
         theStringBuffer.append(theBSFNErrorCode);
         sE1Logger.debug(23,
                         theStringBuffer.toString(),
                         null,
                         null,
                         null);
      }

      // Any nonzero code fails the call. For example, code 2 raises BSFN_CALLOBJECT_ERROR carrying
      // the trigger name and 2, and no currency scrub takes place.
      if (theBSFNErrorCode != 0)
         throw new JDBException(JDBErrorCode.BSFN_CALLOBJECT_ERROR,
                                mTriggerName,
                                new Integer(theBSFNErrorCode));

      if (mCurrency)
      {
         if ( sE1Logger.isDebug() )
            sE1Logger.debug(23,
                    new StringBuffer().append("Scrubbing currency data for trigger: ")
                                      .append(this)
                                      .toString(),
                    null,
                    null,
                    null);

         // Takes the data source's decimal-shift setting and the caller's mustUnlock flag, and
         // runs only after a successful execute.
         jdbDataStructure.scrubCurrencyValues(mDataSource.isDecimalShift(), mustUnlock);
      }

      return jdbDataStructure;
   }

   public String toString()
   {
      // Built on first use. For example, library "lib", trigger "trg" and table "tbl" with
      // currency give "lib/trg (tbl) +currency".
      if ( mAsString == null )
      {
         final StringBuffer asString = new StringBuffer(100);
         asString.append(mTriggerLibrary);
         asString.append('/');
         asString.append(mTriggerName);
         asString.append(" (");
         asString.append(mTableName);
         asString.append(')');
         if (mCurrency)
            asString.append(" +currency");
         mAsString = asString.toString();
      }
      return mAsString;
   }
}
