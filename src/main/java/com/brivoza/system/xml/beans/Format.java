package com.brivoza.system.xml.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom2.Element;

/**
 * One row of an XML list reply: &lt;format score=".."&gt; with its column elements and, for a text
 * search, a &lt;summary&gt; element.
 */
public class Format extends Element {

    /**
     * Takes over a row element of a reply.
     */
    public Format(Element element) {
        super("format");
        String score = element.getAttributeValue("score");
        // Copied only when present, so getScore returns null for a row without one.
        if (score != null) {
            setAttribute("score", score);
        }
        // Column children are rebuilt as Column beans; other children, such as summary, are cloned
        // because a JDOM element can have only one parent. Order is kept.
        List children = element.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Element child = (Element) children.get(i);
            if ("column".equals(child.getName())) {
                addContent(new Column(child));
            } else {
                addContent(child.clone());
            }
        }
    }

    /**
     * The columns of the row, in order.
     */
    public Collection getColumns() {
        // A new list on each call, so changing it leaves the row alone; its elements are still the
        // row's own.
        List columns = new ArrayList();
        List children = getChildren("column");
        for (int i = 0; i < children.size(); i++) {
            columns.add(children.get(i));
        }
        return columns;
    }

    /**
     * The text search score of the row, or null.
     */
    public Double getScore() {
        String score = getAttributeValue("score");
        // A score that is not a number throws NumberFormatException.
        return (score == null) ? null : Double.valueOf(score.trim());
    }

    /**
     * The text search summary of the row, or null.
     */
    public String getSummary() {
        return getChildText("summary");
    }
}
