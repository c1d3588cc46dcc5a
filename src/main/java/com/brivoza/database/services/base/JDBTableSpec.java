/*
 * Builds native table descriptions from field arrays, passing on only each field's column name.
 * The table name is given as both the first and second superclass arguments, and the fifth is
 * always 0. The constructors differ in whether extra fields, primary keys and index information
 * are supplied. When extras or keys are absent, empty vectors are used, and secondary columns are
 * empty in every constructor.
 */
package com.brivoza.database.services.base;

import com.brivoza.base.spec.TableInfo;
import com.brivoza.database.base.JDBField;

import java.util.Hashtable;
import java.util.Vector;

/*
 * This is just a convenience class for creating native TableInfo objects
 * from JDBFields.
 */
public class JDBTableSpec extends TableInfo {
    public JDBTableSpec(String name, String description, JDBField[] fields) {
        super(name, name, description, fieldsToVector(fields),
              0, new Vector());
        // Set to empty vectors explicitly, since this constructor takes no key fields.
        setPrimaryKeys(new Vector());
        setSecColumns(new Vector());
    }
    public JDBTableSpec(String name, String description, JDBField[] fields,
        JDBField[] extraFields) {
        super(name, name, description, fieldsToVector(fields),
              0, fieldsToVector(extraFields));
        setPrimaryKeys(new Vector());
        setSecColumns(new Vector());
    }
    public JDBTableSpec(String name, String description, JDBField[] fields,
            JDBField[] primaryKeys, Hashtable indexInfos) {
        super(name, name, description, fieldsToVector(fields),
              0, new Vector());
        setPrimaryKeys(fieldsToVector(primaryKeys));
        // Index information is set only by the constructors that receive it, and the Hashtable is
        // passed through as given.
        setIndexInfos(indexInfos);
        setSecColumns(new Vector());
    }
    public JDBTableSpec(String name, String description, JDBField[] fields,
            JDBField[] extraFields,
            JDBField[] primaryKeys, Hashtable indexInfos) {
        super(name, name, description, fieldsToVector(fields),
              0, fieldsToVector(extraFields));
        setPrimaryKeys(fieldsToVector(primaryKeys));
        setIndexInfos(indexInfos);
        setSecColumns(new Vector());
    }
    /**
     * Unlike the business-view helper, the owning object's name is dropped here; a null array
     * throws NullPointerException, so callers without extras must use the constructors that omit
     * them.
     */
    private static Vector fieldsToVector(JDBField[] fields) {
        Vector names = new Vector();
        for (int i = 0; i < fields.length; i++) {
            names.add(fields[i].getField());
        }
        return names;
    }
}
