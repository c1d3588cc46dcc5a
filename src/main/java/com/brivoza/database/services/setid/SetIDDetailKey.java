package com.brivoza.database.services.setid;

import com.brivoza.base.util.Prototype;
import com.brivoza.database.services.base.JDBBaseServiceKey;
import com.brivoza.database.services.base.JDBServiceKey;

import java.util.Objects;

/**
 * Key of a Set ID detail row: set ID, table group, table group type, the two table group keys
 * and the table group key value.
 * 
 * When looking up Set ID details this key object is passed to the service to retrieve
 * the value(s) for the given key.
 * 
 * Applicable as: Prototype.
 */
class SetIDDetailKey extends JDBBaseServiceKey implements JDBServiceKey,Prototype {
    private String setID;
    private String tableGroup;
    private String tableGroupType;
    private String tableGroupKey1;
    private String tableGroupKey2;
    private String tableGroupKeyValue;

	/**
	 * -1 marks the hash as not yet computed. A key whose real hash is -1 is recomputed on every
	 * call, which costs time but gives the same value.
	 */
	private int hashCode = -1;

    /**
     * default construction
     */
    SetIDDetailKey() { /* nothing */ }
    
	/**
	 * Every part except tableGroupKeyValue must be non-null before the key is hashed or compared,
	 * since equals and calculateHashCode call methods on them directly; the no-argument
	 * constructor leaves all of them null.
	 */
	SetIDDetailKey(
			String setID,
			String tableGroup,
			String tableGroupType,
			String tableGroupKey1,
			String tableGroupKey2,
			String tableGroupKeyValue)
    {
		this.setID = setID;
		this.tableGroup = tableGroup;
		this.tableGroupType = tableGroupType;
		this.tableGroupKey1 = tableGroupKey1;
		this.tableGroupKey2 = tableGroupKey2;
		this.tableGroupKeyValue = tableGroupKeyValue;
    }
    
	String getSetID()  { return setID; }
	String getTableGroup() { return tableGroup; }
	String getTableGroupType() { return tableGroupType; }
	String getTableGroupKey1() { return tableGroupKey1; }
	String getTableGroupKey2() { return tableGroupKey2; }
	String getTableGroupKeyValue() { return tableGroupKeyValue; }

    @Override
	public boolean equals(Object obj) {
    	if (obj == this)
    		return true;
    	
        if (!(obj instanceof SetIDDetailKey)) {
            return false;
        }
        
        SetIDDetailKey oKey = (SetIDDetailKey) obj;
        
        // check hash codes - if different then objects cannot be equal
        if (oKey.hashCode() != hashCode())
        	return false;

        // tableGroupKeyValue alone may be null, so it goes through Objects.equals; a null there
        // equals only another null.
        return setID.equals(oKey.setID) && tableGroup.equals(oKey.tableGroup) && 
        	tableGroupType.equals(oKey.tableGroupType) && tableGroupKey1.equals(oKey.tableGroupKey1) &&
        	tableGroupKey2.equals(oKey.tableGroupKey2) && Objects.equals(tableGroupKeyValue, oKey.tableGroupKeyValue);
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
    	int result = 17;
    	// Each part is folded in turn, so order matters and swapping two values changes the hash.
    	// With setID "A" this step gives 37 * 17 + 65 = 694.
    	result = 37 * result + setID.hashCode();
    	result = 37 * result + tableGroup.hashCode();
    	result = 37 * result + tableGroupType.hashCode();
    	result = 37 * result + tableGroupKey1.hashCode();
    	result = 37 * result + tableGroupKey2.hashCode();
    	result = 37 * result + Objects.hashCode(tableGroupKeyValue);
        return result;
    }
    
    /**
     * Prototype implementation.
     *  
     * @return Object
     */
    public Object newCopy() {
    	// The cached hash is not carried over; the copy computes it on first use. Strings are
    	// immutable, so sharing them is enough.
    	return new SetIDDetailKey(setID,tableGroup,tableGroupType,tableGroupKey1,tableGroupKey2,tableGroupKeyValue);
    }

    /**
     * Sets the set ID.
     *  
     * @param setID
     */
    void setSetID(String setID) {
    	// Changing any part of a key held in a hash map or set strands it in its old bucket, so
    	// change keys only before they are stored.
    	this.setID = setID;
    	
    	hashCode = -1;  // force re-calculation
    }

    /**
     * Sets the table group.
     *  
     * @param tableGroup
     */
    void setTableGroup(String tableGroup) {
    	this.tableGroup = tableGroup;
    	
    	hashCode = -1;  // force re-calculation
    }

    /**
     * Sets the table group type.
     *  
     * @param tableGroupType
     */
    void setTableGroupType(String tableGroupType) {
    	this.tableGroupType = tableGroupType;
    	
    	hashCode = -1;  // force re-calculation
    }

    /**
     * Sets the first table group key.
     *  
     * @param tableGroupKey1
     */
    void setTableGroupKey1(String tableGroupKey1) {
    	this.tableGroupKey1 = tableGroupKey1;
    	
    	hashCode = -1;  // force re-calculation
    }

    /**
     * Sets the second table group key.
     *  
     * @param tableGroupKey2
     */
    void setTableGroupKey2(String tableGroupKey2) {
    	this.tableGroupKey2 = tableGroupKey2;
    	
    	hashCode = -1;  // force re-calculation
    }

    /**
     * Sets the table group key value.
     *  
     * @param tableGroupKeyValue
     */
    void setTableGroupKeyValue(String tableGroupKeyValue) {
    	this.tableGroupKeyValue = tableGroupKeyValue;
    	
    	hashCode = -1;  // force re-calculation
    }

    /**
     * toString method: creates a String representation of this class containing all key fields.
     *
     * @return the String representation
     */
    public String toString() {
        // Parts are joined with '_' and null prints as "null", so the text is for display: values
        // containing '_' can print alike for different keys.
        StringBuffer sb = new StringBuffer(100);
        sb.append(setID);
        sb.append('_');
        sb.append(tableGroup);
        sb.append('_');
        sb.append(tableGroupType);
        sb.append('_');
        sb.append(tableGroupKey1);
        sb.append('_');
        sb.append(tableGroupKey2);
        sb.append('_');
        sb.append(tableGroupKeyValue);
        return sb.toString();
    }
}
