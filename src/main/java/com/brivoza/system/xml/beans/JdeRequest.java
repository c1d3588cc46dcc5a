package com.brivoza.system.xml.beans;

import org.jdom2.Element;

/**
 * The root element of an XML request to the enterprise server's XML kernel:
 * &lt;jdeRequest type=".." user=".." pwd=".." role=".." environment=".." session=".."&gt; with the
 * request's elements as content. XMLBeans.marshal turns it into the XML text XMLRequest sends.
 */
public class JdeRequest extends Element {

    /**
     * Starts with no attributes or content; marshal sends whatever it holds when called.
     */
    public JdeRequest() {
        super("jdeRequest");
    }
}
