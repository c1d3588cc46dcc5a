package com.brivoza.mgmt.components;

import com.brivoza.mgmt.agent.E1Agent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic component representing a WebSphere admin client jar.
 */

public class WebSphereAdminClientComponent extends ManagedComponent
{
  private static final Logger logger = Logger.getLogger(WebSphereAdminClientComponent.class.getName());
  public static final String TARGET_TYPE = "was_admin_component";
  public static final String WAS_ADMIN_CLIENT = "wasClient";
  public static final String WAS_ADMIN_CRYPTO = "wasCrypto";
  public static final String WAS_ADMIN_KEY = "wasKey";
  /**
   * These are the types accepted by setAdminJarType; the OS/400 list below omits the key jar and
   * is not used for validation here.
   */
  public static final String[] WAS_ADMIN_JARS = {WAS_ADMIN_CLIENT, WAS_ADMIN_CRYPTO, WAS_ADMIN_KEY};
  public static final String[] WAS_ADMIN_JARS_OS400 = {WAS_ADMIN_CLIENT, WAS_ADMIN_CRYPTO};
  private String adminJarType = null;
  
  /**
   * Create a new WebSphereAdminClientComponent.
   * @param adminJarType  One of the jar types in {@link WebSphereAdminClientComponent#WAS_ADMIN_JARS}.
   * @throws FileNotFoundException  If a file does not exist or can't be read.
   */
  public WebSphereAdminClientComponent(String adminJarType) 
    throws FileNotFoundException
  {
    // Super
    super(TARGET_TYPE, adminJarType, adminJarType, null, null, null, null);
    
    // State
    boolean exists = true;
    
    // Bad arg
    setAdminJarType(adminJarType);
    
    // Check for files
    for(int i = 0; i < getRequiredAdminClientJarFiles().length; i++) {
      File f = new File(E1Agent.getAgent().getComponentsDir(), getRequiredAdminClientJarFiles()[i]);
      // All listed jars must exist and be readable; a single missing one fails construction.
      exists = exists && f.exists() && f.canRead();
    }
    if(!exists) {
      throw new FileNotFoundException("The required jars for WebSphere Admin Client '" +
                                       adminJarType + "' could not be found in the components directory.");
    }
  }

  /**
   * Set the admin jar type.
   * @param adminJarType The type of WebSphere_Admin_Client jar to deploy
   * @throws IllegalArgumentException If adminJarType is invalid
   */
  public void setAdminJarType(String adminJarType) {
    if(adminJarType == null) {
      throw new NullPointerException("Invalid WebSphere Admin Client jar type specified to setJarType");
    }
    boolean good = false;
    // Matching is exact and case-sensitive, and a failed match leaves the field unchanged.
    for(int i = 0; i < WAS_ADMIN_JARS.length; i++) {
      if(adminJarType.equals(WAS_ADMIN_JARS[i])) {
        good = true;
        break;
      }
    }
    if(!good) {
      String errorMsg = "Invalid WebSphere Admin Client jar type '" + adminJarType + "' specified to setJarType." ;
      logger.log(Level.WARNING, errorMsg);
      throw new IllegalArgumentException(errorMsg);
    }
    
    this.adminJarType = adminJarType;
  }
  
  /**
   * Accessor.
   * @return adminJarType
   */
  public String getAdminJarType() {
    return adminJarType;
  }
  
  /**
   * Get the list of required admin client jars.
   * @return The file names of the required admin client jars
   */
  public String[] getRequiredAdminClientJarFiles() {
    return getRequiredAdminClientJarFiles(adminJarType);
  }
  
  /**
   * Get the list of required admin client jars.
   * @param adminJarType The type of WebSphere_Admin_Client jar
   * @return The file names of the required admin client jars, empty for an unknown type
   */
  public static String[] getRequiredAdminClientJarFiles(String adminJarType) {
    if(adminJarType == null) {
      throw new NullPointerException("Invalid WebSphere Admin Client jar type:  'null'");
    }
    if(WAS_ADMIN_CLIENT.equals(adminJarType)) {
      return new String[] {"com.ibm.ws.admin.client_6.1.0.jar"};
    } else if(WAS_ADMIN_CRYPTO.equals(adminJarType)) {
      return new String[] {"com.ibm.ws.security.crypto_6.1.0.jar"};	
    } else if(WAS_ADMIN_KEY.equals(adminJarType)) {
      return new String[] {"ibmkeycert.jar"};
    } else {
      // An unknown type gives an empty array, which the constructor's check would pass, but
      // setAdminJarType rejects such types first.
      return new String[0];
    }
  }

}
