package com.brivoza.mgmt.components;

import com.brivoza.mgmt.agent.E1Agent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic component representing a JDBC Driver jar.
 */

public class JDBCDriverComponent extends ManagedComponent
{
  private static final Logger logger = Logger.getLogger(JDBCDriverComponent.class.getName());
  
  public static final String TARGET_TYPE = "jdbc_component";
  public static final String DRIVER_TYPE_ORACLE_JDK_12_13  = "oracle12_13";
  public static final String DRIVER_TYPE_ORACLE_JDK_14     = "oracle14";
  public static final String DRIVER_TYPE_ORACLE_JDK_15     = "oracle15";
  public static final String DRIVER_TYPE_ORACLE_JDK_16     = "oracle16";
  public static final String DRIVER_TYPE_SQL_JDK_14_15     = "sql14_15";
  public static final String DRIVER_TYPE_SQL_JDK_16        = "sql16";
  public static final String DRIVER_TYPE_UDB2_JDK_14_15    = "udb214_15";
  public static final String DRIVER_TYPE_UDB4_JDK_14_15    = "udb414_15";
  public static final String DRIVER_TYPE_UDB_JDK_16        = "udb16";
  public static final String DRIVER_TYPE_AS400_DB2_JDK_14_15 = "as400.db214_15";
  public static final String DRIVER_TYPE_AS400_DB2_JDK_16 = "as400.db216";
  public static final String ORACLE_IMPLEMENTATION_CLASS     = "oracle.jdbc.driver.OracleDriver";
  public static final String AS400_IMPLEMENTATION_CLASS      = "com.ibm.as400.access.AS400JDBCDriver";
  public static final String SQL_IMPLEMENTATION_CLASS        = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  public static final String DB2_TYPE2_IMPLEMENTATION_CLASS  = "COM.ibm.db2.jdbc.app.DB2Driver";
  public static final String DB2_TYPE4_IMPLEMENTATION_CLASS  = "com.ibm.db2.jcc.DB2Driver";
  
  /**
   * Every entry here must also have a branch in getRequiredDriverFiles and getImplementationClass,
   * or that type validates but maps to no files or an empty class name.
   */
  public static final String[] DRIVER_TYPES = {
    DRIVER_TYPE_ORACLE_JDK_12_13,
    DRIVER_TYPE_ORACLE_JDK_14,
    DRIVER_TYPE_ORACLE_JDK_15,
    DRIVER_TYPE_ORACLE_JDK_16,
    DRIVER_TYPE_SQL_JDK_14_15,
    DRIVER_TYPE_SQL_JDK_16,
    DRIVER_TYPE_UDB2_JDK_14_15,
    DRIVER_TYPE_UDB4_JDK_14_15,
    DRIVER_TYPE_UDB_JDK_16,
    DRIVER_TYPE_AS400_DB2_JDK_14_15,
    DRIVER_TYPE_AS400_DB2_JDK_16,
  };

  private String driverType = null;
  
  /**
   * Create a new JDBCDriverComponent.
   * @param driverType  One of the driver types in {@link JDBCDriverComponent#DRIVER_TYPES}.
   * @throws FileNotFoundException  If a file does not exist or can't be read.
   */
  public JDBCDriverComponent(String driverType) 
    throws FileNotFoundException
  {
    // Super
    super(TARGET_TYPE, driverType, driverType, null, null, null, null);

    // State
    boolean exists = true;

    // Bad arg
    setDriverType(driverType);
    
    // Check for files
    for(int i = 0; i < getRequiredDriverFiles().length; i++) {
      // Each required file is resolved against the agent's components directory, not the working
      // directory.
      File f = new File(E1Agent.getAgent().getComponentsDir(), getRequiredDriverFiles()[i]);
      // The flag only stays true if every file exists and is readable; one missing jar fails the
      // whole type, for example "udb414_15" needs both db2jcc.jar and db2jcc_license_cu.jar.
      exists = exists && f.exists() && f.canRead();
    }
    // For a type with no listed files the loop never runs and the check passes; setDriverType has
    // already rejected such types, so this only applies if the mapping and DRIVER_TYPES drift
    // apart.
    if(!exists) {
      throw new FileNotFoundException("The required files for driver type '" +
                                       driverType + "' could not be found in the components directory.");
    }
  }

  /**
   * Set the driver type.
   * @param driverType The type of driver
   * @throws IllegalArgumentException If driverType is invalid
   */
  public void setDriverType(String driverType) {
    // A null type throws NullPointerException rather than the IllegalArgumentException documented
    // above.
    if(driverType == null) {
      throw new NullPointerException("Invalid driver type specified to setDriverType");
    }
    boolean good = false;
    for(int i = 0; i < DRIVER_TYPES.length; i++) {
      if(driverType.equals(DRIVER_TYPES[i])) {
        good = true;
        break;
      }
    }
    // Only exact, case-sensitive matches against DRIVER_TYPES are accepted; the field is left
    // unchanged on failure.
    if(!good) {
      String errorMsg = "Invalid driver type '" + driverType + "' specified to setDriverType." ;
      logger.log(Level.WARNING, errorMsg);
      throw new IllegalArgumentException(errorMsg);
    }
    
    this.driverType = driverType;
  }
  
  /**
   * Accessor.
   * @return driverType
   */
  public String getDriverType() {
    return driverType;
  }
  
  /**
   * Get the list of required driver jars.
   * @return The file names of the required driver jars
   */
  public String[] getRequiredDriverFiles() {
    return getRequiredDriverFiles(driverType);
  }
  
  /**
   * Get the list of required driver jars.
   * @param driverType The type of driver
   * @return The file names of the required driver jars, empty for an unknown type
   */
  public static String[] getRequiredDriverFiles(String driverType) {
    if(driverType == null) {
      throw new NullPointerException("Invalid driver type:  'null'");
    }
    // Each call returns a new array, so callers may modify the result without affecting later
    // calls.
    if(DRIVER_TYPE_ORACLE_JDK_12_13.equals(driverType)) {
      return new String[] { "classes12.jar" };
    } else if(DRIVER_TYPE_ORACLE_JDK_14.equals(driverType)) {
      return new String[] { "ojdbc14.jar" };
    } else if(DRIVER_TYPE_ORACLE_JDK_15.equals(driverType)) {
      return new String[] { "ojdbc5.jar" };
    } else if(DRIVER_TYPE_ORACLE_JDK_16.equals(driverType)) {
      return new String[] { "ojdbc6.jar" };
    } else if(DRIVER_TYPE_AS400_DB2_JDK_14_15.equals(driverType)) {
      return new String[] { "jt400.jar" };
    } else if(DRIVER_TYPE_AS400_DB2_JDK_16.equals(driverType)) {
      return new String[] { "jt40016.jar" };
    } else if(DRIVER_TYPE_SQL_JDK_14_15.equals(driverType)) {
      return new String[] { "sqljdbc.jar" };
    } else if(DRIVER_TYPE_SQL_JDK_16.equals(driverType)) {
      return new String[] { "sqljdbc4.jar" };
    } else if(DRIVER_TYPE_UDB2_JDK_14_15.equals(driverType)) {
      return new String[] { "db2java.zip" };
    } else if(DRIVER_TYPE_UDB4_JDK_14_15.equals(driverType)) {
      // This type is the only one that needs two files; both must be present for the constructor
      // to succeed.
      return new String[] { "db2jcc.jar", 
                            "db2jcc_license_cu.jar" };
    } else if(DRIVER_TYPE_UDB_JDK_16.equals(driverType)) {
      return new String[] { "db2jcc4.jar"};
    } else {
      return new String[0];
    }
  }
  
  /**
   * Get the driver file mapping.
   * @param driverType The type of driver
   * @return The file mapping, or an empty string if there is none
   */
  public static String getDriverFileMapping(String driverType) {
    if(driverType == null) {
      throw new NullPointerException("Invalid driver type:  'null'");
    }
    // Only "as400.db216" has a mapping, in the form "old:new", pairing jt400.jar with jt40016.jar;
    // every other type, including unknown ones, gets an empty string.
    if(DRIVER_TYPE_AS400_DB2_JDK_16.equals(driverType)) {
      return "jt400.jar:jt40016.jar";
    } else { 
      return "";
    }
  }
  

  
  /**
   * Get the JDBC implementation class for the specified driverType.
   * @param driverType The type of driver
   * @return The implementation class name, or an empty string for an unknown type
   */
  public static String getImplementationClass(String driverType) {
    if(driverType == null) {
      throw new NullPointerException("Invalid driver type:  'null'");
    }
    // Several driver types share one implementation class, so the class name alone does not
    // identify the type.
    if(DRIVER_TYPE_ORACLE_JDK_12_13.equals(driverType) ||
        DRIVER_TYPE_ORACLE_JDK_14.equals(driverType) ||
        DRIVER_TYPE_ORACLE_JDK_15.equals(driverType) ||
        DRIVER_TYPE_ORACLE_JDK_16.equals(driverType)) {
      return ORACLE_IMPLEMENTATION_CLASS;
    } else if(DRIVER_TYPE_AS400_DB2_JDK_14_15.equals(driverType) ||
        DRIVER_TYPE_AS400_DB2_JDK_16.equals(driverType)) {
      return AS400_IMPLEMENTATION_CLASS;
    } else if(DRIVER_TYPE_SQL_JDK_14_15.equals(driverType) ||
        DRIVER_TYPE_SQL_JDK_16.equals(driverType)) {
      return SQL_IMPLEMENTATION_CLASS;
    } else if(DRIVER_TYPE_UDB2_JDK_14_15.equals(driverType)) {
      return DB2_TYPE2_IMPLEMENTATION_CLASS;
    } else if(DRIVER_TYPE_UDB4_JDK_14_15.equals(driverType) ||
        DRIVER_TYPE_UDB_JDK_16.equals(driverType)) {
      return DB2_TYPE4_IMPLEMENTATION_CLASS;
    }
    return "";    
  }
  
  /**
   * Get the JDBC Driver Types for the specified target DBMS
   * @param dbmsType The Dbms type code
   * @return Suitable driver types for the specified target DBMS
   */
  public static String[] getSuitableDriverTypes(String dbmsType) {
    // A null dbmsType throws NullPointerException from toUpperCase; matching is case-insensitive,
    // so "o" and "O" both select the Oracle types.
    if("O".equals(dbmsType.toUpperCase())) {
      return new String[] { DRIVER_TYPE_ORACLE_JDK_12_13, 
                            DRIVER_TYPE_ORACLE_JDK_14, 
                            DRIVER_TYPE_ORACLE_JDK_15,
                            DRIVER_TYPE_ORACLE_JDK_16};
    } else if("I".equals(dbmsType.toUpperCase())) { 
      return new String[] { DRIVER_TYPE_AS400_DB2_JDK_14_15, 
                            DRIVER_TYPE_AS400_DB2_JDK_16};
    } else if("S".equals(dbmsType.toUpperCase())) {
      return new String[] { DRIVER_TYPE_SQL_JDK_14_15,
                            DRIVER_TYPE_SQL_JDK_16 };
    } else if("W".equals(dbmsType.toUpperCase())) {
      return new String[] { DRIVER_TYPE_UDB2_JDK_14_15,
                            DRIVER_TYPE_UDB4_JDK_14_15,
                            DRIVER_TYPE_UDB_JDK_16};
    } else {
      // An unrecognised code yields an empty array rather than null.
      return new String[]{};
    }     
  }
  
}
