/*
 * Collects the commit outcome for each physical access and remembers whether any of them failed.
 */
package com.brivoza.database.impl.transaction;

import com.brivoza.database.impl.condensed.JDBPhysicalAccess;

import java.util.HashMap;
import java.util.Map;

class JDBCommitStatusMap
{
    /**
     * Once a failed status is added this flag stays true, even if the same source is later given a
     * successful status.
     */
    private boolean mContainsFailedCommit = false;
    private Map     mContents             = new HashMap();

    void addStatus(JDBPhysicalAccess source,
                   JDBCommitStatus   status)
    {
        mContents.put(source, status);

        if (status.succeeded() == false)
            mContainsFailedCommit = true;
    }

    boolean containsFailedCommit()
    {
        return(mContainsFailedCommit);
    }

    /**
     * Returns null for a source that was never added.
     */
    JDBCommitStatus getStatus(JDBPhysicalAccess source)
    {
        return((JDBCommitStatus)mContents.get(source));
    }
}
