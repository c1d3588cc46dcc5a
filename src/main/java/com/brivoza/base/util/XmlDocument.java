package com.brivoza.base.util;

import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Creates, parses and writes DOM documents.
 */
public class XmlDocument {

    /**
     * Parses a document.
     *
     * @param source the XML to read
     * @param validating whether the parser validates against the document's DTD
     */
    public static Document createXmlDocument(InputSource source, boolean validating)
            throws IOException, SAXException {
        // A new factory per call, so settings made here never leak into other parsers.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Only DTD validation is switched; namespace awareness stays at the factory default, which
        // is off.
        factory.setValidating(validating);
        try {
            return factory.newDocumentBuilder().parse(source);
        } catch (ParserConfigurationException e) {
            // A configuration failure is rethrown as SAXException with the cause kept, so callers
            // handle a single parse-failure type.
            throw new SAXException(e);
        }
    }

    /**
     * @return a new empty document
     */
    public static Document createXmlDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // Configuring a plain builder is not expected to fail, so a failure is surfaced
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the document to the writer and flushes it.
     */
    public static void write(Document document, Writer out)
            throws IOException, TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Only indentation is set; encoding and the XML declaration follow the transformer
        // defaults.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(out));
        // The writer is flushed so buffered output reaches its target, but it is left open for the
        // caller.
        out.flush();
    }
}
