/*
 * Turns one row of field values, read through the F9500001 field list, into a CFRConfigEntry,
 * choosing one of three constructors by the trimmed config code. Codes 1, 2, 3, 4 and 7 yield a
 * toggle-and-text entry, code 6 a signature entry and code 5 a data source and shadow table entry;
 * any other code is rejected. getFields and getType tell the caller which fields to supply and
 * which class newObject returns. INSTANCE is the only instance, since the constructor is private.
 */
package com.brivoza.database.services.cfrconfig;

import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.services.base.JDBServiceDataFactory;
import com.brivoza.database.services.serviceobj.F9500001;

import java.math.BigDecimal;
import java.security.InvalidParameterException;

class CFRConfigDataFactory implements JDBServiceDataFactory {

    static final JDBServiceDataFactory INSTANCE = new CFRConfigDataFactory();
    
    public JDBField[] getFields() {
        return F9500001.FIELDS;
    }
    
    public Class getType() {
        // Resolves the entry class by name on the first call and keeps it in cfrConfigEntryClass
        // for later calls.
        return cfrConfigEntryClass == null? (cfrConfigEntryClass = classForName("com.brivoza.database.services.cfrconfig.CFRConfigEntry")) : cfrConfigEntryClass;
    }
    
    public Object newObject(final JDBFieldMap fieldMap) throws JDBException {
        String configCode = fieldMap.getString(F9500001.CONFIG_CODE_FIELD);
        // A null code becomes empty, which matches no branch and ends in the exception; trimming
        // lets a padded value such as "6 " select the signature branch.
        configCode        = (configCode == null) ? "" : configCode.trim();
        
        if (configCode.equals("2") || configCode.equals("1") || configCode.equals("3") || configCode.equals("4") || configCode.equals("7")) {
            Object obj = fieldMap.getValue(F9500001.TOGGLE_FIELD);
            
            // Both branches call intValue, which drops any fraction, so 2.9 gives 2; a null value
            // fails the instanceof test, takes the else branch and gives 0.
            int toggle = 0;
            if (obj instanceof BigDecimal) {
                toggle = (obj==null) ? 0 : ((BigDecimal) obj).intValue();
            } else {
                toggle = (obj==null) ? 0 : ((Number) obj).intValue();
            }
            
            String text = fieldMap.getString(F9500001.TEXT_MESSAGE_FIELD);
            text        = (text == null) ? "" : text.trim();
            
            return new CFRConfigEntry(configCode, toggle, text);
        } else if (configCode.equals("6")) {
            Object obj                  = null;
            int numberOfSignature       = 0;
            boolean passThroughEnabled  = false;
            int prepopulatedUser        = 0;
            int reasonCode1             = 0;
            int reasonCode2             = 0;
            int excludeSignature        = 0;
            String textMessage          = "";
            String approverRole1        = "";
            String approverRole2        = "";
            String realUser             = "";
            
            obj   = fieldMap.getValue(F9500001.NUMBER_SIGNATURE_FIELD);
            
            if (obj instanceof BigDecimal) {
                numberOfSignature = (obj == null) ? 0 : ((BigDecimal) obj).intValue();
            } else {
                numberOfSignature = (obj == null) ? 0 : ((Number) obj).intValue();
            }
            
            if (numberOfSignature > 0) {
                obj                     = fieldMap.getValue(F9500001.DEFAULT_USER_FIELD);
                if (obj instanceof BigDecimal) {
                    // Pass-through is on only when the value equals exactly 1, so 1 or 1.0 gives
                    // true while 2 or 0.5 gives false.
                    passThroughEnabled      = (((BigDecimal) obj).doubleValue() == 1) ? true : false;
                } else {
                    passThroughEnabled      = (((Number) obj).doubleValue() == 1.0) ? true : false;
                }
                
                obj                     = fieldMap.getValue(F9500001.DEFAULTUSER_PREPOPULATED_FIELD);
                if (obj instanceof BigDecimal) {
                    prepopulatedUser        = ((BigDecimal) obj).intValue();
                } else {
                    prepopulatedUser        = ((Number) obj).intValue();
                }
                
                // These three values are read through tagMathNumeric.getIntValue rather than as
                // Number.
                reasonCode1             = ((tagMathNumeric)fieldMap.getValue(F9500001.REASON_CODE1_FIELD)).getIntValue();
                reasonCode2             = ((tagMathNumeric)fieldMap.getValue(F9500001.REASON_CODE2_FIELD)).getIntValue();
                excludeSignature        = ((tagMathNumeric)fieldMap.getValue(F9500001.EXCLUDE_SIGNATURE_FIELD)).getIntValue();
                // Unlike the role and user strings, the message is kept as returned, without
                // trimming or a null-to-empty default.
                textMessage             = fieldMap.getString(F9500001.TEXT_MESSAGE_FIELD);
                
                approverRole1           = fieldMap.getString(F9500001.ROLE_ONE_FIELD);
                approverRole1           = (approverRole1 == null) ? "" : approverRole1.trim();
                
                approverRole2           = fieldMap.getString(F9500001.ROLE_TWO_FIELD);
                approverRole2           = (approverRole2 == null) ? "" : approverRole2.trim();
                
                realUser                = fieldMap.getString(F9500001.REALTIME_REPORT_FIELD);
                realUser                = (realUser == null) ? "" : realUser.trim();
            }
                    
            // This constructor does not set the config code, so the resulting entry's config code
            // stays null.
            return new CFRConfigEntry(numberOfSignature, passThroughEnabled, excludeSignature, reasonCode1,
                                      reasonCode2, textMessage, prepopulatedUser, approverRole1, approverRole2, realUser);
        } else if (configCode.equals("5")) {
            String dataSource           = fieldMap.getString(F9500001.DATASOURCE_FIELD);
            dataSource                  = (dataSource == null) ? "" : dataSource.trim();
            
            String shadowTable          = fieldMap.getString(F9500001.SHADOW_TABLE_FIELD);
            shadowTable                 = (shadowTable == null) ? "" : shadowTable.trim();
            
            // The auditing flag is read through tagMathNumeric, like the reason codes in the code
            // 6 branch.
            int tableAuditingFlag       = ((tagMathNumeric)fieldMap.getValue(F9500001.AUDITING_ENABLED_FIELD)).getIntValue();
            
            return new CFRConfigEntry(dataSource, shadowTable, tableAuditingFlag);
        }
        else {
            // InvalidParameterException is unchecked, so it escapes without being declared
            // alongside JDBException.
            throw new InvalidParameterException("Invalid Configcode");
        }
    }
    
    private CFRConfigDataFactory() {}

    static Class cfrConfigEntryClass;
    
    /**
     * Rethrows a missing class as NoClassDefFoundError with the ClassNotFoundException as its
     * cause.
     */
    static Class classForName(String s) {
        Class loadedClass;
        try {
            loadedClass = Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
        return loadedClass;
    }
}
