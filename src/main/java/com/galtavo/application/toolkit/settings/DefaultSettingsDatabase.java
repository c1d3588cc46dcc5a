package com.galtavo.application.toolkit.settings;

import com.galtavo.application.toolkit.embeddeddb.EmbeddedDbHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Stores default settings as key/value pairs, either in an embedded Derby database or in a JSON file.
 */
public class DefaultSettingsDatabase {
   public static final String PROTOCOL = "jdbc:derby:";
   public static final String DATABASE_NAME = "settings";
   public String filePath;

   private static final Logger LOGGER = Logger.getLogger(DefaultSettingsDatabase.class.getName());

   static {
      // The driver is loaded once per class load, before any connection is opened in database
      // mode.
      EmbeddedDbHelper.loadDerbyDriver();
   }

   /**
    * Keep the defaults in the embedded database.
    */
   public DefaultSettingsDatabase() {
      // A null filePath selects database mode for every read and write.
      filePath = null;
   }

   /**
    * Keep the defaults in a settings file in the parent folder. If the file already exists, it is used,
    * otherwise it is created empty.
    */
   public DefaultSettingsDatabase(String parentFolder) throws IOException {
      // build filename from parent folder...
      filePath = parentFolder + File.separator + "default.settings";
      // An empty file is created so the first read succeeds; Gson returns null for empty input,
      // and the later null check turns that into an empty map.
      if (!Files.exists(Paths.get(filePath))) {
         Files.createFile(Paths.get(filePath));
      }
   }

   /**
    * Return the defaults currently in use. Read from the embedded database or from the settings file depending on the
    * value set in the filePath. If the database table does not exist, it will be created and the returned map will be
    * empty.
    */
   public Map<String, String> getDefaults() throws Exception {
      Map<String, String> defaults = null;

      if (filePath == null) {
         LOGGER.fine("getDefaults: database mode, db=[" + DATABASE_NAME + "]");
         ResultSet rs = null;
         Statement s = null;
         Connection conn = null;
         try {
            // create=true lets the first call create the database if it does not exist yet.
            conn = DriverManager.getConnection(PROTOCOL + DATABASE_NAME + ";create=true");
            s = conn.createStatement();
            try {
               defaults = new TreeMap<>();
               // Any failure of this query, such as a missing table, is taken to mean the table
               // must be created, and an empty map is returned.
               rs = s.executeQuery("SELECT * FROM defaults");
               while (rs.next()) {
                  boolean validTable = true;
                  try {
                     // If a row cannot be read as two string columns, the table is dropped and
                     // rebuilt with the expected layout.
                     defaults.put(rs.getString(1), rs.getString(2));
                  } catch (SQLException ex) {
                     validTable = false;
                  }
                  // The drop and recreate happen inside the loop, on the same statement that
                  // produced the open result set.
                  if (!validTable) {
                     dropTable(s);
                     createTable(conn);
                  }
               }
            } catch (SQLException se) {
               // This creates the table on first use, so the next read finds it.
               createTable(conn);
            }
         } finally {
            close(rs);
            close(s);
            close(conn);
         }

      } else {
         LOGGER.fine("getDefaults: file mode, path=[" + filePath + "]");
         Gson gson = new GsonBuilder().create();
         // Define the type for deserialization
         Type type = new TypeToken<Map<String, String>>() {
         }.getType();

         // Read the JSON file and deserialize it into a Map
         try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            defaults = gson.fromJson(reader, type);
         }
      }

      // if not populated, set to empty map
      if (defaults == null) {
         defaults = new TreeMap<>();
      }

      LOGGER.fine("getDefaults: returned " + defaults.size() + " setting(s)");
      return defaults;
   }

   /**
    * Save the supplied map to the source. In database mode, existing keys are updated and new keys inserted; old
    * items that are no longer declared in the map are left untouched. In file mode, the file is overwritten.
    */
   public void saveDefaults(Map<String, String> defaults) throws Exception {

      if (filePath == null) {
         LOGGER.fine("saveDefaults: database mode, saving " + defaults.size() + " setting(s)");
         Connection conn = null;
         PreparedStatement psSelect = null;
         PreparedStatement psUpdate = null;
         PreparedStatement psInsert = null;
         ResultSet rs = null;

         try {
            conn = DriverManager.getConnection(PROTOCOL + DATABASE_NAME + ";create=true");

            // An update-or-insert is done per key with a select first, because the table has no
            // unique key to enforce this.
            psSelect = conn.prepareStatement("select * from defaults where settingKey = ?");
            psUpdate = conn.prepareStatement("update defaults set settingValue = ? where settingKey = ?");
            psInsert = conn.prepareStatement("insert into defaults (settingKey, settingValue) values (?,?)");

            for (String key : defaults.keySet()) {
               String value = defaults.get(key);

               // see if we are adding or updating...
               psSelect.clearParameters();
               psSelect.setString(1, key);
               // Each new result set replaces the previous one without closing it; only the last
               // is closed in the finally block.
               rs = psSelect.executeQuery();

               // If a key appears more than once, the update changes every matching row.
               if (rs.next()) {
                  // update it...
                  psUpdate.clearParameters();
                  psUpdate.setString(1, value);
                  psUpdate.setString(2, key);
                  psUpdate.executeUpdate();
               } else {
                  // insert it...
                  psInsert.clearParameters();
                  psInsert.setString(1, key);
                  psInsert.setString(2, value);
                  psInsert.executeUpdate();
               }
            }
         } finally {
            close(rs);
            close(psSelect);
            close(psUpdate);
            close(psInsert);
            close(conn);
         }
      } else {
         LOGGER.fine("saveDefaults: file mode, path=[" + filePath + "] saving " + defaults.size() + " setting(s)");
         Gson gson = new GsonBuilder().setPrettyPrinting().create();

         // Convert the Map<String, String> to a JSON string
         String json = gson.toJson(defaults);

         // Write the JSON string to the specified filepath
         try (FileWriter writer = new FileWriter(filePath)) {
            writer.write(json);
         }
      }
   }

   private static void dropTable(Statement s) throws SQLException {
      s.execute("drop table defaults");
   }

   private static void createTable(Connection conn) throws SQLException {
      Statement s = null;
      try {
         s = conn.createStatement();
         // Keys longer than 50 or values longer than 500 characters will fail on insert or update.
         s.execute("create table defaults(settingKey varchar(50), settingValue varchar(500))");
      } finally {
         if (s != null) {
            s.close();
         }
      }
   }

   /**
    * These helpers swallow close failures so cleanup never hides the original exception.
    */
   private static void close(ResultSet rs) {
      try {
         if (rs != null) {
            rs.close();
         }
      } catch (SQLException sqle) {
      }
   }

   private static void close(PreparedStatement ps) {
      try {
         if (ps != null) {
            ps.close();
         }
      } catch (SQLException sqle) {
      }
   }


   private static void close(Statement ps) {
      try {
         if (ps != null) {
            ps.close();
         }
      } catch (SQLException sqle) {
      }
   }


   private static void close(Connection conn) {
      try {
         if (conn != null) {
            conn.close();
         }
      } catch (SQLException sqle) {
      }
   }
}
