package com.brivoza.database.impl.as400;

import com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport;

/**
 * Database support information for formatting records for the iSeries (AS/400)
 * database.  Specifies which types of formatting are or are not needed for that
 * platform.
 */
public final class AS400FormattingSupport implements JDBFormattingDatabaseSupport
{

	/**
	 * Single instance of the iSeries Formatting support class.
	 */
	private static final AS400FormattingSupport SINGLETON = new AS400FormattingSupport();


	/**
	 * Private constructor; use {@link #getInstance()}.
	 */
	private AS400FormattingSupport()
	{
		// Holds no state; the same instance is shared through getInstance.
		super();
	}


	/**
	 * Obtains the shared formatting support instance.
	 *
	 * @return the shared formatting support instance.
	 */
	public static AS400FormattingSupport getInstance()
	{
		return SINGLETON;
	}


	/**
	 * Whether automatic columns are handled by the formatting component.
	 *
	 * @return <code>true</code>.
	 */
	@Override
	public boolean isCandidateForAutoColumns()
	{
		// These flags are fixed for this platform. The formatting component reads them to decide
		// which steps to apply.
		return true;
	}


	/**
	 * Whether blank padded string formatting is required.
	 *
	 * @return <code>false</code>.
	 */
	@Override
	public boolean isCandidateForBlankPaddedString()
	{
		return false;
	}


	/**
	 * Whether logical file support (chaining) is provided by this database
	 * component.
	 *
	 * @return <code>true</code>.
	 */
	@Override
	public boolean isCandidateForChaining()
	{
		return true;
	}


	/**
	 * Whether Large Object (LOB) support is provided by this database
	 * component.
	 *
	 * @return <code>true</code>.
	 */
	@Override
	public boolean isCandidateForLob()
	{
		return true;
	}


	/**
	 * Whether special column support is provided by this database component.
	 *
	 * @return <code>true</code>.
	 */
	@Override
	public boolean supportsSpecialColumns()
	{
		return true;
	}


}
