package com.brivoza.base.util;

/**
 * A link in a chain of objects that delegate to each other; <code>Chain.trace</code> lists the
 * links.
 */
public interface ChainLink
{
	/**
	 * Appends this link, and the links it delegates to, to the end of the chain.
	 * @param chain Chain to append to.
	 */
	public void trace(Chain chain);
}
