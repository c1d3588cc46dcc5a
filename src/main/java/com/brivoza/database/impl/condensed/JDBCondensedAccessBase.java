package com.brivoza.database.impl.condensed;

import com.brivoza.base.util.Chain;

/**
 * Base implementation of <code>JDBCondensedAccess</code> that holds its handle.
 */
public abstract class JDBCondensedAccessBase implements JDBCondensedAccess
{
	private JDBCondensedAccessHandle mHandle;

	/**
	 * Constructs a new object with the given handle.
	 * 
	 * @param handle handle that identifies this object.
	 */
	public JDBCondensedAccessBase(JDBCondensedAccessHandle handle)
	{
		// The handle may be shared with wrapping delegates, so all layers report the same hid.
		mHandle = handle;
	}

	@Override
	public JDBCondensedAccessHandle getHandle()
	{
		return mHandle;
	}
	
	/**
	 * Appends this <code>JDBCondensedAccess</code> instance to the end of the passed chain.
	 *
	 * @param l chain to which to append this trace link.
	 */
	@Override
	public void trace(Chain l)
	{
		l.add(this);
	}
	
	/**
	 * Builds a string representation for this object, which is of the form
	 * &lt;class name&gt;[&lt;hid&gt;].
	 *
	 * @return string representation for this object.
	 */
	@Override
	public String toString()
	{
		// Example output: "pkg.SomeAccess[5]". Fails if the handle is null.
		StringBuffer sb = new StringBuffer(this.getClass().getName());
		sb.append('[');
		sb.append(mHandle.getHid());
		sb.append(']');
		return sb.toString();
	}
}
