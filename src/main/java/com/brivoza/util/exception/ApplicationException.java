/*
 * Checked exception that carries a list of messages and an optional linked exception; its
 * PrintStream trace printers emit the linked exception's trace before this one's.
 */
package com.brivoza.util.exception;

import java.util.Iterator;

public class ApplicationException extends Exception {
    private MessageList messages;
    private Throwable linked_exception;


    public ApplicationException() {
        super();
        // The no-argument and Throwable constructors start with an empty DefaultMessageList, while
        // the MessageList constructors store whatever list they are given.
        this.messages = new DefaultMessageList();
    }

    public ApplicationException(MessageList messages) {
        super();
        this.messages = messages;
    }

    public ApplicationException(Throwable linked_exception) {
        this();
        this.linked_exception = linked_exception;
    }

    public ApplicationException(MessageList messages, Throwable linked_exception) {
        super();
        this.messages = messages;
        this.linked_exception = linked_exception;
    }

    public ApplicationException(MessageAccumulator ma, Throwable linked_exception) {
        super();
        // The accumulator's list object itself is stored, so messages the accumulator gathers
        // later also appear here.
        this.messages = ma.getMessageList();
        this.linked_exception = linked_exception;
    }

    public ApplicationException(MessageAccumulator ma) {
        super();
        this.messages = ma.getMessageList();
    }

    public Iterator messages() {
        return messages.messages();
    }

    public MessageList getMessageList() {
        return this.messages;
    }

    public void printStackTrace() {
        if (this.linked_exception != null) {
            this.linked_exception.printStackTrace();
        }
        super.printStackTrace();
    }

    /**
     * Prints the linked exception, if any, and then this throwable and its
     * backtrace to the specified print stream.
     *
     * @param stream <code>PrintStream</code> to use for output
     */
    public void printStackTrace(java.io.PrintStream stream) {
        // The linked trace is written first, then this exception's own, both to the same stream.
        if (this.linked_exception != null) {
            this.linked_exception.printStackTrace(stream);
        }
        super.printStackTrace(stream);
    }

}
