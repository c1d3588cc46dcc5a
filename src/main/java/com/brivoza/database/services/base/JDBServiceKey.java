package com.brivoza.database.services.base;

/**
 * The JDBServiceKey contains values from the key used to describe a particular item within a table
 * (or tables if joins are used) which can then be used to construct a selection to retrieve the
 * appropriate result set.
 */
public interface JDBServiceKey
{
	/**
	 * Returns a copy independent of this key, so it can be stored as a cache key.
	 */
	public Object newCopy();

	/**
	 * Indicates if the data returned by the service key's use should be
	 * primed (and thus select methods need to retrieve all possible data). 
	 */
	public boolean isPrimable();

	/**
	 * Evaluates the service key to see if it is present within another service
	 * key (e.g. if this service key is all or a part of the argument).
	 * 
	 * @param pServiceKey
	 *            A service key (potentially this same service key).
	 * @return True if this service key is a partial of the given key.
	 */
	public boolean isPartialOf(JDBServiceKey pServiceKey);
	
	/**
	 * The returned keys are expected to be ones for which this key tests true in isPartialOf. This
	 * rests only on the name.
	 */
	public JDBServiceKey[] getPartials();
}
