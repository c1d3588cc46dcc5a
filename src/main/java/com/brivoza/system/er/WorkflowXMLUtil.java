package com.brivoza.system.er;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the workflow XML documents of the system functions.
 */
class WorkflowXMLUtil
{
	/**
	 * Static helpers only; the private constructor keeps the class from being instantiated.
	 */
	private WorkflowXMLUtil()
	{
	}

	/**
	 * Returns a new document with an empty root element of the given name.
	 */
	static Document startXML(String rootName)
	{
		try
		{
			// newDefaultInstance uses the platform's built-in implementation, ignoring factories
			// configured by system property or service loader.
			Document doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElement(rootName));
			return doc;
		}
		catch (ParserConfigurationException e)
		{
			// Rethrown unchecked with the cause kept, so callers need not declare the checked
			// exception.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Appends an element to the parent and returns it; a non-null value becomes its text.
	 */
	static Node addNewChildNode(Document doc, Node parent, String name, String value)
	{
		Element element = doc.createElement(name);
		// With a null value the element gets no text node and is written empty.
		if (value != null)
			element.appendChild(doc.createTextNode(value));
		parent.appendChild(element);
		return element;
	}

	/**
	 * Returns the document as XML text, without the XML declaration.
	 */
	static String createXMLString(Document doc)
	{
		try
		{
			Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
			// No indent property is set, so no whitespace is added between elements.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		}
		catch (TransformerException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
