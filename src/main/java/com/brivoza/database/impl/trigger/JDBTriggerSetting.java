package com.brivoza.database.impl.trigger;

/**
 * The trigger options set for one table, read from the table spec's trigger option value.
 */
public class JDBTriggerSetting
{
	private final int mOptions;

	public JDBTriggerSetting(int triggerOptions)
	{
		mOptions = triggerOptions;
	}

	public boolean contains(JDBTriggerOption option)
	{
		// An option is set when any bit of its mask is also set in the stored options.
		return (mOptions & option.getMask()) != 0;
	}
}
