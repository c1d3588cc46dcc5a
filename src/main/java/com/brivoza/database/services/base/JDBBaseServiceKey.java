package com.brivoza.database.services.base;

/**
 * Base class for service keys that name exactly one cached item.  Such a key
 * is not primable, it is only a partial of an equal key, and it has no
 * partial keys of its own.  Subclasses supply equals, hashCode and newCopy.
 */
public abstract class JDBBaseServiceKey implements JDBServiceKey
{
	public boolean isPrimable()
	{
		// Never primable, so get ignores the prime flag for these keys and never marks them
		// primed.
		return false;
	}

	public boolean isPartialOf(JDBServiceKey pServiceKey)
	{
		// With no partials, a delete through an update service removes only this key's own entry.
		return equals(pServiceKey);
	}

	public JDBServiceKey[] getPartials()
	{
		return new JDBServiceKey[0];
	}
}
