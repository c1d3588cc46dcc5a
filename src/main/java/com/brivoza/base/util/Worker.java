package com.brivoza.base.util;

/**
 * Work that a ThreadPool runs on one of its threads.
 */
public interface Worker
{
	/**
	 * @param data the object the work is done for
	 */
	public void run( Object data );
}
