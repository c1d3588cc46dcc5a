package com.brivoza.database.impl.transaction;

import java.text.DateFormat;
import java.util.Date;

/**
 * Outcome of one participant's commit, stamped with the time the status was created, not the time
 * the commit ran.
 */
class JDBCommitStatus
{
    /**
     * DateFormat is not thread safe; this shared instance is used unsynchronised in toString.
     */
    private static final DateFormat DATE_FORMAT
        = DateFormat.getDateTimeInstance();

    private Throwable   mException;
    private Date        mTimestamp = new Date();

    /**
     * Creates an instance of JDBCommitStatus for a commit that succeeded.
     */
    JDBCommitStatus()
    {
        mException = null;
    }

    /**
     * Creates an instance of JDBCommitStatus for a commit that failed.
     *
     * @param   exception   The exception thrown when the commit was not
     *                      completed successfully.
     */
    JDBCommitStatus(Throwable exception)
    {
        mException = exception;
    }

    /**
     * Returns a value indicating whether the commit was completed
     * successfully.
     *
     * @return  <code>true</code> if the commit succeeded, <code>false</code>
     *          if it failed.
     */
    boolean succeeded()
    {
        return(mException == null);
    }

    public String toString()
    {
        StringBuffer    buffer = new StringBuffer(75);

        // The failure text gives message and exception class, e.g. "Failed: <time>, <message>
        // (class ...)".
        if (mException == null)
        {
            buffer.append("Succeeded: ");
            buffer.append(DATE_FORMAT.format(mTimestamp));
        } // if (mException == null)
        else
        {
            buffer.append("Failed: ");
            buffer.append(DATE_FORMAT.format(mTimestamp));
            buffer.append(", ");
            buffer.append(mException.getMessage());
            buffer.append(" (");
            buffer.append(mException.getClass());
            buffer.append(')');
        } // else [if (mException == null)]

        return(buffer.toString());
    }
}
