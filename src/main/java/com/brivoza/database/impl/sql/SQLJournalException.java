package com.brivoza.database.impl.sql;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;

//---------------------------------------------------------------------------------------
// CLASS DESCRIPTION:
//---------------------------------------------------------------------------------------

/**
 * This class reports an error preventing the database interface from starting
 * journal entry commitment capture processing.
 *
 * 
 */
public class SQLJournalException
    extends JDBException
{

    /***********************************************************************************************
     * Constructor from String, String.
     * @param errorMessage
     * @param stackTrace
     */
    public SQLJournalException(String errorMessage, String stackTrace)
    {
        // Every instance carries JOURNAL_STARTED; the stack trace is passed along as text rather
        // than as a cause.
        super(JDBErrorCode.JOURNAL_STARTED, errorMessage, stackTrace);
    } //SQLJournalException(String errorMessage, String stackTrace)

}  /*end SQLJournalException */
