package com.brivoza.database.impl.trigger;

/**
 * The table operations a JDBj trigger can be attached to. Each option is one bit of a table's
 * trigger option value, and its suffix completes the trigger name, e.g. F0101_BI.
 */
public final class JDBTriggerOption
{
	/**
	 * Each mask is a distinct single bit, so a table's option value can combine any of them. For
	 * example, 0x03 means before and after insert, and 0xFF means all eight.
	 */
	public static final JDBTriggerOption BEFORE_INSERT = new JDBTriggerOption(0x01, "BI");
	public static final JDBTriggerOption AFTER_INSERT = new JDBTriggerOption(0x02, "AI");
	public static final JDBTriggerOption BEFORE_UPDATE = new JDBTriggerOption(0x04, "BU");
	public static final JDBTriggerOption AFTER_UPDATE = new JDBTriggerOption(0x08, "AU");
	public static final JDBTriggerOption BEFORE_DELETE = new JDBTriggerOption(0x10, "BD");
	public static final JDBTriggerOption AFTER_DELETE = new JDBTriggerOption(0x20, "AD");
	public static final JDBTriggerOption AFTER_FETCH = new JDBTriggerOption(0x40, "AF");
	public static final JDBTriggerOption CURRENCY = new JDBTriggerOption(0x80, "CU");

	private final int mMask;
	private final String mSuffix;

	/**
	 * The constructor is private, so these eight are the only instances and == comparisons, as in
	 * the lookup, hold.
	 */
	private JDBTriggerOption(int mask, String suffix)
	{
		mMask = mask;
		mSuffix = suffix;
	}

	int getMask()
	{
		return mMask;
	}

	public String getSuffix()
	{
		return mSuffix;
	}

	/**
	 * Gives the suffix, so logs show BI and the like.
	 */
	public String toString()
	{
		return mSuffix;
	}
}
