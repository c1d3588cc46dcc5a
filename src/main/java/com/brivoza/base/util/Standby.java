package com.brivoza.base.util;

/**
 * Interface to control the number of operations performed by an object based on some
 *  sort of load factor.
 */
public interface Standby
{
	/**
	 *  Tells the object to perform an operation or not.
	 */
	boolean isReadyAsStandby( Object context ) throws StandbyException;

	public class StandbyException extends Exception
	{
		/**
		 * The message names the classes of both arguments; a null argument appears as "null".
		 */
		public StandbyException( Object context, Standby standby )
		{
			super(
				"Class " + (context == null ? null : context.getClass()) + " not supported by "
					+ (standby == null ? null : standby.getClass()));
		}
	}
}
