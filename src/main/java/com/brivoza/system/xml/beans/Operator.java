package com.brivoza.system.xml.beans;

import org.jdom2.Element;

/**
 * The comparison of a condition of an XML list request, e.g. &lt;operator value="EQ"/&gt;.
 */
public class Operator extends Element {

    public Operator(String value) {
        super("operator");
        // The value, such as EQ, is set as given; nothing here checks it.
        setAttribute("value", value);
    }

    public String getValue() {
        return getAttributeValue("value");
    }
}
