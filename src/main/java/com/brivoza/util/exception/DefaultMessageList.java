/*
 * Ordered, Vector-backed message list that serves as both the error list and the warning list.
 * Callers add messages singly or copy every entry of another list by index, then query it. The
 * contains methods stop at the first match, while errors and warnings build a new filtered Vector
 * on each call and iterate that.
 */
package com.brivoza.util.exception;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class DefaultMessageList implements ErrorList, WarningList, Serializable {
    private Vector messages;

    public DefaultMessageList() {
        this.messages = new Vector();
    }

    public int length() {
        return this.messages.size();
    }

    public Message get(int i) {
        return (Message)(this.messages.get(i));
    }

    public Iterator messages() {
        return this.messages.iterator();
    }

    /**
     * Copies by index up to m's length taken once at the start; the message objects are shared
     * with m, not cloned.
     */
    public void addAll(MessageList m) {
        int l = m.length();

        for(int i = 0; i < l; i++) {
            this.messages.add(m.get(i));
        }
    }

    public void add(Message m) {
        this.messages.add(m);
    }

    public void clear() {
        // Replaces the Vector rather than emptying it, so an iterator taken earlier from
        // messages() still walks the old contents.
        this.messages = new Vector();
    }


    public boolean containsError() {
        boolean answer = false;
        for (int i = 0; i < this.length(); i++) {
            Message m = this.get(i);
            if (m.error()) {return true;}
        }
        return answer;
    }

    public boolean containsWarning() {
        boolean answer = false;
        for (int i = 0; i < this.length(); i++) {
            Message m = this.get(i);
            if (m.warning()) {return true;}
        }
        return answer;

    }

    public Iterator errors() {
        Vector errors = new Vector();
        for (int i = 0; i < this.length(); i++) {
            Message m = this.get(i);
            if (m.error()) {
                errors.add(m);
            }
        }
        return errors.iterator();

    }

    public Iterator warnings() {
        Vector warnings = new Vector();
        for (int i = 0; i < this.length(); i++) {
            Message m = this.get(i);
            if (m.warning()) {
                warnings.add(m);
            }
        }
        return warnings.iterator();
    }

    /**
     * Each message must be a DefaultMessage or the cast throws ClassCastException, and any tag a
     * message already had is overwritten.
     */
    public void setTag(Object tag) {
        int l = this.length();
        for(int i = 0; i < l; i++) {
            ((DefaultMessage)(this.get(i))).setTag(tag);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        int l = this.messages.size();
        for(int i = 0; i < l; i++) {
            Message m = (Message)this.messages.get(i);
            sb.append(m.toString());
            sb.append("|");
        }
        return sb.toString();
    }

}
