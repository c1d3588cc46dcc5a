/*
 * Groups a table's JDBIndexInfo entries by index name. matchColumns walks the stored indexes and
 * reports the name of the first one whose ordered columns equal the given names.
 */
package com.brivoza.database.base;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is e data object which encapsulates the different key accesces of a table.
 *
 */
public class JDBIndexMap implements Serializable
{
	private Map mContents = null;
	
	/**
	 * Constructor for JDBIndexMap.
	 */
	public JDBIndexMap()
	{
		super();
		mContents= new HashMap();
	}

	public JDBIndexInfo getIndexInfo(String indexName)
	{
		return (JDBIndexInfo) mContents.get(indexName);
	}	
	
	public void add(JDBIndexInfo indexInfo)
	{
		// Keyed by index name, so adding a second index with the same name replaces the first.
		mContents.put(indexInfo.getIndexName(), indexInfo);	
	}
	
	public Set getIndexNames()
	{
		return mContents.keySet();
	}
	
	public int size()
	{
		return mContents.size();
	}
	
	public String matchColumns(String[] columnNames)
	{
		boolean match = false;
		String key = null;
		Iterator it = null;
		
		// The loop stops at the first match. HashMap iteration order is unspecified, so when
		// several indexes match, which name is returned is not fixed.
		for(it = getIndexNames().iterator(); it.hasNext() && !match;)
		{
			key = (String) it.next();
			match = getIndexInfo(key).isColumnsMatched(columnNames);
		}
		
		// key holds the last name inspected, so it is returned only if that index matched; an
		// empty map yields null.
		return ( (match) ? key : null);
	}
	
}
