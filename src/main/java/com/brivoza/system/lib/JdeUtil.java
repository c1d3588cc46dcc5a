package com.brivoza.system.lib;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.io.File;
import java.util.StringTokenizer;

/**
 * The JdeUtil class contains static utility methods.
 */
public class JdeUtil
{
    /**
     * Milliseconds. Read once from [JDENET] enterpriseServerTimeout with a default of 60000, and
     * replaceable later through setDefaultTimeout.
     */
    private static long DefaultTimeout;
    final static String lineSeparator = ((String)System.getProperties().get("line.separator"));
    /**
     * Default code page for the server, read once at class load time. It is also the fallback for
     * unmatched language codes in getCodePage(String).
     */
    static String CodePage = JdeProperty.getProperty("SERVER", "codePage", "1252");
    static String tempFileDir = null;
    private static boolean WEB_DEVELOPMENT_SETUP = JdeProperty.getProperty("WEB DEVELOPMENT", "WebDevelopment", false);;

    public static final String JDE_INI_FILE_NAME = "jde.ini";
    /**
     * Computed during class initialization from the library path; null when no directory on
     * java.library.path holds jde.ini.
     */
    public static final String JDE_INI_FILE_LOCATION = getJdeINILocationFromLibPath();

    private static E1Logger sE1Logger = JdeLog.getE1Logger(JdeUtil.class.getName());

    static
    {
        DefaultTimeout = JdeProperty.getProperty("JDENET", "enterpriseServerTimeout", 60000);
    }

    /**
     * Prevents construction; this class has only static methods.
     */
    private JdeUtil() {}

    /**
     * Returns the line separator string.
     *
     * @return Returns the line separator string.
     */
    public static String getLineSeparator()
    {
        return lineSeparator;
    }

    /**
     * Returns the code page that is specified in the JAS.ini.
     * 
     * @return string value representing the code page.
     */
    public static String getCodePage()
    {
        return CodePage;
    }

    /**
     * Returns if WebDevelopment is enabled, set from value of WebDevelopment
     * in JAS.ini
     * 
     * @return boolean
     */
    public static boolean getIsWebDevelopmentEnabled()
    {
	return WEB_DEVELOPMENT_SETUP;
    }

    /**
     * Determines whether a user chosen code page is a known DBCS Code Page.
     *
     * @param aCodePage a code page defined by the user.
     * @return true if the code page is one of the known DBCS code pages. Else returns false.
     */
    public static boolean isDBCSCodePage(String aCodePage)
    {
	// Throws NullPointerException on a null argument. Only these four code pages count as DBCS,
	// and matching is on the exact string, so " 932" returns false.
	if (aCodePage.equals("932") || aCodePage.equals("949") || aCodePage.equals("936") || aCodePage.equals("950"))
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }

    /**
     * Returns the code page that corresponds to the aStdLangCode
     * 
     * @param aStdLangCode
     * @return the value of the code page 
     */
    public static String getCodePage(String aStdLangCode)
    {
	String returnString = "";

	// Branches are tested in order. The later PO, C and HU branches can never be reached because
	// the combined test above catches them first. Null input throws, while blank or unknown codes
	// fall back to the configured CodePage.
	if ( aStdLangCode.equals("J"))
	    returnString = "932"; //Japanese
	else if ( aStdLangCode.equals("CS"))
	    returnString = "936"; //Chinese Simplified
	else if ( aStdLangCode.equals("CT"))
	    returnString = "950"; //Chinese Traditional
	else if ( aStdLangCode.equals("KO"))
	    returnString = "949"; //Korean
	else if ( aStdLangCode.equals("PO")|| aStdLangCode.equals("C")|| aStdLangCode.equals("HU"))
	    returnString = "1250"; // Polish, Czech Republic, Hungary
	else if ( aStdLangCode.equals("RU"))
	    returnString = "1251"; //Russian
	else if ( aStdLangCode.equals("PO"))
	    returnString = "1250"; //Polish
	else if ( aStdLangCode.equals("C"))
	    returnString = "1250"; //Czech
	else if ( aStdLangCode.equals("TR"))
	    returnString = "1254"; //Turkish
	else if ( aStdLangCode.equals("HU"))
	    returnString = "1250"; //Hungarian
	else if ( aStdLangCode.equals("GR"))
	    returnString = "1253"; //ANSI Greek
	else if ( aStdLangCode.equals("AR"))
	    returnString = "1256"; //Arabic (Saudi Arabia)
        else if ( aStdLangCode.equals("E") || aStdLangCode.trim().equals(""))
	    returnString = CodePage; //Could have more definitions here
        else 
	    returnString = CodePage; 
	return returnString;
    }

    /**
     * Returns the EBCDIC code page that is equivalent to the aCodePage.
     *
     * @param aCodePage an ASCII/ANSI code page.
     * @return a corresponding value of EBCDIC code page. The default return is 1252.
     */
    public static String mapASCIItoEBCDICCodePage(String aCodePage)
    {
	String returnValue = null;
	// The mapping to EBCDIC is meant to round-trip with mapEBCDICtoASCIICodePage, so add any new
	// pair in both methods. Input that is already EBCDIC is returned unchanged. Any other input
	// returns "1252", which is an ASCII code page and not an EBCDIC one.
	if (aCodePage.equals("1252"))
	{
	    returnValue = "37"; // UNICODE default is EBCDIC 37
	}
	else if (aCodePage.equals("932"))
	{
	    returnValue = "939"; // Japanese
	}
        else if (aCodePage.equals("950"))
	{
	    returnValue = "937"; // Chinese Traditional
	}
	else if (aCodePage.equals("936"))
	{
	    returnValue = "935"; // Chinese Simplified
	}
        else if (aCodePage.equals("949"))
	{
	    returnValue = "933"; // Korean
	}
	else if (aCodePage.equals("37") || aCodePage.equals("939") || aCodePage.equals("937") || aCodePage.equals("935") || aCodePage.equals("933"))
	{
	    // EBCDIC code pages are supported directly  no conversion required
	    returnValue = aCodePage;
	}
	else if (aCodePage.equals("1251"))
	{
	    // Cyrillic (Russian) ASCII
	    returnValue = "1025";  //Cyrillic EBCDIC
	}
	else if (aCodePage.equals("1250"))
	{
	    // Polish, Czech Republic, Hungary ASCII (same code page)
	    returnValue = "870";  //Latin-2 EBCDIC
	}
	else if (aCodePage.equals("1254"))
	{
	    // Turkish ASCII 
	    returnValue = "1026";  //Turkish EBCDIC
	}
	else if (aCodePage.equals("1253"))
	{
	    // ANSI Greek ASCII 
	    returnValue = "875";  //ANSI Greek EBCDIC
	}
	else if (aCodePage.equals("1256"))
	{
	    //  Arabic (Saudi Arabia) ASCII 
	    returnValue = "420";  //Arabic EBCDIC
	}
	else
	{
	    // Unknown code page defaults to Code Page 1252
    	    returnValue = "1252";
	}
	return returnValue;
    }

    /**
     * Returns the ASCII/ANSI code page that is equivalent to the aCodePage.
     *
     * @param aCodePage a EBCDIC code page.
     * @return a corresponding value of ASCII/ANSI code page. The default return is 1252.
     */
    public static String mapEBCDICtoASCIICodePage(String aCodePage)
    {
	String returnValue = null;
	// This is the inverse of mapASCIItoEBCDICCodePage, with the same rule that unknown input maps
	// to "1252". Supported ASCII pages pass through unchanged.
	if (aCodePage.equals("37"))
	{
	    returnValue = "1252"; // UNICODE default is EBCDIC 37
	}
	else if (aCodePage.equals("939"))
	{
	    returnValue = "932"; //Japanese
	}
	else if (aCodePage.equals("937"))
	{
	    returnValue = "950"; //Chinese Traditional
	}
       	else if (aCodePage.equals("935"))
	{
	    returnValue = "936"; //Chinese Simplified
	}
       	else if (aCodePage.equals("933"))
	{
	    returnValue = "949"; //Korean
	}
	else if (aCodePage.equals("1252") || aCodePage.equals("932") || aCodePage.equals("950")  || aCodePage.equals("936") || aCodePage.equals("949") )
	{
	    // ASCII code pages are supported directly no conversion required
	    returnValue = aCodePage;
	}
	else if (aCodePage.equals("1025"))
	{
	    // Cyrillic EBCDIC
	    returnValue = "1251"; //Cyrillic (Russian) ASCII 
	}
	else if (aCodePage.equals("870"))
	{
	    returnValue = "1250"; //Polish, Czech Republic, Hungary ASCII
	}
	else if (aCodePage.equals("1026"))
	{
	    returnValue = "1254"; //Turkish ASCII
	}
	else if (aCodePage.equals("875"))
	{
	    returnValue = "1253"; //ANSI Greek ASCII
	}
	else if (aCodePage.equals("420"))
	{
	    return "1256";   
	}
	else
	{
	    // Unknown code page defaults to Code Page 1252
    	    returnValue = "1252";
	}
	return returnValue;
    }
    

    /**
     * Determines whether a user chosen code page is EBCDIC type.
     * 
     * @param aCodePage - a code page 
     * @return true if the code page is EBCDIC type. Else returns false.
    */
    public static boolean isEBCDIC(String aCodePage)
    {
	// Only the five DBCS and Latin EBCDIC pages count here. 1025, 870, 1026, 875 and 420 return
	// false even though mapASCIItoEBCDICCodePage produces them.
	if (aCodePage.equals("37") || aCodePage.equals("939") || aCodePage.equals("937") || aCodePage.equals("935") || aCodePage.equals("933"))
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }


    /**
     * Returns the encoding string that is equivalent to the codePage passed.
     * 
     * @param codePage a code page string.
     * @return a equivalent encoding string.
     */
    public static String getEncoding(String codePage)
    {
        // Returns Java charset names. 1252 maps to ISO8859_1 rather than Cp1252, and so does any
        // unmatched value. The second run of 37..933 tests duplicates the first and is never
        // reached.
        if (codePage.equals("1252"))
            return "ISO8859_1";
        else if (codePage.equals("1250"))
              return "Cp1250";
        else if (codePage.equals("1251"))
              return "Cp1251";      
        else if (codePage.equals("1253"))
              return "Cp1253";
        else if (codePage.equals("1254"))
              return "Cp1254";
        else if (codePage.equals("1256"))
              return "Cp1256";
        else if (codePage.equals("932"))
            return "MS932";
        else if (codePage.equals("950"))
            return "MS950";
        else if (codePage.equals("936"))
            return "GBK";
        else if (codePage.equals("949"))
            return "Cp949";
        else if (codePage.equals("37"))
            return "Cp037";
        else if (codePage.equals("939"))
            return "Cp939";
        else if (codePage.equals("937"))
            return "Cp937";
        else if (codePage.equals("935"))
            return "Cp935";
        else if (codePage.equals("933"))
            return "Cp933";
        else if (codePage.equals("37"))
            return "Cp037";
        else if (codePage.equals("939"))
            return "Cp939";
        else if (codePage.equals("937"))
            return "Cp937";
        else if (codePage.equals("935"))
            return "Cp935";
        else if (codePage.equals("933"))
            return "Cp933";
        else if (codePage.equals("1025"))
            return "Cp1025";
        else if (codePage.equals("870"))
            return "Cp870";
        else if (codePage.equals("1026"))
            return "Cp1026";
        else if (codePage.equals("875"))
            return "Cp875";
        else if (codePage.equals("420"))
           return "Cp420";      
        else
            return "ISO8859_1";
    }


    /**
     * This method returns the path where temporary files should be created for
     * HTTP data transfers.
     * 
     * @return tempFileDir from the [JDENET] section in JAS.INI.
     */
    public static String gettempFileDir()
    {
      // use default path as being relative to working directory
      // of JAS system
        if (tempFileDir == null)
        {
      	// Resolved on the first call and cached in a static field afterwards. Two threads calling
      	// at the same moment can both run this block. A relative value is resolved against the
      	// process working directory.
      	tempFileDir = JdeProperty.getProperty("JDENET", "tempFileDir", "webclient/temp");
            if (tempFileDir != null && tempFileDir.length() > 0)
            {
                // make sure the path ends with a slash//backslash
                int len = tempFileDir.length();
                // Ensures callers can append a file name directly, e.g. "webclient/temp" on Unix
                // becomes "webclient/temp/".
                if (!tempFileDir.substring(len - 1, tempFileDir.length()).equals(File.separator))
                {
                    tempFileDir += File.separator;
                }
            }
            else // fall back to current working directory
            {
                tempFileDir = new String();
                // An empty path made absolute yields the working directory itself. Note that this
                // branch adds no trailing separator.
                tempFileDir = (new File(tempFileDir)).getAbsolutePath();
                sE1Logger.warn(LogUtils.SYS_LIB,
                        "JAS.INI key tempFileDir in [JDENET] section not set, use working directory "
                                + tempFileDir + " for temporary files", null, null, null);
            }
            
            String dirName = tempFileDir;
            if (tempFileDir.endsWith(File.separator))
            {
                // Strips the trailing separator so File names the directory itself.
                dirName = tempFileDir.substring(0, tempFileDir.length() -1);
            }
            File tempDir = new File(dirName);
            // A missing directory is created. An existing but unwritable directory is only logged,
            // and the path is still returned. The result of mkdirs is not checked.
            if (tempDir.canWrite() == false)
            {
                if (tempDir.isDirectory() == false)
                {
                    if (sE1Logger.isDebug())
                    {
                        sE1Logger.debug(LogUtils.SYS_LIB, "Creating directory for tempFileDir in INI file: " + tempFileDir, null, null, null);
                    }
                    tempDir.mkdirs();
                }
                else
                {
                    sE1Logger.severe(LogUtils.SYS_LIB, "Can not write to directory " + tempFileDir + ". Check tempFileDir in JAS.INI", null, null, null);
                }
            }
        }
        return tempFileDir;
    }

    /**
     * Returns the value to be used as a default timeout.
     *
     * @return Returns the timeout value to be used as default.
     */
    public static long getDefaultTimeout() { return DefaultTimeout; }
    
    /**
     * Sets the default timeout.
     * @param timeout timeout in milliseconds
     */
    public static  void setDefaultTimeout (long timeout)
    {
    	// Affects all later callers of getDefaultTimeout, because the value is static.
    	DefaultTimeout = timeout; 
        sE1Logger.debug(LogUtils.SYS_LIB, "Default timeout set to "+timeout+"ms", null, null, null);
    }

    /**
     * Creates a string where the aString is padded in the resultBuffer up to some minimum size or
     * up until a maximum string length is reached.
     *
     * @param resultBuffer a string buffer to store the padded string.
     * @param aString the string object to be padded.
     * @param minLength the size of the field.
     * @param maxStringLength the maximum length of the string.
     */
    public static void padLeftStringMax(StringBuffer resultBuffer,
	    String aString, int minLength, int maxStringLength)
    {
	int len = aString.length();
	// Pads on the left. A negative padLen means no padding.
	int padLen = minLength - len;
	if (padLen > 0)
	{
	    char[] padChars = new char[padLen];
	    for (int i = 0; i < padLen; i++) { padChars[i] = ' '; }
	    resultBuffer.append(padChars);
	}
	// If the string is larger than the minimum size, then
	// make it no larger than the maximum length.
	if (len > minLength)
	{
	    // A maxStringLength of 0 or less means no truncation. Example: "abcdef" with min 3 and max
	    // 4 gives "abcd", while "ab" with min 4 gives "  ab".
	    if ((maxStringLength > 0) && (maxStringLength < len))
	    {
	        resultBuffer.append(aString.substring(0, maxStringLength));
	    }
	    else
	    {
	        resultBuffer.append(aString);
	    }
	}
	else
	{
	    resultBuffer.append(aString);
	}
    }

    /**
     * Pads the aString so that it matches the size of the field where the value will be
     * actually stored.
     *
     * @param resultBuffer a string buffer to store the padded string.
     * @param aString the string to be padded.
     * @param minLength the size of the field.
     */
    public static void padLeftString(StringBuffer resultBuffer, String aString, int minLength)
    {
	// Passing minLength as the maximum makes the field exactly minLength wide whenever minLength >
	// 0.
	padLeftStringMax(resultBuffer, aString, minLength, minLength);
    }

    /**
     * Creates a string where the aString is padded in the resultBuffer up to some minimum size or
     * up until a maximum string length is reached.
     *
     * @param resultBuffer a string buffer to store the padded string. 
     * @param aString the string object to be padded. 
     * @param minLength the size of the string if lesser than the size of the field.
     * @param maxStringLength the maximum length of the string.
     */
    public static void padStringMax(StringBuffer resultBuffer,
                                           String aString, int minLength, int maxStringLength)
    {
	// If the string is larger than the minimum size, then
	// make it no larger than the maximum length.
	int len = aString.length();
	// This is the right-padding counterpart of padLeftStringMax. Example: "ab" with min 4 gives
	// "ab  ", and "abcdef" with min 3 and max 4 gives "abcd".
	if (len > minLength)
	{
	    if ((maxStringLength > 0) && (maxStringLength < len))
	    {
	        resultBuffer.append(aString.substring(0, maxStringLength));
	    }
	    else
	    {
	        resultBuffer.append(aString);
	    }
	}
	else
	{
	    resultBuffer.append(aString);
	    // Never negative here, because this branch requires len <= minLength.
	    int padLen = minLength - len;
	    // The right hand side is padded.
	    char[] padChars = new char[padLen];
	    for (int i = 0; i < padLen; i++) { padChars[i] = ' '; }
	    resultBuffer.append(padChars);
	}
    }

    /**
     * Pads the aString on the right to match the field size specified.
     *
     * @param resultBuffer a string buffer to store the padded string.
     * @param aString the string to be padded. 
     * @param minLength the size to pad to.
     */
    public static void padString(StringBuffer resultBuffer, String aString, int minLength)
    {
	// The result is exactly minLength characters long when minLength > 0, truncated or padded as
	// needed.
	padStringMax(resultBuffer, aString, minLength, minLength);
    }

    /**
     * Creates a string of aBuffer as a byte array.
     * 
     * @param aBuffer a byte array
     * @return a converted string object.
     */
    public static String handleToString(byte[] aBuffer)
    {
	// Null input yields the marker "[None]" instead of an exception.
	if (aBuffer == null)
	{   
	    return "[None]";
	}
        // Each byte produces two hex characters, so 16 per byte overallocates. Example: {0x0A,
        // 0xFF} gives "0aff".
        StringBuffer result = new StringBuffer(16 * aBuffer.length);
        for (int i = 0; i < aBuffer.length; i++)
        {   
	    // Masking with 0xFF stops negative bytes from sign-extending, so (byte)-1 gives "ff"
	    // rather than "ffffffff".
	    String hex = Integer.toHexString(0xFF & aBuffer[i]);
            if (hex.length() == 1)  // we need to pad to two digits for a byte
            {
	        // use a leading zero for padding
	        result.append('0');
            }
	    result.append(hex);
        }
        return result.toString();
    }
    
   /**
    * Builds a string of the hexadecimal values of aBuffer, each followed by a blank.
    * 
    * @param aBuffer a byte array to be converted.
    * @return a string representation of the byte array in hexadecimal.
    */
   public static String makeHexString(byte[] aBuffer)
    {
	if (aBuffer == null)
	{   
	    return "[None]";
	}
        StringBuffer result = new StringBuffer(16 * aBuffer.length);
        for (int i = 0; i < aBuffer.length; i++)
        {
	    String hex = Integer.toHexString(0xFF & aBuffer[i]);
            if (hex.length() == 1)  // we need to pad to two digits for a byte
            {
	        // use a leading zero for padding
	        result.append('0');
            }
	    result.append(hex);
	    // Produces a trailing blank as well, e.g. {1, 2} gives "01 02 ".
	    result.append(' ');  // separate bytes by blanks
        }
        return result.toString();
    }


    /**
     * Determines whether the aBuffer byte array contains only zero bytes.
     * 
     * @param aBuffer a byte array
     * @return true if all bytes are zero. Otherwise returns false.
     */
    public static boolean isNull(byte[] aBuffer)
    {
        int i = 0;
        // An empty array counts as all zeros and returns true. A null array throws.
        while (i < aBuffer.length)
        {
            if (aBuffer[i] == 0)
            {
                i++;
            }
            else break;
        }
        if (i >= aBuffer.length)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Converts a string to an array of bytes.
     * @param aString The string to convert to an array of bytes.
     * @return The array of bytes.
     */
    public static byte[] getBytes(String aString) {
      int stringLen = aString.length();
      char[] charData = new char[stringLen];
      aString.getChars(0, stringLen, charData, 0);
      byte[] buffer = new byte[stringLen];
      for (int i = 0; i < stringLen; i++)
      {
          // Keeps only the low 8 bits of each char, so this is correct only for characters up to
          // U+00FF. Example: 'é' (U+00E9) becomes 0xE9, and U+20AC becomes 0xAC.
          buffer[i] = (byte) charData[i];
      }
      return buffer;
    }

    /*
     * Attempts to locate jde.ini. Searches ${java.library.path} and returns the location
     * of the first one where jde.ini exists.  If not found returns null.
     * 
     * @return Path to jde.ini. Null if not found.
     */
    private static String getJdeINILocationFromLibPath() {
        String separator = System.getProperty("path.separator");
        String pathList = System.getProperty("java.library.path");
        // Throws if java.library.path is unset. Entries are searched in order and the first match
        // wins.
        StringTokenizer pathTokenizer = new StringTokenizer(pathList, separator);

        boolean found = false;
        String path = null;
        while (!found && pathTokenizer.hasMoreTokens()) {
            path = pathTokenizer.nextToken();
            // Empty entries and "." are skipped, so jde.ini in the working directory is found only
            // when it is named by some other path form.
            if (path.length() > 0 && !path.equals(".")) {
                if (!path.endsWith(File.separator)) {
                    path += File.separatorChar;
                }
                path += JDE_INI_FILE_NAME;
                found = (new File(path)).exists();
            }
        }
        if (!found) {
            path = null;
        }
        return path;
    }
    
}
