package com.brivoza.system.xml.beans;

import org.jdom2.Element;

/**
 * The root element of the enterprise server's reply to an XML request, &lt;jdeResponse&gt;, with
 * its attributes and content as the server sent them. XMLBeans.unmarshal builds it from the reply
 * text.
 */
public class JdeResponse extends Element {

    /**
     * Starts empty; unmarshal fills it from the parsed reply root.
     */
    public JdeResponse() {
        super("jdeResponse");
    }
}
