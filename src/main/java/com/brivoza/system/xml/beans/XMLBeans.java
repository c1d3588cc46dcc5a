package com.brivoza.system.xml.beans;

import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Converts the XML beans to the XML text of the enterprise server's XML kernel and back.
 */
public class XMLBeans {

    /**
     * Returns the request as an XML document (UTF-8 declaration, no added whitespace).
     */
    public static String marshal(JdeRequest jdeRequest) throws XMLBeansException {
        if (jdeRequest == null) {
            throw new XMLBeansException("No jdeRequest to marshal");
        }
        // A copy goes into the document, so the caller's request keeps no parent and can be sent again.
        Document document = new Document(jdeRequest.clone());
        // The raw format adds no indentation or line breaks, so text values reach the server
        // exactly as set.
        return new XMLOutputter(Format.getRawFormat()).outputString(document);
    }

    /**
     * Parses a reply of the XML kernel. External entities are not resolved.
     *
     * @throws XMLBeansException when the text is not well formed or its root is not jdeResponse.
     */
    public static JdeResponse unmarshal(String xml) throws XMLBeansException {
        if (xml == null) {
            throw new XMLBeansException("No XML reply to unmarshal");
        }
        Document document;
        try {
            SAXBuilder builder = new SAXBuilder();
            // With both features off, a DOCTYPE in the reply cannot make the parser read other
            // files or URLs.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = builder.build(new StringReader(xml));
        } catch (JDOMException ex) {
            throw new XMLBeansException("Reply is not well formed XML: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new XMLBeansException("Reply could not be read: " + ex.getMessage(), ex);
        }
        Element root = document.getRootElement();
        // The bean supplies the expected root name, and nothing is moved until the parsed root
        // matches it.
        JdeResponse response = new JdeResponse();
        if (!response.getName().equals(root.getName())) {
            throw new XMLBeansException("Reply root element is " + root.getName() + ", not " + response.getName());
        }
        // Cloned because an attribute can belong to only one element.
        for (Attribute attribute : root.getAttributes()) {
            response.setAttribute(attribute.clone());
        }
        // removeContent detaches every node from the parsed root, so the nodes can join the
        // response without copying; the parsed root is left empty.
        response.addContent(root.removeContent());
        return response;
    }
}
