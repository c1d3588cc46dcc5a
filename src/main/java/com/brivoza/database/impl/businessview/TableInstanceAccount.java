package com.brivoza.database.impl.businessview;

import java.util.HashMap;

/**
 * Supplies the instance number of each access of a specific table.
 */
class TableInstanceAccount
{
	/**
	 * Table name along with number of the latest access.
	 */
	private HashMap mNumOfTableAccess = new HashMap();
	
	public TableInstanceAccount()
	{
	}
	
	/**
	 * Obtains table instance account.
	 * 
	 * @param tableName
	 *            table name of instance.
	 * 
	 * @return instance number of this access of the table (starting with 0;
	 *         each further access gets the previous number plus one).
	 */
	public int getInstanceCount(String tableName)
	{
		// The first access to a table returns 0 and each later access returns one more: 0, 1, 2
		// and so on.
		int returnInt = 0;
		
		// A table name is stored on its first access only; counting starts with the next call.
		if (mNumOfTableAccess.get(tableName) == null)
		{
			mNumOfTableAccess.put(tableName, new Integer(0));
		}
		else
		{
			returnInt = ((Integer) mNumOfTableAccess.get(tableName)).intValue();
			mNumOfTableAccess.put(tableName, new Integer(++returnInt));
		}
		
		return returnInt;
	}

}
