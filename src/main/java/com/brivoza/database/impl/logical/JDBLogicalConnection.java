/*
 * Runs table operations (count, delete, insert, update, select, index info, table existence)
 * against a physical access for the data source that the object lookup service maps each table to.
 * Each operation follows the same order: mark the logical transaction before the operation,
 * resolve the data source(s), get a physical access, run the operation, and on failure mark the
 * operation failed where the method catches it. While the shared logical transaction is active,
 * physical accesses are registered as participants keyed by data source, reused, and left open.
 * Outside a transaction, each call makes a new access and closes it when it finishes. A query over
 * several tables is refused unless all tables resolve to compatible data sources.
 */
package com.brivoza.database.impl.logical;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.Chain;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBIndexMap;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.database.impl.condensed.JDBCondensedAccess;
import com.brivoza.database.impl.condensed.JDBCondensedAccessBase;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessFactory;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.config.JDBConnectionProperty;
import com.brivoza.database.impl.config.JDBPropertyChangeEvent;
import com.brivoza.database.impl.config.JDBPropertyChangeListener;
import com.brivoza.database.impl.resultset.JDBTimedResultSet;
import com.brivoza.database.impl.transaction.JDBLogicalTransaction;
import com.brivoza.services.objectlookup.DataSourceNotFoundException;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.services.objectlookup.ObjectType;
import com.brivoza.system.security.SecurityToken;

public class JDBLogicalConnection
extends JDBCondensedAccessBase
implements JDBCondensedAccess
{
   private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBLogicalConnection.class);

   /**
    * Property objects are held rather than their values, so each use reads the current setting;
    * for example, getBoolean is called on every loop pass in resolveDataSource.
    */
   private JDBConnectionProperty mForceSingleDataSource;   
   private JDBLogicalTransaction mLogicalTransaction;
   private ObjectLookupService mObjectLookupService;
   private JDBOpenResultSets mOpenResultSets;
   private JDBPhysicalAccessFactory mPhysicalConnectionFactory;
   private JDBConnectionProperty mResultSetTimeout;
   private JDBConnectionProperty mUpdatableResultSetTimeout;
   private String mUser;
   private JDBConnectionProperty mAutoCommit;
   private JDBPropertyChangeListener mAutoCommitListener;
   
   public JDBLogicalConnection
   (JDBCondensedAccessHandle handle, String user,
   ObjectLookupService objectLookupService,
   JDBPhysicalAccessFactory physicalConnectionFactory)
   throws JDBException
   {
      // The handle passed to super is later given to the physical access factory through
      // getHandle().
      super(handle);

      mOpenResultSets = new JDBOpenResultSets();
      mUser = user;
      mObjectLookupService = objectLookupService;
      mPhysicalConnectionFactory = physicalConnectionFactory;
      mForceSingleDataSource = handle.getConnectionProperty
      (JDBPropertyName.FORCE_SINGLE_DATA_SOURCE);
      mResultSetTimeout = handle.getConnectionProperty
      (JDBPropertyName.RESULT_SET_TIMEOUT);
      mUpdatableResultSetTimeout = handle.getConnectionProperty
      (JDBPropertyName.UPDATABLE_RESULT_SET_TIMEOUT);
      
      JDBConnectionProperty transactionTimeout = handle.getConnectionProperty
      (JDBPropertyName.TRANSACTION_TIMEOUT);
      
      // The transaction takes its timeout from the connection's TRANSACTION_TIMEOUT property.
      mLogicalTransaction = new JDBLogicalTransaction(transactionTimeout);
      // Pushes later changes of the AUTO_COMMIT property into the logical transaction.
      mAutoCommitListener = new JDBPropertyChangeListener()
      {
         public void propertyChanged(JDBPropertyChangeEvent event) 
         throws JDBException
         {
            mLogicalTransaction.setAutoCommit(event.getBoolean());
         }
      };
      mAutoCommit = handle.getConnectionProperty(JDBPropertyName.AUTO_COMMIT);
      // Registered here and removed in close(), so the property stops calling into this
      // transaction once the connection is closed.
      mAutoCommit.addPropertyChangeListener(mAutoCommitListener);
   }
   
   public void close()
   throws JDBException
   {
      // Closes every result set that select registered through JDBLogicalResultSet.
      mOpenResultSets.closeAll();
      mAutoCommit.removePropertyChangeListener(mAutoCommitListener);
      mLogicalTransaction.markClosed();
   }
   
   public long count(JDBSelectParameters parameters)
   throws JDBException
   {
      // Marked before any lookup or physical access, so it happens even when resolving fails.
      mLogicalTransaction.markBeforeOperation();
      
      long count = 0;
      
      // Resolved before the try. A lookup or cross-data-source failure therefore skips
      // markFailedOperation and the close in finally; no physical access exists yet at that point.
      JDBPhysicalAccess physical = resolvePhysicalConnection
      (resolveDataSource(parameters.getDatabaseObjects()),
      parameters.getPrimaryDatabaseObject());
      
      try
      {
         count = physical.count(parameters);
      }
      catch (JDBException e)
      {
         // Records the failure on the transaction, then rethrows the original exception unchanged.
         mLogicalTransaction.markFailedOperation();
         
         throw e;
      }
      finally
      {
         // Inside a transaction the access is a registered participant and stays open for reuse.
         // Outside one it is closed after every call, whether the operation succeeded or failed.
         if (!mLogicalTransaction.transactionIsActive()) physical.close();
      }
      
      return count;
   }
   
   public long delete(JDBDeleteParameters parameters)
   throws JDBException
   {
      mLogicalTransaction.markBeforeOperation();
      
      long count = 0;
      
      JDBPhysicalAccess physical = resolvePhysicalConnection
      (resolveDataSource(parameters.getDatabaseObject()),
      parameters.getDatabaseObject());
      
      try
      {
         count = physical.delete(parameters);
      }
      catch (JDBException e)
      {
         mLogicalTransaction.markFailedOperation();
         
         throw e;
      }
      finally
      {
         if (!mLogicalTransaction.transactionIsActive()) physical.close();
      }
      
      return count;
   }
   
   public JDBTransaction getTransaction()
   {
      return mLogicalTransaction;
   }
   
   public long insert(JDBInsertParameters parameters)
   throws JDBException
   {
      mLogicalTransaction.markBeforeOperation();
      
      long count = 0;
      
      JDBPhysicalAccess physical = resolvePhysicalConnection
      (resolveDataSource(parameters.getDatabaseObject()),
      parameters.getDatabaseObject());
      
      try
      {
         count = physical.insert(parameters);
      }
      catch (JDBException e)
      {
         mLogicalTransaction.markFailedOperation();
         
         throw e;
      }
      finally
      {
         if (!mLogicalTransaction.transactionIsActive()) physical.close();
      }
      
      return count;
   }
   
   private JDBPhysicalAccess resolvePhysicalConnection
   (DatabaseDataSource dataSource, JDBDatabaseObject databaseObject)
   throws JDBException
   {
      JDBPhysicalAccess physical = null;
      
      // Read once, so the lookup, the log choice and the registration all agree on the same
      // transaction state.
      boolean transactionIsActive = mLogicalTransaction.transactionIsActive();
      
      if (transactionIsActive)
      {
         // Reuses the participant already open for this data source, so all operations in one
         // transaction on one data source share a single physical access.
         physical = mLogicalTransaction.getParticipant(dataSource);
         
         if (physical != null) return physical;
      }
      
      physical = mPhysicalConnectionFactory.newPhysicalAccess
      (getHandle(), dataSource, databaseObject, mUser);
      
      if (transactionIsActive)
      {
         // Only accesses inside a transaction get the transaction's log. Others get null set
         // explicitly.
         physical.setOperationLog(mLogicalTransaction.getTransactionLog());
      }
      else
      {
         physical.setOperationLog(null);
      }
      
      if (transactionIsActive)
      {
         // Registered so that later calls in the same transaction find it at the participant
         // lookup above.
         mLogicalTransaction.addParticipant(dataSource, physical);
      }
      
      return physical;
   }
   
   private JDBPhysicalAccess resolvePhysicalConnection
   (DatabaseDataSource[] dataSource, JDBDatabaseObject databaseObject)
   throws JDBException
   {
      JDBPhysicalAccess physical = null;
      
      boolean transactionIsActive = mLogicalTransaction.transactionIsActive();
      
      if (transactionIsActive)
      {
         // Participants are keyed by the first data source only; resolveDataSource has already
         // checked that the rest are compatible with it.
         physical = mLogicalTransaction.getParticipant(dataSource[0]);
         
         if (physical != null) return physical;
      }
      
      physical = mPhysicalConnectionFactory.newPhysicalAccess
      (getHandle(), dataSource, databaseObject, mUser);
      
      if (transactionIsActive)
      {
         physical.setOperationLog(mLogicalTransaction.getTransactionLog());
      }
      else
      {
         physical.setOperationLog(null);
      }
      
      if (transactionIsActive)
      {
         mLogicalTransaction.addParticipant(dataSource[0], physical);
      }
      
      return physical;
   }
   
   private DatabaseDataSource resolveDataSource(JDBDatabaseObject object)
   throws JDBException
   {
      String name = object.getName();
      
      DatabaseDataSource dataSource = null;
      
      try
      {
         // Maps the object name, looked up as a TABLE, to its data source.
         dataSource = mObjectLookupService.getDatabaseDataSource
         (name, ObjectType.TABLE);

         if (sE1Logger.isDebug())
         {
            StringBuffer buf = new StringBuffer(100);
            buf.append("Resolved database object ");
            buf.append(name);
            buf.append(" to data source ");
            buf.append(dataSource);
            buf.append(".");
            
            sE1Logger.debug(LogUtils.SYS_JDBJ, buf.toString(), null, null, null);
         }
      }
      catch (DataSourceNotFoundException e)
      {
         // Wraps the lookup failure as DATA_SOURCE_NOT_FOUND, keeping the cause and its message.
         throw new JDBException(JDBErrorCode.DATA_SOURCE_NOT_FOUND, e, e.getMessage());
      }
      
      return dataSource;
   }
   /**
    * Resolves one data source per object, in the same order, then requires all of them to be
    * compatible with the first one.
    */
   private DatabaseDataSource[] resolveDataSource(JDBDatabaseObject[] objects)
   throws JDBException
   {
      DatabaseDataSource[] dataSource = null;
      
      if (objects.length > 0)
      {
         dataSource = new DatabaseDataSource[objects.length];
         
         dataSource[0] = resolveDataSource(objects[0]);
      }
      
      for (int i=1; i < objects.length; ++i)
      {
         // When forced, objects after the first are not looked up at all. They reuse the first
         // data source, so the check below sees equal names for them.
         if (mForceSingleDataSource.getBoolean())
         {
            dataSource[i] = dataSource[0];
            if (sE1Logger.isDebug())
            {
               StringBuffer buf = new StringBuffer(100);
               buf.append("Forcing database object ");
               buf.append(objects[i]);
               buf.append(" to single data source ");
               buf.append(dataSource[0]);
               buf.append(".");
               
               sE1Logger.debug(LogUtils.SYS_JDBJ, buf.toString(), null, null, null);
            }
         }
         else
         {
            dataSource[i] = resolveDataSource(objects[i]);
         }
      }

      // verify that the data sources match
      
      boolean matches = true;
      
      // Stops at the first mismatch.
      for (int i=1; matches && i < dataSource.length; ++i)
      {
         // Data sources with the same name (ignoring case) count as matching without further
         // checks.
         if (!dataSource[0].getName().equalsIgnoreCase(dataSource[i].getName()))
         {
            // Different names match only when the database types are identical, and then a
            // type-specific field and the Unicode flag must also agree. Types not tested below
            // keep matches true at this step.
            if (dataSource[0].getDatabaseType() ==
						dataSource[i].getDatabaseType())
            {
					// For the isAS400 type, the servers must be equal, ignoring case.
					if (dataSource[0].getDatabaseType().isAS400())
					{
						matches = dataSource[0].getServer().equalsIgnoreCase
						(dataSource[i].getServer());
					} else if (dataSource[0].getDatabaseType().isSQLServer()) {
						//compare physical databases when both are set, otherwise databases
						if (dataSource[0].getPhysicalDatabase().trim().length() > 0 &&
								dataSource[i].getPhysicalDatabase().trim().length() > 0)
						{
							// Physical databases are compared only when both are non-blank. For
							// example, physical "DB1" against "" falls back to comparing
							// getDatabase().
							matches = dataSource[0].getPhysicalDatabase().equalsIgnoreCase
							(dataSource[i].getPhysicalDatabase());
						} else {
							matches = dataSource[0].getDatabase().equalsIgnoreCase
							(dataSource[i].getDatabase());
						}
					} else if (dataSource[0].getDatabaseType().isUDB()) {
						// For the UDB, Oracle and E1Oracle types, the database names must be
						// equal, ignoring case. For example, "ORCL" and "orcl" match.
						matches = dataSource[0].getDatabase().equalsIgnoreCase
                  (dataSource[i].getDatabase());
					} else if (dataSource[0].getDatabaseType().isOracle() 
							|| dataSource[0].getDatabaseType().isE1Oracle()) {
						matches = dataSource[0].getDatabase().equalsIgnoreCase
                  (dataSource[i].getDatabase());
					} else if (dataSource[0].getDatabaseType().isMSDE() 
							|| dataSource[0].getDatabaseType().isSSE()) {
						// The MSDE and SSE types follow the same physical-database rule as SQL
						// Server.
						if (dataSource[0].getPhysicalDatabase().trim().length() > 0 &&
								dataSource[i].getPhysicalDatabase().trim().length() > 0)
						{
							matches = dataSource[0].getPhysicalDatabase().equalsIgnoreCase
							(dataSource[i].getPhysicalDatabase());
						} else {
							matches = dataSource[0].getDatabase().equalsIgnoreCase
							(dataSource[i].getDatabase());
						}
					}
               // Even when the other fields agree, a difference in isUnicode makes the sources
               // incompatible.
               if (dataSource[0].isUnicode() != dataSource[i].isUnicode())
                 matches = false;
            }
            else
            {
               matches = false;
            }
         }
      }
      if(!matches)
      {
         // Rejects any query whose tables span incompatible data sources.
         throw new JDBException(JDBErrorCode.CROSS_DATA_SOURCE_OPERATION_NOT_SUPPORTED);
      }
      return dataSource;
   }
   
   public JDBResultSet select(JDBSelectParameters parameters)
   throws JDBException
   {
      mLogicalTransaction.markBeforeOperation();
      
      // Resolved outside the try, so a lookup failure is thrown before any physical access exists.
      DatabaseDataSource[] dataSource = resolveDataSource
      (parameters.getDatabaseObjects());

      JDBPhysicalAccess physical = null;

      JDBResultSet resultSet = null;
      
      try
      {
         physical = resolvePhysicalConnection
         (dataSource, parameters.getPrimaryDatabaseObject());
         
         resultSet = physical.select(parameters);

         // A timeout wrapper is applied only when the first data source is not local.
         if (!dataSource[0].isLocal())
         {
            int timeoutInSeconds = -1;

            // An updatable result set uses its own timeout, but falls back to the general timeout
            // when that one is negative. For example, updatable -1 with general 300 gives 300
            // seconds.
            if (resultSet.isUpdatable())
            {
               timeoutInSeconds = mUpdatableResultSetTimeout.getInt();
               if (timeoutInSeconds < 0)
               {
                  timeoutInSeconds = mResultSetTimeout.getInt();
               }
            }
            else
            {
               timeoutInSeconds = mResultSetTimeout.getInt();
            }

            // A negative value means no timer. A value of 0 still wraps the result set.
            if (timeoutInSeconds >= 0)
            {
               resultSet = new JDBTimedResultSet(resultSet, timeoutInSeconds);
            }
         }
      
         // The physical access is handed to the result set together with the open-result-set
         // registry and the transaction, instead of being closed here.
         return new JDBLogicalResultSet
         (resultSet, physical, mOpenResultSets, mLogicalTransaction);
      }
      catch (JDBException e)
      {
         // Inside an active transaction the access is a participant and stays open.
         // Unlike the other operations, a failure here does not mark the transaction failed.
         if (physical != null && !mLogicalTransaction.transactionIsActive()) physical.close();
         
         throw e;
      }
   }
   
   /**
    * Adds this connection to the given chain.
    */
   public void trace(Chain chain)
   {
      chain.add(this);
   }
   
   public long update(JDBUpdateParameters parameters)
   throws JDBException
   {
      mLogicalTransaction.markBeforeOperation();
      
      long count = 0;
      
      // Follows the same pattern as insert and delete: resolve before the try, mark failure on
      // error, and close only outside a transaction.
      JDBPhysicalAccess physical = resolvePhysicalConnection
      (resolveDataSource(parameters.getDatabaseObject()),
      parameters.getDatabaseObject());
      
      try
      {
         count = physical.update(parameters);
      }
      catch (JDBException e)
      {
         mLogicalTransaction.markFailedOperation();
         
         throw e;
      }
      finally
      {
         if (!mLogicalTransaction.transactionIsActive()) physical.close();
      }
      
      return count;
   }
   
   public JDBIndexMap getIndexInfo(JDBDatabaseObject anObject) 
   throws JDBException
   {
      // Delegates with force set to false.
      return getIndexInfo(anObject, false);
   }
   
   public JDBIndexMap getIndexInfo
   (JDBDatabaseObject anObject, boolean anForce)
   throws JDBException
   {
      mLogicalTransaction.markBeforeOperation();
      JDBPhysicalAccess physical = resolvePhysicalConnection
           (resolveDataSource(anObject), anObject);

      try
      {
         // There is no catch, so a failure here propagates without calling markFailedOperation.
         // The finally block still closes the access outside a transaction.
         return physical.getIndexInfo(anObject, anForce);       
      }
      finally
      {
         if (!mLogicalTransaction.transactionIsActive()) physical.close();
      }
   }
   
   public SecurityToken getToken() throws JDBException
   {
      // Throws NO_TOKEN_AVAILABLE on every call; this connection never supplies a token.
      throw new JDBException(JDBErrorCode.NO_TOKEN_AVAILABLE);
   }
   
   public boolean doesTableExist(JDBDatabaseObject anObject) 
   throws JDBException
   {
      mLogicalTransaction.markBeforeOperation();
      JDBPhysicalAccess physical = resolvePhysicalConnection
           (resolveDataSource(anObject), anObject);

      try
      {
         // Handled like getIndexInfo: a failure is not marked on the transaction, and the access
         // is closed only when no transaction is active.
         return physical.doesTableExist(anObject);     
      }
      finally
      {
         if (!mLogicalTransaction.transactionIsActive()) physical.close();
      }
   }
}
