package com.brivoza.system.xml.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

/**
 * The XML beans XMLRequest sends and receives: a request bean to XML text, a reply text to a
 * response bean.
 */
class XMLBeansTest {

    @Test
    void requestMarshalsAndReplyUnmarshals() throws Exception {
        JdeRequest request = new JdeRequest();
        request.setAttribute("type", "list");
        // The ampersand checks that attribute values are escaped as &amp;.
        request.setAttribute("user", "JDE & CO");
        request.addContent(new Element("ACTION").setAttribute("TYPE", "CreateList"));

        String xml = XMLBeans.marshal(request);
        assertTrue(xml.startsWith("<?xml"), xml);
        assertTrue(xml.contains("<jdeRequest type=\"list\" user=\"JDE &amp; CO\"><ACTION TYPE=\"CreateList\" /></jdeRequest>"), xml);
        // the request stays usable: marshalling twice gives the same text
        assertEquals(xml, XMLBeans.marshal(request));

        JdeResponse response = XMLBeans.unmarshal("<?xml version=\"1.0\"?><jdeResponse type=\"list\" session=\"7\">"
                + "<ACTION TYPE=\"CreateList\"><HANDLE>42</HANDLE></ACTION></jdeResponse>");
        assertEquals("7", response.getAttributeValue("session"));
        assertEquals("42", response.getChild("ACTION").getChildText("HANDLE"));
    }

    @Test
    void replyThatIsNotAJdeResponseIsRefused() throws Exception {
        // Both a wrong root element and unclosed markup give XMLBeansException.
        assertThrows(XMLBeansException.class, () -> XMLBeans.unmarshal("<jdeRequest/>"));
        assertThrows(XMLBeansException.class, () -> XMLBeans.unmarshal("<jdeResponse>"));
        // an external entity in a reply is not resolved
        JdeResponse response = XMLBeans.unmarshal(
                "<!DOCTYPE jdeResponse [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><jdeResponse>&x;</jdeResponse>");
        // An empty value shows the entity was replaced by nothing rather than by the file's
        // content.
        assertEquals("", response.getValue());
    }
}
