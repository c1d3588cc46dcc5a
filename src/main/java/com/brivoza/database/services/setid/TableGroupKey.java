package com.brivoza.database.services.setid;

import com.brivoza.base.util.Prototype;
import com.brivoza.database.services.base.JDBBaseServiceKey;
import com.brivoza.database.services.base.JDBServiceKey;

/**
 * Key of a table group definition row in the F95311: the two table group keys and the
 * table group type.
 * 
 * Applicable as: Prototype.
 */
class TableGroupKey extends JDBBaseServiceKey implements JDBServiceKey,Prototype {
    private String tableGroupKey1;
    private String tableGroupKey2;
    private String tableGroupType;

	/**
	 * -1 means not yet calculated. A key whose real hash is -1 is recalculated on each call, which
	 * is slower but still correct.
	 */
	private int hashCode = -1;

    /**
     * default construction
     */
    TableGroupKey() { /* nothing */ }
    
	TableGroupKey(String tableGroupKey1, String tableGroupKey2, String tableGroupType)
    {
		this.tableGroupKey1 = tableGroupKey1;
		this.tableGroupKey2 = tableGroupKey2;
		this.tableGroupType = tableGroupType;
    }
    
	String getTGKey1() { return tableGroupKey1; }
	String getTGKey2() { return tableGroupKey2; }
	String getTGType() { return tableGroupType; }

    @Override
	public boolean equals(Object obj) {
    	if (obj == this)
    		return true;
    	
        if (!(obj instanceof TableGroupKey)) {
            return false;
        }
        
        TableGroupKey oKey = (TableGroupKey) obj;
        
        // check hash codes - if different then objects cannot be equal
        if (oKey.hashCode() != hashCode())
        	return false;

        return tableGroupKey1.equals(oKey.tableGroupKey1) && tableGroupKey2.equals(oKey.tableGroupKey2) && 
        	tableGroupType.equals(oKey.tableGroupType);
    }
    
    /**
     * Returns the cached hash code, calculating it when needed.
     *
     * @return int
     */
    public int hashCode() {
    	// get out early if already calculated
    	if (hashCode == -1)
    		hashCode = calculateHashCode();
    	
    	return hashCode;
    }
    
    /**
     * hash will be a function of all constituent parts
     *
     * @return int
     */
    private int calculateHashCode() {    		
    	// All three parts must be non-null, or this throws NullPointerException; equals calls
    	// hashCode first, so it throws too. Since 17*37^3 = 861101, the result is 861101 + 1369*h1
    	// + 37*h2 + h3, where h1, h2 and h3 are the hash codes of key 1, key 2 and the type. The
    	// sum wraps on int overflow.
    	int result = 17;
    	result = 37 * result + tableGroupKey1.hashCode();
    	result = 37 * result + tableGroupKey2.hashCode();
    	result = 37 * result + tableGroupType.hashCode();
        return result;
    }
    
    /**
     * Prototype implementation.
     *  
     * @return Object
     */
    public Object newCopy() {
    	// The copy starts with hashCode -1 and calculates its own hash on first use.
    	return new TableGroupKey(tableGroupKey1,tableGroupKey2,tableGroupType);
    }

    /**
     * Sets the first table group key.
     *  
     * @param tgKey1
     */
    void setTGKey1(String tgKey1) {
    	this.tableGroupKey1 = tgKey1;
    	
    	hashCode = -1;  // force re-calculation
    }

    /**
     * Sets the second table group key.
     *  
     * @param tgKey2
     */
    void setTGKey2(String tgKey2) {
    	this.tableGroupKey2 = tgKey2;
    	
    	hashCode = -1;  // force re-calculation
    }

    /**
     * Sets the table group type.
     *  
     * @param tgType
     */
    void setTGType(String tgType) {
    	this.tableGroupType = tgType;
    	
    	hashCode = -1;  // force re-calculation
    }

    /**
     * Compares two objects, treating two nulls as equal.
     *
     * @param o1
     * @param o2
     * @return boolean
     */
    private static final boolean nullSensitiveCompare(Object o1, Object o2)
    {
    	// check null before calling equals method
    	if (o1 == null)
    		return (o2 == null);
    	else if (o2 == null)
    		return false;  // already checked o1 != null
    	else
    		return o1.equals(o2);
    }
    
    /**
     * toString method: creates a String representation of this class containing all key fields.
     *
     * @return the String representation
     */
    public String toString() {
        // Gives key1-key2-type, for example "A-B-C". A null part prints as "null".
        StringBuffer sb = new StringBuffer(50);
        sb.append(tableGroupKey1);
        sb.append('-');
        sb.append(tableGroupKey2);
        sb.append('-');
        sb.append(tableGroupType);
        return sb.toString();
    }
}
