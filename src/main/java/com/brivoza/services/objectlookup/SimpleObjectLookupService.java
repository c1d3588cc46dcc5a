/*
 * Answers every data-source lookup with fixed defaults supplied at construction, ignoring the
 * object or table name except when building the exception message. Each constructor checks its
 * arguments for null and fills only the fields it is given. Any source left null makes its lookup
 * method throw DataSourceNotFoundException, so the chosen constructor decides which lookups can
 * succeed. The business-logic source is wrapped in a one-element array created once and returned
 * by every call.
 */
package com.brivoza.services.objectlookup;

public class SimpleObjectLookupService implements ObjectLookupService {
   /**
    * Shared array handed out directly by both getBusinessLogicDataSources overloads, so a caller
    * that writes into it changes what later callers receive.
    */
   private BusinessLogicDataSource[] defaultBusinessLogicDataSources = null;
   private DatabaseDataSource defaultDatabaseDataSource = null;
   private BusinessLogicDataSource defaultInteropServiceDataSource = null;
   /**
    * Only set by the constructor that takes a QBE status; otherwise getQBEStatus returns null.
    */
   private String qbeStatus = null;

   public SimpleObjectLookupService(BusinessLogicDataSource defaultBusinessLogicDataSource, DatabaseDataSource defaultDatabaseDataSource) {
      if (defaultBusinessLogicDataSource == null) {
         throw new NullPointerException("defaultBusinessLogicDataSource");
      } else if (defaultDatabaseDataSource == null) {
         throw new NullPointerException("defaultDatabaseDataSource");
      } else {
         this.defaultBusinessLogicDataSources = new BusinessLogicDataSource[1];
         this.defaultBusinessLogicDataSources[0] = defaultBusinessLogicDataSource;
         this.defaultDatabaseDataSource = defaultDatabaseDataSource;
      }
   }

   /**
    * With only a business-logic source, defaultDatabaseDataSource stays null, so
    * getDatabaseDataSource throws and getDatabaseDataSources returns an empty array.
    */
   public SimpleObjectLookupService(BusinessLogicDataSource defaultBusinessLogicDataSource) {
      if (defaultBusinessLogicDataSource == null) {
         throw new NullPointerException("defaultBusinessLogicDataSource");
      } else {
         this.defaultBusinessLogicDataSources = new BusinessLogicDataSource[1];
         this.defaultBusinessLogicDataSources[0] = defaultBusinessLogicDataSource;
      }
   }

   public SimpleObjectLookupService(DatabaseDataSource defaultDatabaseDataSource) {
      if (defaultDatabaseDataSource == null) {
         throw new NullPointerException("defaultDatabaseDataSource");
      } else {
         this.defaultDatabaseDataSource = defaultDatabaseDataSource;
      }
   }

   /**
    * Unlike the other constructors, this one also rejects a null status, so getQBEStatus on an
    * instance built here never returns null.
    */
   public SimpleObjectLookupService(DatabaseDataSource defaultDatabaseDataSource, String defaultQBEStatus) {
      if (defaultDatabaseDataSource == null) {
         throw new NullPointerException("defaultDatabaseDataSource");
      } else if (defaultQBEStatus == null) {
         throw new NullPointerException("defaultQBEStatus");
      } else {
         this.defaultDatabaseDataSource = defaultDatabaseDataSource;
         this.qbeStatus = defaultQBEStatus;
      }
   }

   /**
    * objectName and objectType do not affect the result; they only label the exception when no
    * business-logic source was configured.
    */
   public BusinessLogicDataSource[] getBusinessLogicDataSources(String objectName, ObjectType objectType) throws DataSourceNotFoundException {
      if (this.defaultBusinessLogicDataSources == null) {
         throw new DataSourceNotFoundException(objectName, objectType);
      } else {
         return this.defaultBusinessLogicDataSources;
      }
   }

   public BusinessLogicDataSource[] getBusinessLogicDataSources(String objectName) throws DataSourceNotFoundException {
      if (this.defaultBusinessLogicDataSources == null) {
         throw new DataSourceNotFoundException(objectName);
      } else {
         return this.defaultBusinessLogicDataSources;
      }
   }

   public DatabaseDataSource getDatabaseDataSource(String tableName, ObjectType objectType) throws DataSourceNotFoundException {
      if (this.defaultDatabaseDataSource == null) {
         throw new DataSourceNotFoundException(tableName, objectType);
      } else {
         return this.defaultDatabaseDataSource;
      }
   }

   public DatabaseDataSource getDatabaseDataSource(String tableName) throws DataSourceNotFoundException {
      if (this.defaultDatabaseDataSource == null) {
         throw new DataSourceNotFoundException(tableName);
      } else {
         return this.defaultDatabaseDataSource;
      }
   }

   /**
    * Reports a miss as an INTEROP_SERVICE lookup for serviceName when no interop source is held.
    */
   public BusinessLogicDataSource getInteropServiceDataSource(String serviceName) throws DataSourceNotFoundException {
      if (this.defaultInteropServiceDataSource == null) {
         throw new DataSourceNotFoundException(serviceName, ObjectType.INTEROP_SERVICE);
      } else {
         return this.defaultInteropServiceDataSource;
      }
   }

   public DatabaseDataSource[] getDatabaseDataSources() {
      // Builds a new array on each call: length 0 without a database source, length 1 holding it
      // otherwise.
      return this.defaultDatabaseDataSource == null ? new DatabaseDataSource[0] : new DatabaseDataSource[]{this.defaultDatabaseDataSource};
   }

   public void addOverrideDatabaseDataSource(String objectName, ObjectType objectType, String dataSource) throws DataSourceNotFoundException {
   }

   public void addOverrideDatabaseDataSource(String objectName, ObjectType objectType, DatabaseDataSource ds) {
   }

   public DatabaseDataSource removeOverrideDatabaseDataSource(String objectName, ObjectType objectType) {
      return null;
   }

   /**
    * dataSourceName is ignored; the same status is returned for every name.
    */
   public String getQBEStatus(String dataSourceName) throws ObjectLookupException {
      return this.qbeStatus;
   }
}
