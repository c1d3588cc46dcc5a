package com.brivoza.database.impl.condensed;

import com.brivoza.database.base.JDBDatabaseObject;

/**
 * Parameters of a single database operation.
 */
public interface JDBParameters
{
	/**
	 * Returns the database object associated with a particular operation.
	 * 
	 * @return the database object associated with a particular operation.
	 */
	public JDBDatabaseObject getDatabaseObject();
	
	/**
	 * Obtains name of operation for which this parameters object contains
	 * the relevant data.
	 * 
	 * @return name of operation for which this parameters object contains the
	 * relevant data.
	 */
	public String getOperationName();
	
	/**
	 * Returns control for writing audit entries.
	 * 
	 * @return control for writing audit entries. 
	 */
	public int getAuditStatus();
	
	/**
	 * Sets control for writing audit entries.
     * 
	 * @param auditStatus new value to which this should be set.
	 */
	public void setAuditStatus(int auditStatus);	
}
