/*
 * Builds a query's security filter from security entries, each turned into a range selection, and
 * ANDs it onto the caller's selection. Entries from addSelection chain into one composite under
 * the caller's conjunction. Entries from addInclusiveSelection are ORed into a separate group.
 * Call mergeSelection after all adds: a non-null inclusive group replaces the chain outright.
 */
package com.brivoza.database.impl.security;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBConjunctionOp;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBRangeSelection;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.services.security.SecurityEntry;

class JDBSecuritySelection
{
	//  debug
	private static E1Logger sE1Logger = JdeLog.getE1Logger( JDBSecuritySelection.class );

	/**
	 * Left-nested chain: adds a, b, c give ((a op b) op c), each op being the one passed with that
	 * add.
	 */
	private JDBSelection mContents = null;
	/**
	 * OR group of inclusive entries, kept apart from mContents until mergeSelection swaps it in.
	 */
	private JDBSelection mInclSecColEntry = null;

	void addSelection( JDBField field, SecurityEntry securityEntry, final JDBConjunctionOp op )
	{
		addSelection( field, securityEntry, false, op );
	}

	void addSelection(
		JDBField field, SecurityEntry securityEntry, boolean inclusive,
		final JDBConjunctionOp op )
	{
		// Range from the entry's from value through its through value, with the inclusive flag
		// passed on unchanged.
		JDBRangeSelection selection =
			new JDBRangeSelection(
				field, securityEntry.getFromValue(), securityEntry.getThroughValue(), inclusive );

		if ( mContents == null )
		{
			//  first selection in security selections
			mContents = selection;
		}
		else
		{
			//  make composite selection
			mContents = new JDBCompositeSelection( mContents, op, selection );
		}
	}

	void addInclusiveSelection( JDBField field, SecurityEntry securityEntry )
	{
		// Each entry here is built with the inclusive flag false.
		JDBRangeSelection selection =
			new JDBRangeSelection(
				field, securityEntry.getFromValue(), securityEntry.getThroughValue(), false );

		// The first entry goes into a one-member composite so later entries can be ORed into it.
		// From the second on, parentheses are forced so the group stays intact once ANDed.
		if ( mInclSecColEntry == null )
		{
			//  first selection in security selections
			mInclSecColEntry = new JDBCompositeSelection( selection );
		}
		else
		{
			//  make composite selection
			( (JDBCompositeSelection) mInclSecColEntry ).addSelection(
				JDBConjunctionOp.OR, selection );
			((JDBCompositeSelection)mInclSecColEntry).setmAlwaysAllowParen(true);
		}
	}

	//  return combined selection
	JDBSelection mergeSelection( JDBSelection userSelection )
	{
		// Logs the chain before any inclusive group replaces it.
		if ( sE1Logger.isDebug() )
		{
			if ( mContents != null )
				sE1Logger.debug(LogUtils.SYS_JDBJ, "Merged security selection: " + mContents, null, null, null);
		}

		//  inclusive security columns?
		if ( mInclSecColEntry != null )
		{
			//  inclusive selections replace the security selections
			mContents = mInclSecColEntry;
			// Cleared so a later inclusive add starts a new group rather than extending the one
			// now held in mContents.
			mInclSecColEntry = null;
		}

		if ( userSelection == null )
			return  mContents;  //  just return security selections

		if ( mContents == null )
		{
			//  there were no security selections
			return  userSelection;
		}
		else
		{
			//  AND the user selection with the security selections
			if ( userSelection instanceof JDBCompositeSelection )
				((JDBCompositeSelection)userSelection).setmAlwaysAllowParen(true);
			// Gives (user) AND security. The forced parentheses on a composite user selection keep
			// its ORs from binding with the AND.
			return
				new JDBCompositeSelection(
					userSelection, JDBConjunctionOp.AND, mContents );
		}
	}
}
