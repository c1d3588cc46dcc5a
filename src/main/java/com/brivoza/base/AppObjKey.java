package com.brivoza.base;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Encapsulation of applications, object operations, and HTML spec operations.
 * <p> This class encapsulates the information for an object operation and
 * references it via an OID.
 *
 */
public class AppObjKey
    implements Serializable {
  static final short defaultMode = 0;
  public final short SUPRESS_MODE = (short) (-5000);
  public static final byte TYPE_APPLICATION = 2;
  public static final byte TYPE_REPORT = 7;
  private String mFormId;
  private String mAppId;
  private String mVersion;
  private String mName;
  private short mMode = defaultMode;
  private byte mType = TYPE_APPLICATION;
  // types of prompts
  public static final byte PROMPT_NONE = 1;
  public static final byte PROMPT_VERSION = 2;
  public static final byte PROMPT_VALUES = 3;
  public static final byte PROMPT_DATA_SELECTION = 4;
  public static final byte PROMPT_PO_DATA_SELECTION = 5;
  private byte mPromptType = PROMPT_NONE;
  private String m_poTemplateName;

  public AppObjKey() {
  }

  /**
   * Creates a key from an application id and a form id.
   *
   * @param mAppId SZ application id
   * @param mFormId SZ form id
   */
  public AppObjKey(String mAppId, String mFormId) {
    setAppID(mAppId);
    setFormID(mFormId);
  }

  /**
   * AppObjKey constructor taking the mode as a description.
   *
   * @param mAppId SZ application id
   * @param mFormId SZ form id
   * @param mVersion SZ version of form
   * @param mModeDesc mode description
   */
  public AppObjKey(String mAppId, String mFormId, String mVersion,
                   String mModeDesc) {
    this(mAppId, mFormId);
    setVersion(mVersion);

    // Any description other than "JAVA" or "HTML", including null, keeps the default mode 0.
    if (mModeDesc != null) {
      if (mModeDesc.equals("JAVA")) {
        mMode = 1;
      }
      else if (mModeDesc.equals("HTML")) {
        mMode = 2;
      }
    }
  }

  public AppObjKey(String mAppId, String mFormId, String mVer) {
    this(mAppId, mFormId, mVer, defaultMode);
  }

  /**
   * Creates a key with application id, form id, version and mode.
   *
   * @param mAppId SZ application id
   * @param mFormId SZ form id
   * @param mVer SZ version of form
   * @param mMode short mode for form
   */
  public AppObjKey(String mAppId, String mFormId, String mVer, short mMode) {
    this(mAppId, mFormId);
    setVersion(mVer);
    setMode(mMode);
  }

  /**
   * Copy constructor.
   *
   * @param source AppObjKey source object
   */
  public AppObjKey(AppObjKey source) {
    // The name is not copied by this constructor.
    this(source.mAppId, source.mFormId, source.mVersion, source.mMode);
    setType(source.getType());
    mPromptType = source.getPromptType();
    m_poTemplateName = source.getPOTemplateName();
  }

  /**
   * Sets the form id.
   *
   * @param mFormId SZ form id
   */
  public void setFormID(String mFormId) {
    if (mFormId == null) {
      this.mFormId = null;
    }
    else {
      this.mFormId = mFormId.trim();
    }
  }

  /**
   * Returns the form id
   *
   */
  public String getFormID() {
    return mFormId;
  }

  /**
   * Sets the application id.
   *
   * @param mAppId SZ application id
   */
  public void setAppID(String mAppId) {
    // A null app id is stored as an empty string, so mAppId is never null after this setter runs.
    if (mAppId == null) {
      mAppId = "";
    }
    this.mAppId = mAppId.trim();
  }

  /**
   * Returns the app id
   *
   */
  public String getAppID() {
    return mAppId;
  }

  /**
   * Sets the version.
   *
   * @param mVer SZ version of form
   */
  public void setVersion(String mVer) {
    if (mVer == null) {
      mVersion = null;
    }
    else if (mVer.length() == 0) {
      mVersion = null;
    }
    else {
      mVersion = mVer.trim();
    }
  }

  /**
   * Returns the name of this object.  This name should be a language sensitive
   * name.
   */
  public String getName() {
    return mName;
  }

  /**
   * Sets the name.
   *
   * @param mName language sensitive name of this object
   */
  public void setName(String mName) {
    this.mName = mName;
  }

  /**
   * Returns the version of this form object.
   */
  public String getVersion() {
    return mVersion;
  }

  /**
   * Sets the mode.
   *
   * @param mMode short
   */
  public void setMode(short mMode) {
    this.mMode = mMode;
  }

  /**
   * Returns the mode of this form object.
   */
  public short getMode() {
    return mMode;
  }

  /**
   * Sets the type.
   *
   * @param vType byte
   */
  public void setType(byte vType) {
    mType = vType;
  }

  /**
   * Returns the type of this form object.
   */
  public byte getType() {
    return mType;
  }

  /**
   * Used to get the OID of the AppObjKey with currently set mode and version.
   */
  public String getOID() {
    return getOID(mMode, mVersion);
  }

  /**
   * Used to get the OID of the AppObjKey with conditional mode and version.
   */
  public String getOID(boolean useMode, boolean useVersion) {
    // Passing false for useMode substitutes SUPRESS_MODE, and false for useVersion drops the
    // version, so either part can be left out of the OID.
    short mode = useMode ? mMode : SUPRESS_MODE;
    String version = useVersion ? mVersion : null;
    return getOID(mode, version);
  }

  /**
   * Used to get the OID of the AppObjKey with specified mode.
   *
   * @param tempMode alternate mode to be used to form OID
   */
  public String getOIDwithMode(short tempMode) {
    return getOID(tempMode, mVersion);
  }

  /**
   * Used to get the OID of the AppObjKey with specified version.
   *
   * @param tempVersion alternate version to be used to form OID
   */
  public String getOIDwithVersion(String tempVersion) {
    return getOID(mMode, tempVersion);
  }

  /**
   * Used to get the OID of the AppObjKey with specified mode and version.
   *
   * @param mode alternate mode to be used to form OID
   * @param version alternate version to be used to form OID
   */
  public String getOID(short mode, String version) {
    // The OID is the app id, then for applications only an optional "_HTML" or "_JAVA" mode part
    // and "_" plus the form id, then "_" plus the version when one is given. For example app
    // "P01012", form "W01012A", mode 2, version "ZJDE0001" gives "P01012_HTML_W01012A_ZJDE0001"; a
    // report skips mode and form, giving "R0006P_XJDE0001".
    String oid = mAppId;
    if (getType() == TYPE_APPLICATION) {
      // SUPRESS_MODE leaves the mode part out entirely, so the OID is built as if no mode were
      // set.
      if (mode == SUPRESS_MODE) {}
      else if (mode == 2) {
        oid += "_HTML";
      }
      else if (mode == 1) {
        oid += "_JAVA";
      }
      oid += "_" + mFormId;
    }
    if (version != null) {
      oid += "_" + version;
    }
    return oid;
  }

  public String getAppFormOID() {
    return mAppId + "_" + mFormId;
  }

  public String getSecurityKey() {
    return mAppId + "_" + mFormId;
  }

  public String getPOKey() {
    return mAppId + "_" + mVersion;
  }

  /**
   * Used to get the HTML Spec OID of the AppObjKey.
   */
  public String getHTMLSpecOID() {
    return "WT" + getOID(mMode, null);
  }

  /**
   * This method returns the modeDesc of this objects mMode.
   */
  public String getModeDesc() {
    // The description is the stored mode plus one: mode 0 gives "1", mode 1 gives "2", mode 2
    // gives "3". Any other mode gives null.
    switch (mMode) {
       case 0:
           return "1";
           
       case 1:
           return "2";

       case 2:
           return "3";
    }
     return null;
  }

  /**
   * Overrides the Object.toString() method and returns the OID for this
   * object.
   */
  public String toString() {
    return getOID();
  }

  /**
   * This method can parse an OID from a string and return an
   * AppObjKey.  This requires a well formed string.
   *
   * @throws Exception if there are not sufficient tokens in the OID
   */
  public static AppObjKey parseOID(String oid) throws
      Exception {
    if (oid == null) {
      throw new Exception("OID is null.");
    }

    AppObjKey obj = new AppObjKey();

    // The input is upper-cased before splitting, so the parsed ids and version always come back in
    // upper case. Empty tokens between adjacent underscores are skipped by the tokenizer.
    StringTokenizer st = new StringTokenizer(oid.toUpperCase(), "_", false);
    int state = 0;

    String token;
    while (st.hasMoreTokens()) {
      token = st.nextToken();

      switch (state) {
         case 0:
             // A first token starting with 'R' marks the key as a report, so any application id
             // beginning with 'R' is parsed as a report.
             if (token.charAt(0) == 'R') {
                 obj.setType(TYPE_REPORT);
             } 
             obj.setAppID(token);
             state++;
             break;
         

         case 1:
             // For a report the second token is the version and state moves on; the mode and form
             // checks below are skipped, so a report OID keeps a null form id.
             if (obj.getType() == TYPE_REPORT) {
                 obj.setVersion(token);
                 state++;
                 break;
             }

             // A mode token leaves state unchanged, so the form id is still expected as the next
             // token.
             if (token.equals("HTML")) {
                 obj.setMode((short) 2);
             } 
             else if (token.equals("JAVA")) {
                 obj.setMode((short) 1);
             } 
             else {
                 obj.setFormID(token);
                 state++;
             }
             break;
         

         case 2:
             obj.setVersion(token);
             state++;
             break;
      }
    }

    // An application OID needs at least an app id and a form id; a report is accepted with the app
    // id alone.
    if (obj.getType() == TYPE_APPLICATION && state < 2) {
      throw new Exception("OID invalid: insufficient tokens");
    }

    return obj;
  }

  /**
   * Overrides the Object.equals(...) method and makes a deep comparison on all
   * of the AppObjKey attributes and compares them to the passed in AppObjKey.
   *
   * @return true if all the attributes match.
   * @return false if the passed in Object is not an AppObjKey or if any of the
   * attributes do not match.
   */
  public boolean equals(Object o) {
    if (!(o instanceof AppObjKey)) {
      return false;
    }
    AppObjKey temp = (AppObjKey) o;

    // Type, prompt type, name and template name are not compared, so an application key and a
    // report key with equal ids count as equal.
    if (mMode != temp.mMode) {
      return false;
    }
    if (!mAppId.equals(temp.mAppId)) {
      return false;
    }
    // A null form id only matches another null form id.
    if (mFormId != null) {
      if (!mFormId.equals(temp.mFormId)) {
        return false;
      }
    }
    else if (temp.mFormId != null) {
      return false;
    }

    if (mVersion != null) {
      if (mVersion.equals(temp.mVersion)) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      if (temp.mVersion == null) {
        return true;
      }
      else {
        return false;
      }
    }
  }

  /**
   * Overrides the Object.hashCode() method and calculates a hashcode based on
   * the mode, AppId, FormId and version.
   */
  public int hashCode() {
    // The same fields that equals compares feed the hash. The null checks keep it from throwing on
    // a null form id or version.
    int result = 17;
    result = 37 * result + mMode;
    if (mAppId != null) {
      result = 37 * result + mAppId.hashCode();
    }
    if (mFormId != null) {
      result = 37 * result + mFormId.hashCode();
    }

    if (mVersion != null) {
      result = 37 * result + mVersion.hashCode();
    }
    return result;
  }

  /**
   * used for debugging.
   */
  public void debug() {
    System.out.println("APPOBJKEY DEBUG:");
    System.out.println("appID:" + mAppId);
    System.out.println("formID:" + mFormId);
    System.out.println("version:" + mVersion);
    System.out.println("mode:" + mMode);
    System.out.println("OID:" + getOID());
  }

  /**
   * The prompt type comes in as a character digit, '2' through '5'. Any other character maps to
   * PROMPT_NONE.
   */
  public void setPromptType(char pType) {
    switch (pType) {
       case '2':
           mPromptType = PROMPT_VERSION;
           break;

       case '3':
           mPromptType = PROMPT_VALUES;
           break;

       case '4':
           mPromptType = PROMPT_DATA_SELECTION;
           break;

       case '5':
           mPromptType = PROMPT_PO_DATA_SELECTION;
           break;

       default:
           mPromptType = PROMPT_NONE;
    }
  }

  public byte getPromptType() {
    return mPromptType;
  }

  public void setPOTemplateName(String pTemplateName) {
    this.m_poTemplateName = pTemplateName;
  }

  public String getPOTemplateName() {
    return m_poTemplateName;
  }
} //end class AppObjKey
