package com.brivoza.database.services.spec;

import java.util.Date;

/**
 * Read-only view of the SpecMapControler's state: the status and since when it holds.
 */
public interface SpecMapInfo {

    public SpecMapControlerStatus getStatus();

    /**
     * Time of the last setStatus call, or of creation if there was none.
     */
    public Date getStateTimestamp();
}
