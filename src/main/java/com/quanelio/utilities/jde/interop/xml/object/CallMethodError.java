/*
 * Holds one error as a code, a name and a text, and converts it to and from a JDOM element named
 * error, with code and name as attributes and the text as element content. CallMethodResponse
 * builds these either from an errors list in the XML or from a return code other than "0".
 */
package com.quanelio.utilities.jde.interop.xml.object;

import org.jdom2.Element;
import org.jdom2.input.JDOMParseException;

public class CallMethodError {

    /**
     * Fields start as empty strings, but the setters accept null, which toXMLElement later
     * replaces with placeholder values.
     */
    private String          code                = new String();

    private String          name                = new String();

    private String          text                = new String();

    public static String    ERROR               = "error";

    private static String   CODE                = "code";

    private static String   NAME                = "name";

    public CallMethodError() {

    }

    /**
     * Null fields become fixed placeholders, so the element always carries both attributes and
     * some text; empty strings are written as they are.
     */
    public Element toXMLElement() {

        Element element = new Element(ERROR);

        if (code != null) {
            element.setAttribute(CODE, code);
        }
        else {

            element.setAttribute(CODE, "No Code");
        }

        // Maybe change this to Error name?
        if (name != null) {
            element.setAttribute(NAME, name);
        }
        else {

            element.setAttribute(NAME, "No Name");
        }

        if (text != null) {
            element.setText(text);

        }
        else {

            element.setText("ERROR: No Text");
        }

        return element;

    }

    /**
     * Rejects null or any element not named error. A missing attribute leaves its field null, so
     * reading and then rewriting an error that has no code attribute yields code="No Code".
     */
    public void fromXMLElement(Element element) throws JDOMParseException {

        if (element != null && element.getName().equals(ERROR)) {

            this.setCode(element.getAttributeValue(CODE));
            this.setName(element.getAttributeValue(NAME));
            this.setText(element.getText());

        }
        else {

            throw new JDOMParseException("Not callmethod error XML element", null);
        }

    }

    /**
     * @return Returns the code.
     */
    public String getCode() {

        return this.code;

    }

    /**
     * @param code
     *            The code to set.
     */
    public void setCode(String code) {

        this.code = code;

    }

    /**
     * @return Returns the name.
     */
    public String getName() {

        return this.name;

    }

    /**
     * @param name
     *            The name to set.
     */
    public void setName(String name) {

        this.name = name;

    }

    /**
     * @return Returns the text.
     */
    public String getText() {

        return this.text;

    }

    /**
     * @param text
     *            The text to set.
     */
    public void setText(String text) {

        this.text = text;

    }

}
