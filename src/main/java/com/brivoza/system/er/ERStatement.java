package com.brivoza.system.er;

import com.brivoza.system.er.base.ERException;
import com.brivoza.system.er.base.StopProcessingException;
import com.brivoza.system.er.interfaces.IERStateBase;

import java.io.Serializable;

/**
 * One statement of event rules. Statements are run in order by StatementBlock; each returns the
 * value handed on to the next one.
 */
public abstract class ERStatement implements Serializable
{
	/**
	 * The line of the statement in the event rules source, for messages.
	 */
	protected int erLineNumber;

	/**
	 * A StopProcessingException that reaches NERModel.run ends the run as a normal finish; an
	 * ERException makes the whole call fail.
	 */
	public abstract int execute(IERStateBase state, Object forms, int row, int caller)
			throws ERException, StopProcessingException;

	/**
	 * Prints the statement indented by the given number of tabs.
	 */
	public abstract String print(int indent);

	/**
	 * Whether the statement takes part in the transaction of the event rules that run it.
	 */
	public boolean isIncludedInTransaction()
	{
		// Default is outside the transaction; subclasses override to join it.
		return false;
	}
}
