package com.brivoza.system.xml.beans;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * A column of an XML list request or reply:
 * &lt;column alias=".." table=".." instance=".." type=".." length=".."&gt;value&lt;/column&gt;.
 * In a request it names a column; in a reply it also gives the column's type and length, and in a
 * row its value (no text for no value).
 */
public class Column extends Element {

    public Column(String alias, String table, int instance) {
        super("column");
        setAttribute("alias", alias);
        // A null table leaves the attribute out, so getTable returns null.
        if (table != null) {
            setAttribute("table", table);
        }
        setAttribute("instance", String.valueOf(instance));
    }

    /**
     * Takes over a column element of a reply.
     */
    public Column(Element element) {
        super("column");
        // Attributes are cloned because a JDOM attribute can belong to only one element at a time.
        for (Attribute attribute : element.getAttributes()) {
            setAttribute(attribute.clone());
        }
        // Text is set only when the source has content, so a column sent with no value keeps no
        // content and getValue returns null.
        if (element.getContentSize() > 0) {
            setText(element.getText());
        }
    }

    public String getAlias() {
        return getAttributeValue("alias");
    }

    public String getTable() {
        return getAttributeValue("table");
    }

    public int getInstance() {
        String instance = getAttributeValue("instance");
        // A missing instance reads as 0; a value that is not an integer throws
        // NumberFormatException.
        return (instance == null) ? 0 : Integer.parseInt(instance.trim());
    }

    public String getType() {
        return getAttributeValue("type");
    }

    public String getLength() {
        return getAttributeValue("length");
    }

    /**
     * The value of the column in a row, or null when it has none.
     */
    public String getValue() {
        return getContentSize() == 0 ? null : getText();
    }
}
