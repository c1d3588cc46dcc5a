/*
 * Upper-cases each string passed to insertString before it is stored, so a text component using
 * this document holds only capitals; a null string inserts nothing.
 */
package com.brivoza.base.gui.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class UpperCaseDocument extends PlainDocument {

    /**
     * Needs no setup beyond the implicit PlainDocument constructor.
     */
    public UpperCaseDocument() {
        
    }

    /**
     * 
     * @see javax.swing.text.AbstractDocument#insertString(int, java.lang.String, javax.swing.text.AttributeSet)
     */
    public void insertString(int offs, String str, AttributeSet a)
        throws BadLocationException {
        
        // Null is not upper case!
        if (str != null)
            super.insertString(offs, str.toUpperCase(), a);

    }

}
