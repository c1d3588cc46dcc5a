/*
 * Defines a fixed set of database kinds as shared constant instances, each pairing a display name
 * with a one-character code and flags for its database family. The private constructor registers
 * every constant in a static map keyed by its code. getInstance uses that map to turn a stored
 * code back into a constant, and readResolve uses it to swap deserialized copies for the
 * registered instance. Since no other instances can be made, callers can compare types with ==.
 */
package com.brivoza.services.objectlookup;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DatabaseType implements Serializable {
   /**
    * Code-to-instance registry; it must be declared above the constants so it is initialized
    * before their constructors call put, otherwise class loading would fail with a
    * NullPointerException.
    */
   private static Map values = new HashMap();
   private final boolean isAS400;
   private final boolean isOracle;
   private final boolean isSQLServer;
   private final boolean isUDB;
   private final String value;
   private final String asString;
   private final boolean isMSDE;
   private final boolean isE1Oracle;

   /**
    * Family flags group codes rather than identify one type: the four AS/400 variants all set
    * isAS400, and the SQL Server, MSDE and SSE entries all set isSQLServer.
    */
   public static final DatabaseType AS400 = new DatabaseType("AS/400", "D", true, false, false, false, false, false);
   public static final DatabaseType AS400_FOUR = new DatabaseType("AS/400(4)", "4", true, false, false, false, false, false);
   public static final DatabaseType AS400_RUMBA = new DatabaseType("AS/400(Rumba)", "R", true, false, false, false, false, false);
   public static final DatabaseType AS400_CLIENT_ACCESS = new DatabaseType("AS/400(Client Access)", "I", true, false, false, false, false, false);
   public static final DatabaseType ORACLE = new DatabaseType("Oracle", "O", false, true, false, false, false, false);
   public static final DatabaseType E1ORACLE = new DatabaseType("E1Oracle", "E", false, false, false, false, false, true);
   public static final DatabaseType OVERRIDE = new DatabaseType("Override", "", false, false, false, false, false, false);
   public static final DatabaseType SQLSERVER_ODBC = new DatabaseType("SQL Server/ODBC", "S", false, false, true, false, false, false);
   public static final DatabaseType SQLSERVER_OLEDB = new DatabaseType("SQL Server/OLEDB", "L", false, false, true, false, false, false);
   public static final DatabaseType MSDE_OLEDB = new DatabaseType("MSDE/OLEDB", "M", false, false, true, false, true, false);
   public static final DatabaseType MSDE_ODBC = new DatabaseType("MSDE/ODBC", "N", false, false, true, false, true, false);
   public static final DatabaseType SSE = new DatabaseType("SSE", "X", false, false, true, false, true, false);
   public static final DatabaseType UDB = new DatabaseType("UDB", "W", false, false, false, true, false, false);

   private DatabaseType(String name, String value, boolean isAS400, boolean isOracle, boolean isSQLServer, boolean isUDB, boolean isMSDE, boolean isE1Oracle) {
      this.asString = name;
      this.value = value;
      this.isAS400 = isAS400;
      this.isOracle = isOracle;
      this.isSQLServer = isSQLServer;
      this.isUDB = isUDB;
      this.isMSDE = isMSDE;
      this.isE1Oracle = isE1Oracle;
      // A later constant with the same code would replace the earlier one in the map; the codes
      // shown are all distinct.
      values.put(value, this);
   }

   public String getValue() {
      return this.value;
   }

   public boolean isAS400() {
      return this.isAS400;
   }

   public boolean isOracle() {
      return this.isOracle;
   }

   public boolean isSQLServer() {
      return this.isSQLServer;
   }

   public boolean isUDB() {
      return this.isUDB;
   }

   public boolean isMSDE() {
      return this.isMSDE;
   }

   public boolean isSSE() {
      // Requires both the MSDE flag and code "X", so SSE returns true while MSDE_OLEDB (code "M")
      // returns false despite sharing the flag.
      return this.isMSDE && this.value.equals("X") ? true : false;
   }

   public boolean isE1Oracle() {
      return this.isE1Oracle;
   }

   /**
    * An unknown code, including null, produces a MalformedDataSourceException naming the
    * databaseType field rather than a null return.
    */
   public static DatabaseType getInstance(String value) throws MalformedDataSourceException {
      DatabaseType type = (DatabaseType)values.get(value);
      if (type == null) {
         throw new MalformedDataSourceException("databaseType", value);
      } else {
         return type;
      }
   }

   /**
    * Deserialization would otherwise create a second object with the same code and break ==
    * comparisons; a code missing from the registry is rejected with InvalidClassException.
    */
   private Object readResolve() throws ObjectStreamException {
      Object o = values.get(this.value);
      if (o == null) {
         throw new InvalidClassException("DatabaseType");
      } else {
         return o;
      }
   }

   public String toString() {
      return this.asString;
   }
}
