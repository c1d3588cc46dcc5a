/*
 * Gathers messages from exceptions and other lists into one DefaultMessageList, optionally
 * stamping a tag on the incoming messages first. The tagging variants tag only when the source
 * list is a DefaultMessageList. They tag the source messages themselves, so the tag also shows
 * through the original list.
 */
package com.brivoza.util.exception;

import java.io.Serializable;
import java.util.Iterator;

public class MessageAccumulator implements Serializable {

    private DefaultMessageList messages;

    public MessageAccumulator() {
        this.messages = new DefaultMessageList();
    }

    public void addAll(ApplicationException ex) {
        this.messages.addAll(ex.getMessageList());
    }

    public void addAll(ApplicationException ex, Object tag) {
        MessageList m = ex.getMessageList();
        if (m instanceof DefaultMessageList) {
            ((DefaultMessageList)m).setTag(tag);
        }
        this.messages.addAll(m);
    }

    public void addAll(MessageList m) {
        this.messages.addAll(m);
    }

    public void addAll(MessageList m, Object tag) {
        if (m instanceof DefaultMessageList) {
            ((DefaultMessageList)m).setTag(tag);
        }
        this.messages.addAll(m);
    }

    public boolean hasMessage() {
        if (this.messages.length() > 0) return true;
        return false;
    }

    public Iterator messsages() { return this.messages.messages(); }

    /**
     * Returns the live list, so an ApplicationException built from this accumulator sees later
     * additions.
     */
    public MessageList getMessageList() { return this.messages; }

    public String toString() { return this.messages.toString(); }
}
