package com.brivoza.system.kernel;

/**
 * One application error a business function set: its data dictionary item and error ID, the
 * substitution text, where in the business function it was set, and, once looked up, the alpha
 * description and glossary text of the error with the substitution text filled in.
 */
public class CallObjectErrorItem {

    /** Level of every error the server returns; its error packets carry no level. */
    static final int ERROR_LEVEL_ERROR = 1;

    private final int errorID;
    private final String subText;
    private final int lineNumber;
    private final String fileName;
    private final String ddItem;
    private String alphaDescription;
    private String glossaryText;

    public CallObjectErrorItem(int errorID, String subText, int lineNumber, String fileName, String ddItem) {
        this.errorID = errorID;
        this.subText = subText;
        this.lineNumber = lineNumber;
        this.fileName = fileName;
        this.ddItem = ddItem;
    }

    /**
     * Always the error level, so CallObjectErrorList.hasError() is true for any non-null item.
     */
    public int getErrorLevel() {
        return ERROR_LEVEL_ERROR;
    }

    public int getErrorID() {
        return this.errorID;
    }

    public String getDDItem() {
        return this.ddItem;
    }

    public String getSubText() {
        return this.subText;
    }

    public int getLineNumber() {
        return this.lineNumber;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getAlphaDescription() {
        return this.alphaDescription;
    }

    public String getGlossaryText() {
        return this.glossaryText;
    }

    /**
     * Set by CallObjectErrorList after the glossary lookup; until then both getters return null.
     */
    void setTexts(String alphaDescription, String glossaryText) {
        this.alphaDescription = alphaDescription;
        this.glossaryText = glossaryText;
    }

    /**
     * Prints as ddItem#errorID, so item X with error 12 gives "X#12".
     */
    public String toString() {
        return this.ddItem + "#" + this.errorID;
    }
}
