package com.brivoza.database.services.datadictionary;

import com.brivoza.database.base.JDBException;

/**
 * Looks up items by name, and the lookup can fail with JDBException.
 */
public interface IDataDictionaryLookup
{
	/**
	 * Return a data dictionary item by the item name.
	 * @param pItemName Data Item name.
	 * @return Data Dictionary item.
	 * @throws JDBException
	 */
	public IDataDictionaryItem getDataDictionaryItem(String pItemName) throws JDBException;
}
