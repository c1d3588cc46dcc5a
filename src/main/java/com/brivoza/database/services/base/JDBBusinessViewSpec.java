/*
 * Converts a join tree and a field list into a native business-view description. Each field
 * becomes a column reference qualified by its database object's name. The join chain is flattened
 * into one vector of join items, and the join's participants supply the table list. The field and
 * join conversions run as static helpers inside the super call, and the tables are set only after
 * the superclass is built.
 */
package com.brivoza.database.services.base;

import com.brivoza.base.spec.BusViewInfo;
import com.brivoza.base.spec.DBRef;
import com.brivoza.base.spec.JoinInfo;
import com.brivoza.base.spec.JoinItem;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBJoin;
import com.brivoza.database.base.JDBJoinSelection;
import com.brivoza.database.base.JDBJoinType;

import java.util.Vector;

/*
 * This is a simple convenience class for creating business view specs.
 * It takes a list of JDBFields and a JDBJoin and translates it to a
 * native BusViewInfo object.
 */
public class JDBBusinessViewSpec extends BusViewInfo {
    /**
     * Kind code given to every JoinInfo built here, whatever join types its items carry.
     */
    private static final int JOIN_KIND              = 0;

    public JDBBusinessViewSpec(String name, JDBJoin join, JDBField[] fields) {
        // The helpers must be static because they run before the superclass constructor; a null
        // join or null fields array throws NullPointerException here. The third superclass
        // argument is always null.
        super(name, fieldsToVector(fields), null, newJoinInfo(join));
        // Table names keep the order of join.getParticipants(), and duplicates are not removed.
        setTables(tablesToVector(join.getParticipants()));
    }
    private static DBRef fieldToDBRef(JDBField field) {
        // Pairs the column name with its owner's name, e.g. a field ID of an object named ORDERS
        // gives a reference to ID in ORDERS.
        return new DBRef(field.getField(), field.getDatabaseObject().getName());
    }
    private static Vector fieldsToVector(JDBField[] fields) {
        Vector refs = new Vector();
        for (int i = 0; i < fields.length; i++) {
            refs.add(fieldToDBRef(fields[i]));
        }
        return refs;
    }
    private static JoinInfo newJoinInfo(JDBJoin join) {
        Vector joinItems = new Vector();

        constructJoin(join, joinItems);
        return new JoinInfo(JOIN_KIND, joinItems);
    }
    // Nested joins are added first, so their items precede this join's items.
    private static void constructJoin(JDBJoin join, Vector joinItems) {
        JDBJoin innerJoin = join.getJoin();

        if (innerJoin != null) {
            constructJoin(innerJoin, joinItems);         
        }
        JDBJoinSelection[] joinSelections = join.getJoinSelections();
        // Computed once per join level, so every selection at this level shares one join type
        // code.
        byte nativeJoinType = newNativeJoinType(join.getJoinType());

        for (int i = 0; i < joinSelections.length; i++) {
            // One item per selection, made of the left field, the right-hand field, the operator
            // code and the join type code; a join with no selections adds no items of its own.
            joinItems.add(new JoinItem(
                    fieldToDBRef(joinSelections[i].getField()),
                    fieldToDBRef(joinSelections[i].getRHSField()),
                    newNativeOperator(joinSelections[i].getOperator()),
                    nativeJoinType));
        }
    }
    // Maps a comparison operator to its native code; -1 if unknown.
    private static byte newNativeOperator(JDBComparisonOp op) {
        // Constants are compared by identity, so a null operator falls through to the unknown code
        // instead of throwing.
        if (op == JDBComparisonOp.EQ) {
            return 0;
        } else if (op == JDBComparisonOp.LT) {
            return 1;            
        } else if (op == JDBComparisonOp.GT) {
            return 2;            
        } else if (op == JDBComparisonOp.LE) {
            return 3;            
        } else if (op == JDBComparisonOp.GE) {
            return 4;            
        } 
        return -1; 
    }
    // Maps a join type to its native code; -1 if unknown.
    private static byte newNativeJoinType(JDBJoinType type) {
        if (type == JDBJoinType.SIMPLE_JOIN) {
            return 0;            
        } else if (type == JDBJoinType.LEFT_OUTER_JOIN) {
            return 1;            
        } else if (type == JDBJoinType.RIGHT_OUTER_JOIN) {
            return 2;            
        } else if (type == JDBJoinType.FULL_JOIN) {
            return 3;            
        } else if (type == JDBJoinType.STANDARD_LEFT_OUTER_JOIN) { 
            return 4;

        } 
        return -1;
    }
    /**
     * Only the object names are kept, one entry per participant.
     */
    private static Vector tablesToVector(JDBDatabaseObject[] objects) {
        Vector names = new Vector();
        for (int i = 0; i < objects.length; i++) {
            names.add(objects[i].getName());
        }
        return names;
    }
}
