/*
 * Record for one message: an ID, a severity code, a description, glossary text and a source file
 * and line, plus a tag that can be attached afterwards, as DefaultMessageList.setTag does. The
 * error, warning and info tests compare the severity with fixed codes, and toString builds a
 * comma-separated summary.
 */
package com.brivoza.util.exception;

import java.io.Serializable;

public class DefaultMessage implements Message, Serializable {

    /**
     * Severity codes are 0 info, 1 error and 2 warning; any other value makes error, warning and
     * info all return false.
     */
    private static final int INFO = 0;
    private static final int ERROR = 1;
    private static final int WARNING = 2;

    private String ID;
    private int severity;
    private String description;
    private String glossaryText;
    private int line;
    private String file;

    private Object tag;

    public DefaultMessage(String ID, int severity, String description, String glossaryText, int line, String file) {
        this.ID = ID;
        this.severity = severity;
        this.description = description;
        this.glossaryText=glossaryText;
        this.line = line;
        this.file = file;
        this.tag = null;
    }


    public String getID() {
        return this.ID;
    }

    public int getSeverity() {
        return this.severity;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean error() {
        if (this.severity == ERROR) return true;
        else return false;
    }

    public boolean warning() {
        if (this.severity == WARNING) return true;
        else return false;
    }

    public boolean info() {
        if (this.severity == INFO) return true;
        else return false;
    }

    public String getGlossaryText() {
        return this.glossaryText;
    }

    public int getLine() {
        return this.line;
    }

    public String getFile() {
        return this.file;
    }


    public Object getTag() {
        return this.tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(40);

        if (this.severity ==ERROR) buf.append("Error-");
        else buf.append("Warning-");
        if (this.tag != null) buf.append(this.tag.toString());

        buf.append(",");
        buf.append(this.ID);
        buf.append(",");
        buf.append(this.description);
        buf.append(",");
        buf.append(this.file);

        buf.append(",");
        buf.append(this.line);

        return buf.toString();
    }
}
