/*
 * Holds a single in-process registry of spec objects. The registry is filled once from the static
 * getSpecs() arrays of the classes listed in the constructor, then served by name. getInstance
 * creates it under a lock on the class object, and the constructor feeds each array through
 * addSpecs. addSpecs files tables, dictionary entries and business views under fully qualified
 * keys built by SpecType, and derives a composite entry for each table from dictionary entries
 * registered earlier. getSpec and doesSpecExist only read the map, keyed by
 * SpecReference.toString(), so a reference finds an entry only when that string matches the key
 * addSpecs built.
 */
package com.brivoza.database.services.bootstrap;

import com.brivoza.base.spec.BusViewInfo;
import com.brivoza.base.spec.DDInfo;
import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.services.serviceobj.F0004;
import com.brivoza.database.services.serviceobj.F0005;
import com.brivoza.database.services.serviceobj.F0005D;
import com.brivoza.database.services.serviceobj.F00085;
import com.brivoza.database.services.serviceobj.F00085A;
import com.brivoza.database.services.serviceobj.F0010;
import com.brivoza.database.services.serviceobj.F0092;
import com.brivoza.database.services.serviceobj.F00921;
import com.brivoza.database.services.serviceobj.F00922;
import com.brivoza.database.services.serviceobj.F00926;
import com.brivoza.database.services.serviceobj.F0093;
import com.brivoza.database.services.serviceobj.F0094;
import com.brivoza.database.services.serviceobj.F00941;
import com.brivoza.database.services.serviceobj.F00942;
import com.brivoza.database.services.serviceobj.F00950;
import com.brivoza.database.services.serviceobj.F0111;
import com.brivoza.database.services.serviceobj.F90701;
import com.brivoza.database.services.serviceobj.F907011;
import com.brivoza.database.services.serviceobj.F90703;
import com.brivoza.database.services.serviceobj.F90704;
import com.brivoza.database.services.serviceobj.F9200;
import com.brivoza.database.services.serviceobj.F9202;
import com.brivoza.database.services.serviceobj.F9203;
import com.brivoza.database.services.serviceobj.F9207;
import com.brivoza.database.services.serviceobj.F9210;
import com.brivoza.database.services.serviceobj.F9500001;
import com.brivoza.database.services.serviceobj.F9500003;
import com.brivoza.database.services.serviceobj.F9500004;
import com.brivoza.database.services.serviceobj.F95302;
import com.brivoza.database.services.serviceobj.F95303;
import com.brivoza.database.services.serviceobj.F95311;
import com.brivoza.database.services.serviceobj.F95321;
import com.brivoza.database.services.serviceobj.F95800;
import com.brivoza.database.services.serviceobj.F95820;
import com.brivoza.database.services.serviceobj.F95921;
import com.brivoza.database.services.serviceobj.F96031;
import com.brivoza.database.services.serviceobj.F9651;
import com.brivoza.database.services.serviceobj.F96511;
import com.brivoza.database.services.serviceobj.F983051;
import com.brivoza.database.services.serviceobj.F98305V;
import com.brivoza.database.services.serviceobj.F98306;
import com.brivoza.database.services.serviceobj.F9860;
import com.brivoza.database.services.serviceobj.F9861;
import com.brivoza.database.services.serviceobj.F986101;
import com.brivoza.database.services.serviceobj.F98611;
import com.brivoza.database.services.serviceobj.F9862;
import com.brivoza.database.services.serviceobj.F9865;
import com.brivoza.database.services.serviceobj.F98710;
import com.brivoza.database.services.serviceobj.F98711;
import com.brivoza.database.services.serviceobj.F98712;
import com.brivoza.database.services.serviceobj.F98713;
import com.brivoza.database.services.serviceobj.F98720;
import com.brivoza.database.services.serviceobj.F98740;
import com.brivoza.database.services.serviceobj.F98741;
import com.brivoza.database.services.serviceobj.F98743;
import com.brivoza.database.services.serviceobj.F98745;
import com.brivoza.database.services.serviceobj.F98750;
import com.brivoza.database.services.serviceobj.F98751;
import com.brivoza.database.services.serviceobj.F98752;
import com.brivoza.database.services.serviceobj.F98753;
import com.brivoza.database.services.serviceobj.F98760;
import com.brivoza.database.services.serviceobj.F98761;
import com.brivoza.database.services.serviceobj.F98762;
import com.brivoza.database.services.serviceobj.F98770;
import com.brivoza.database.services.serviceobj.F98811;
import com.brivoza.database.services.serviceobj.F989998;
import com.brivoza.database.services.serviceobj.F989999;
import com.brivoza.database.services.serviceobj.VJDBJEFPC;
import com.brivoza.database.services.serviceobj.VJDBJENV;
import com.brivoza.database.services.serviceobj.VJDBJPORTALROLES;
import com.brivoza.database.services.serviceobj.VJDBJROLE;
import com.brivoza.database.services.serviceobj.VJDBUSEENVROLE;
import com.brivoza.database.services.serviceobj.VSPEC;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class JDBBootstrapSpecMap implements SpecMap {

    /**
     * The one registry, set lazily inside getInstance and not replaced once created.
     */
    private static JDBBootstrapSpecMap INSTANCE;
    
    /**
     * Maps fully qualified spec names to TableInfo, JDBCompositeTableDDInfo, DDInfo or BusViewInfo
     * values; written only during construction and read afterwards.
     */
    private Map specMap = new HashMap();

    /**
     * Cached Class object of this type, used as the lock in getInstance and resolved by name on
     * first use.
     */
    static Class bootstrapSpecMapClass;
    
    public static JDBBootstrapSpecMap getInstance() throws JDBException {
        // The Class is read and cached outside the lock, so two first callers may each resolve it
        // by name before both synchronize on it.
        Class specMapClass = bootstrapSpecMapClass;
        if (specMapClass == null) {
            specMapClass = classForName("com.brivoza.database.services.bootstrap.JDBBootstrapSpecMap");
            bootstrapSpecMapClass = specMapClass;
        }
        synchronized(specMapClass) {
            // If the constructor throws, INSTANCE stays null and the next call runs the whole
            // bootstrap again.
            if (INSTANCE == null) {
                INSTANCE = new JDBBootstrapSpecMap();
            }
            
            return INSTANCE;
        }
    }
    
    /**
     * Registration order matters: a table's composite entry picks up only dictionary entries
     * already in the map, so arrays whose tables use dictionary entries need to come after the
     * arrays that register them. A later array that reuses a key replaces the earlier value.
     */
    private JDBBootstrapSpecMap() throws JDBException {
        // bootstrap with static specs
        addSpecs(F00085.getSpecs());
        addSpecs(F00085A.getSpecs());
        addSpecs(F0010.getSpecs());
        addSpecs(F0004.getSpecs());
        addSpecs(F0005.getSpecs());
        addSpecs(F0005D.getSpecs());
        addSpecs(F0092.getSpecs());
        addSpecs(F00921.getSpecs());
        addSpecs(F00922.getSpecs());
        addSpecs(F00926.getSpecs());
        addSpecs(F0093.getSpecs());
        addSpecs(F0094.getSpecs());
        addSpecs(F00941.getSpecs());
        addSpecs(F00950.getSpecs());
        addSpecs(F0111.getSpecs());
        addSpecs(F9500001.getSpecs());
        addSpecs(F9500003.getSpecs());
        addSpecs(F9500004.getSpecs());
        addSpecs(F95302.getSpecs());
        addSpecs(F95303.getSpecs());
        addSpecs(F95311.getSpecs());
        addSpecs(F95321.getSpecs());
        addSpecs(F95800.getSpecs());
        addSpecs(F95820.getSpecs());
        addSpecs(F95921.getSpecs());
        addSpecs(F9200.getSpecs());
        addSpecs(F9202.getSpecs());
        addSpecs(F9203.getSpecs());
        addSpecs(F9207.getSpecs());
        addSpecs(F9210.getSpecs());
        addSpecs(F983051.getSpecs());
        addSpecs(F98305V.getSpecs());
        addSpecs(F9860.getSpecs());
        addSpecs(F9861.getSpecs());
        addSpecs(F9862.getSpecs());
        addSpecs(F98611.getSpecs());
        addSpecs(F986101.getSpecs());
        addSpecs(F9865.getSpecs());
        addSpecs(F989998.getSpecs());
        addSpecs(F989999.getSpecs());
        addSpecs(F98762.getSpecs());
        addSpecs(F98720.getSpecs());

        addSpecs(F98711.getSpecs());
        addSpecs(F98713.getSpecs());
        addSpecs(F98712.getSpecs());
        addSpecs(F98710.getSpecs());
        addSpecs(F98743.getSpecs());
        addSpecs(F98751.getSpecs());
        addSpecs(F98750.getSpecs());
        addSpecs(F98740.getSpecs());
        addSpecs(F98741.getSpecs());
        addSpecs(F98306.getSpecs());
        addSpecs(F98761.getSpecs());
        addSpecs(F98760.getSpecs());
        addSpecs(F98745.getSpecs());
        addSpecs(F98753.getSpecs());
        addSpecs(F98752.getSpecs());
        addSpecs(F98770.getSpecs());
        addSpecs(F98811.getSpecs());
        
        addSpecs(F00942.getSpecs());
        addSpecs(VJDBJEFPC.getSpecs());
        addSpecs(VJDBJPORTALROLES.getSpecs());
        addSpecs(VJDBJROLE.getSpecs());
        addSpecs(VJDBUSEENVROLE.getSpecs());
        addSpecs(VJDBJENV.getSpecs());

        addSpecs(VSPEC.getSpecs());

        addSpecs(F90701.getSpecs());
        addSpecs(F907011.getSpecs());
        addSpecs(F90704.getSpecs());
        addSpecs(F90703.getSpecs());
		addSpecs(F9651.getSpecs());
		addSpecs(F96511.getSpecs());
        addSpecs(F96031.getSpecs());
  }
    
    /**
     * Dispatches each element on its runtime type; elements processed before an unknown type stay
     * in the map when the BOOTSTRAP_ERROR exception propagates out of the constructor.
     */
    private void addSpecs(Object[] specs) throws JDBException {
        for (int index = 0; index < specs.length; index++) {
            if (specs[index] instanceof TableInfo) {
                TableInfo tableInfo = (TableInfo) specs[index];
                String objectName = tableInfo.getTableName();
                
                // The raw table spec goes under the TABLE key and a composite under the
                // COMPOSITE_TABLE key of the same table name, so each table gets two entries.
                specMap.put(SpecType.TABLE.getFullyQualifiedObjectName(objectName), tableInfo);
                
                Vector columns = tableInfo.getColumns();
                // One slot per column, in the columns' order; for a table with three column names
                // the array has three entries, the i-th being the dictionary entry filed under
                // that column's DICT key.
                DDInfo[] ddInfos = new DDInfo[columns.size()];
                
                // column dictionary specs are taken from those already registered
                for (int i = 0; i < ddInfos.length; i++) {
                    // A column matches a dictionary entry when its name equals the alias under
                    // which that DDInfo was filed, since both keys are built with SpecType.DICT.
                    String temp = (String) columns.elementAt(i);
                    // HashMap.get returns null for a column with no registered dictionary entry,
                    // so that slot of the composite is null rather than an error.
                    ddInfos[i] = (DDInfo) specMap.get(SpecType.DICT.getFullyQualifiedObjectName(temp));
                }
                
                JDBCompositeTableDDInfo jdbCompositeTableDDInfo = new JDBCompositeTableDDInfo(tableInfo, ddInfos);
                specMap.put(SpecType.COMPOSITE_TABLE.getFullyQualifiedObjectName(objectName), jdbCompositeTableDDInfo);
            } else if (specs[index] instanceof DDInfo) {
                // Dictionary entries are keyed by their alias, not by any table name.
                specMap.put(SpecType.DICT.getFullyQualifiedObjectName(((DDInfo) specs[index]).getAlias()), specs[index]);
            } else  if (specs[index] instanceof BusViewInfo) {
                // Views are keyed by the value of getIDBob(), which must be a String or the cast
                // fails with ClassCastException.
                specMap.put(SpecType.VIEW.getFullyQualifiedObjectName((String)((BusViewInfo) specs[index]).getIDBob()), specs[index]);
			} else {
                // Any element that is not a TableInfo, DDInfo or BusViewInfo aborts the bootstrap.
                throw new JDBException(JDBErrorCode.BOOTSTRAP_ERROR);
            }
        }
    }
    
    /**
     * Returns the stored object as is, leaving the cast to the caller; a missing key raises
     * SPEC_NOT_FOUND_WITH_TYPE carrying the reference's name and type.
     */
    public Object getSpec(final SpecReference specReference) throws SpecException {
        final String specName = specReference.toString();
        Object specObject = specMap.get(specName);

        if (specObject == null) {
            throw new SpecException(JDBErrorCode.SPEC_NOT_FOUND_WITH_TYPE, specReference.getName(),
                                    specReference.getType());
        }

        return specObject;
    }

    /**
     * Uses the same key as getSpec but answers false for an absent entry instead of throwing;
     * since addSpecs stores no null values, a null lookup always means absence.
     */
    public boolean doesSpecExist(final SpecReference specReference) throws SpecException {
        final String specName = specReference.toString();
        return (specMap.get(specName) != null);
    }

    /**
     * Wraps a ClassNotFoundException in a NoClassDefFoundError with the original as its cause, so
     * callers get an unchecked error instead of a checked exception.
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
