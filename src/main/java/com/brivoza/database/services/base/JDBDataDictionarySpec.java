package com.brivoza.database.services.base;

import com.brivoza.base.spec.DDInfo;
import com.brivoza.database.base.JDBField;

/*
 * This is just a convenience class for creating native DDInfo objects.
 */
public class JDBDataDictionarySpec extends DDInfo {

    // Create a default DD item, using the JDBField's name as the alias.
    public JDBDataDictionarySpec(JDBField field, int length, int type) {
        // The alias is the field's column name, so two fields with the same column name give the
        // same alias.
        setAlias(field.getField());
        setLength(length);
        setType(type);
    }
    public JDBDataDictionarySpec(JDBField field, String alias, String longName,
        int type, int length, int decimals, int dispDecimals, int currency,
        String dfltValue) {
        // The field argument is not read here; only the explicit values shape the item.
        setAlias(alias);
        setLongName(longName);
        setType(type);
        setLength(length);
        setDecimals(decimals);
        setDispDecimals(dispDecimals);
        setCurrency(currency);
        setDfltValue(dfltValue);
    }
}
