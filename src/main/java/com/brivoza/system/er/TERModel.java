package com.brivoza.system.er;

import com.brivoza.base.ErrorItem;
import com.brivoza.system.er.interfaces.IERStateBase;

/**
 * The state of running table event rules; the business functions they call report their errors
 * to it.
 */
public abstract class TERModel implements IERStateBase
{
	/**
	 * Holds only the latest error. Each setTERError call replaces the previous one, and passing
	 * null clears it.
	 */
	private ErrorItem terError;

	/**
	 * Records the latest error raised by a business function the rules called.
	 */
	public void setTERError(ErrorItem error)
	{
		terError = error;
	}

	public ErrorItem getTERError()
	{
		return terError;
	}
}
