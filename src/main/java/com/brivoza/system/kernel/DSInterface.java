package com.brivoza.system.kernel;

import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.IOException;

/**
 * A data structure passed to and from the enterprise server: its format string (one type code
 * and length per member) and its members written to or read from the wire in that order.
 */
public interface DSInterface {

    /**
     * One type letter and an optional count per member, as DSFoundation reads it.
     */
    public String getFormatString();

    public void flatten(JdeOutputStream os) throws IOException;

    /**
     * Must read members in the same order and with the same format string that flatten wrote them.
     */
    public void inflate(JdeInputStream is) throws IOException;
}
