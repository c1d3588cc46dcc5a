/*
 * Holds a call's return code and its message text. It is written as a returnCode element with a
 * code attribute and text content, and read back from either a returnCode or an errorReport
 * element.
 */
package com.quanelio.utilities.jde.interop.xml.object;

import org.jdom2.Element;
import org.jdom2.input.JDOMParseException;

public class CallMethodReturnCode {

    private String          code                = new String();

    private String          text                = new String();

    public static String    RETURNCODE          = "returnCode";

    public static String    ERRORREPORT         = "errorReport";

    private static String   CODE                = "code";

    public CallMethodReturnCode() {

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

    /**
     * The code attribute is left out when the code is null. The output is always named returnCode,
     * so an errorReport that was read in is written back as returnCode.
     */
    public Element toXMLElement() {

        Element element = new Element(RETURNCODE);

        if (code != null) {
            element.setAttribute(CODE, code);
        }
        element.setText(text);

        return element;

    }

    /**
     * Both accepted names are read the same way; a missing code attribute sets the code to null,
     * and any other name or a null element raises JDOMParseException.
     */
    public void fromXMLElement(Element element) throws JDOMParseException {

        if (element != null && element.getName().equals(RETURNCODE)) {

            this.setCode(element.getAttributeValue(CODE));
            this.setText(element.getText());

        }
        else if ( element != null && element.getName().equals(ERRORREPORT)) {

            this.setCode(element.getAttributeValue(CODE));
            this.setText(element.getText());

        }
        else {

            throw new JDOMParseException("Not callmethod XML element", null);
        }

    }

}
