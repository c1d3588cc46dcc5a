package com.brivoza.base.gui.util;

import java.io.Writer;

import javax.swing.JTextArea;

/** 
 * Default implementation - pipes writes to text component
 *
 */
public class TextComponentWriter extends Writer {

    // ************************************************************************
    // Private Member Variables
    // ************************************************************************

    /** text component */
    private JTextArea mTextComponent;

    // ************************************************************************
    // Public Constructors
    // ************************************************************************

    /**
     * Constructs a new TextComponentWriter.
     * @param textComponent the text component which this writer should 
     * write to when write is called
     */
    public TextComponentWriter(JTextArea textComponent) {
        // All writes go to this area. Nothing is buffered, so close and flush have no work to do.
        mTextComponent = textComponent;
    }

    // ************************************************************************
    // Public Methods
    // ************************************************************************

    /** 
     * Does nothing
     */
    public void close() { }

    /** 
     * Does nothing
     */
    public void flush() { }

    /**
     * Writes the text contained in the char array to text component.
     * @param charArray the char array to write
     */
    public void write(char[] charArray) {
        write(new String(charArray));
    }

    /**
     * Writes a partial char array to text component.
     * @param charArray the char array to write from
     * @param offset write from this offset
     * @param length number of characters to write
     */
    public void write(char[] charArray, int offset, int length) {
        // The String constructor throws IndexOutOfBoundsException when offset and length fall
        // outside the array.
        write(new String(charArray, offset, length));
    }

    /**
     * Write a single character to the text component
     * @param c the character to write
     */
    public void write(int c) {
        // Only the low 16 bits of c are kept by the cast, as with Writer.write(int).
        write(new String(new char[] { (char) c}));
    }

    /**
     * Create a String copy of the partial string provided and then 
     * write the string to the text component.
     * @param string the string to get a partial copy of
     * @param offset start copying the string at this index
     * @param length number of characters to copy
     */
    public void write(String string, int offset, int length) {
        // The end index is offset plus length; for example offset 2 and length 3 copy characters 2
        // to 4.
        write(string.substring(offset, offset + length));
    }


    /** 
     * Write this string to the text component
     * @param str the string to write
     */
    public void write(String str) {
        // JTextArea.append does nothing for a null or empty string.
        mTextComponent.append(str);
    }
}
