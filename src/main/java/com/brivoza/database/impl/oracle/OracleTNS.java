package com.brivoza.database.impl.oracle;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.IniFileLoader;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * JDeveloper Objects Oracle TNS Hashtable
 * 
 * This class is a repository for TNSNAMES.ORA.  We parse the file into a
 * hashtable for access by the connection factory.
 */
public class OracleTNS
{
    private static HashMap sOraTNS = null;
    private static Exception sSavedException = null;
    private static E1Logger sE1Logger = JdeLog.getE1Logger(OracleTNS.class);
    
    static {
        sOraTNS = new HashMap();
    }
    private OracleTNS() {}
    
    /**
     * @param dbName dbName
     * @return String
     * @exception JDBException JDBException
     */
    public static String getTNS(String dbName)
    throws JDBException {
        // A failed load is remembered and reported on every lookup instead of just returning
        // entries not found.
        if (sSavedException != null)
            throw new JDBException(JDBErrorCode.ORACLE_TNSNAMES_NOT_LOADED,
                                   sSavedException);

        // Keys are stored lower-cased, so lookup is case-insensitive; a null dbName throws
        // NullPointerException.
        String entry = (String)sOraTNS.get(dbName.toLowerCase());
        
        if (entry == null)
            throw new JDBException(JDBErrorCode.ORACLE_TNSNAMES_ENTRY_NOT_FOUND,
                                   dbName);
        
        return entry;
    }

    /**
     * Uses the name of a file or a resource file.
     * 
     * @param tnsOra String name of the file
     */
    public static void loadTNS(String tnsOra) {
        if (tnsOra == null) {
            if (sE1Logger.isDebug()) {
                sE1Logger.debug(LogUtils.SYS_JDBJ,"Oracle TNSNAMES not specified in jdbj.ini",null,null,null);
            }
            return;
        }

        File tnsOraFile = new File(tnsOra);
        InputStream resourceInputStream = null;

        //  an absolute file name is used as is; a relative one is resolved as a resource.
        if ( !tnsOraFile.isAbsolute() ) {
            // A relative name is resolved through the ini loader, giving both a file path and a
            // resource stream; a real file at that path wins over the stream.
            try {
                //  get the absolute pathname to the file
                String absolutePathname = IniFileLoader.getAbsoluteFileName(tnsOra);
                //  get a stream for the actual resource, looked up by its relative name
                resourceInputStream = IniFileLoader.getInputStream(tnsOra, absolutePathname);
                //  now with the absolute path and the stream, recreate a file.  
                tnsOraFile = new File(absolutePathname);
                
            } catch ( IOException ex ) {
                // Loading still continues, so a readable stream may still populate the map while
                // every lookup reports this saved failure.
                sSavedException = ex;
            }
        }
        
        StringBuffer fileDataBuffer = new StringBuffer(1000);
        
        try {
            // Read entire file in as string
            String line;
            BufferedReader reader = null;
            
            if (tnsOraFile != null && tnsOraFile.exists() ) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(tnsOraFile)));
            } else if ( resourceInputStream != null ) {
                reader = new BufferedReader(new InputStreamReader(resourceInputStream));
            }

            if ( reader != null ) {
                while((line=reader.readLine()) != null) {
                    // Comment lines and blank lines are dropped and the rest trimmed and
                    // concatenated, so entries need no line structure.
                    if (line.startsWith("#") == false) {
                        if (line.trim().length() != 0) {
                            fileDataBuffer.append(line.trim());
                        }
                    }
                }
    
                reader.close();
            } else {
                //  in this case, there was nothing to read.  return out.
                if (sE1Logger.isDebug()) {
                    sE1Logger.debug(LogUtils.SYS_JDBJ,"Oracle TNS file specified in jdbj.ini does not exist",null,null,null);
                }
                return;
            }
            
            String fileDataString = fileDataBuffer.toString();
            
            String key = null;
            String value = null;
            int len = fileDataString.length();
            int valStart = 0;
            int parenCount = 0;
            char c;
            
            for(int x=0;x < len;x++) {
                c = fileDataString.charAt(x);
                
                // Parse: key1=(value1...) key2=(value2...)
                
                if (c == '=' && parenCount == 0) {
                    // Found the end of a key
                    key = fileDataString.substring(valStart,x);
                    valStart = x + 1;
                }
                else if (c == '(') {
                    parenCount++;
                }
                else if (c == ')') {
                    parenCount--;
                    
                    if (parenCount == 0) {
                        // End of the value; the character following it is not examined
                        x++;
                        value = fileDataString.substring(valStart,x);
                        // A later entry with the same lower-cased name replaces an earlier one.
                        sOraTNS.put(key.trim().toLowerCase(),value);
                        valStart = x;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any parse failure, such as a value with no key, is saved and makes every later
            // getTNS call fail.
            sSavedException = e;
        }
    }
}
