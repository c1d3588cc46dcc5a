package com.brivoza.util.exception;

import java.util.Iterator;

/**
 * An ordered list of messages.
 */
public interface MessageList {

    public int length();

    public Message get(int i);

    /**
     * This returns a raw Iterator, so callers cast each element.
     */
    public Iterator messages();
}
