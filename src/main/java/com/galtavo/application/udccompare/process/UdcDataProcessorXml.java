/*
 * Reads the same value and type rows as the JDBC path, but through XML requests sent to a server
 * and port. Each request is built by filling placeholders in a fixed template. fetchRows drives a
 * three-step exchange: a create-list request returns a handle, a get-group request with that
 * handle returns the rows, and a delete-list request with the same handle is then sent whenever a
 * handle was obtained. The public fetch methods map each row element's child texts to items,
 * trimming each one. A response that lacks the expected elements becomes an exception carrying
 * text from extractError.
 */
package com.galtavo.application.udccompare.process;

import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.galtavo.application.udccompare.objects.UdcDataItem;
import com.galtavo.application.udccompare.objects.UdcTypeItem;
import com.brivoza.system.xml.XMLRequest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class UdcDataProcessorXml {

	/**
	 * Placeholder tokens for the templates below. String.replace swaps every occurrence of a
	 * token, not just the first.
	 */
	private static final String USER = "&USER";
	private static final String PWD = "&PWD";
	private static final String ENV = "&ENV";
	private static final String SESSION = "&SESSION";
	private static final String DSVALUE = "&DSVALUE";
	private static final String DATASELECTION = "&DATASELECTION";
	private static final String TABLENAME = "&TABLENAME";
	private static final String DSCOLUMN = "&DSCOLUMN";

	/**
	 * The &DATASELECTION spot takes the optional WHERE clause built from the three DATASELECTION
	 * pieces. It is replaced by an empty string when no codes are given.
	 */
	private static final String CREATELIST = "<?xml version=\"1.0\"?>"
			+ "<jdeRequest type=\"list\" user=\"&USER\" pwd=\"&PWD\" role=\"*ALL\" environment=\"&ENV\" session=\"\" sessionidle=\"\">"
			+ "<ACTION TYPE=\"CreateList\">"
			+ "<TABLE_NAME VALUE=\"&TABLENAME\"/>"
			+ "<TABLE_TYPE VALUE=\"OWTABLE\"/>"
			+ "<TEMPLATE_TYPE VALUE=\"OUTPUT\"/>"
			+ "<FORMAT VALUE=\"UT\"/>"
			+ "&DATASELECTION"
			+ "</ACTION>"
			+ "</jdeRequest>";

	private static final String GETGROUP = "<?xml version=\"1.0\"?>"
			+ "<jdeRequest type=\"list\" user=\"&USER\" pwd=\"&PWD\" role=\"*ALL\" environment=\"&ENV\" session=\"\" sessionidle=\"\">"
			+ "<ACTION TYPE=\"GetGroup\">"
			+ "<HANDLE VALUE=\"&SESSION\"/>"
			+ "</ACTION>"
			+ "</jdeRequest>";

	private static final String CLOSEGROUP = "<?xml version=\"1.0\"?>"
			+ "<jdeRequest type=\"list\" user=\"&USER\" pwd=\"&PWD\" role=\"*ALL\" environment=\"&ENV\">"
			+ "<ACTION TYPE=\"DeleteList\">"
			+ "<HANDLE VALUE=\"&SESSION\"/>"
			+ "</ACTION>"
			+ "</jdeRequest>";

	/**
	 * Carries its own &TABLENAME and &DSCOLUMN tokens, so prepareCreateList fills them in this
	 * piece before splicing it into the request.
	 */
	private static final String DATASELECTIONOPEN = "<RUNTIME_OPTIONS>"
			+ "<DATA_SELECTION>"
			+ "<CLAUSE TYPE=\"WHERE\">"
			+ "<COLUMN NAME=\"&DSCOLUMN\" TABLE=\"&TABLENAME\" INSTANCE=\"0\" ALIAS=\"SY\"/>"
			+ "<OPERATOR TYPE=\"IN\"/>"
			+ "<OPERAND>"
			+ "<LIST>";

	/**
	 * One literal per system code inside the IN list. For example, codes "A" and "B" give two
	 * LITERAL elements in order.
	 */
	private static final String DATASELECTIONLITERAL = "<LITERAL VALUE=\"&DSVALUE\"/>";

	private static final String DATASELECTIONCLOSE = "</LIST>"
			+ "</OPERAND>"
			+ "</CLAUSE>"
			+ "</DATA_SELECTION>"
			+ "</RUNTIME_OPTIONS>";

	private static final String RETURNCODE = "returnCode";
	private static final String ERRORREPORT = "errorReport";

	/**
	 * Row elements name their children without the prefix used in the filter column, so the
	 * lookups use "SY", "RT" and so on. A missing child yields null, which trimmed keeps as null.
	 */
	public List<UdcDataItem> fetchUdcValues(UdcConnectionSettings connection, List<String> systemCodes) throws Exception {
		List<UdcDataItem> items = new ArrayList<UdcDataItem>();
		List<Element> rows = fetchRows(connection, "F0005", "DRSY", systemCodes);
		for (Element row : rows) {
			items.add(new UdcDataItem(
					trimmed(row.getChildText("SY")),
					trimmed(row.getChildText("RT")),
					trimmed(row.getChildText("KY")),
					trimmed(row.getChildText("DL01")),
					trimmed(row.getChildText("DL02")),
					trimmed(row.getChildText("SPHD"))));
		}
		return items;
	}

	public List<UdcTypeItem> fetchUdcTypes(UdcConnectionSettings connection, List<String> systemCodes) throws Exception {
		List<UdcTypeItem> items = new ArrayList<UdcTypeItem>();
		List<Element> rows = fetchRows(connection, "F0004", "DTSY", systemCodes);
		for (Element row : rows) {
			items.add(new UdcTypeItem(
					trimmed(row.getChildText("SY")),
					trimmed(row.getChildText("RT")),
					trimmed(row.getChildText("DL01")),
					trimmed(row.getChildText("CDL")),
					trimmed(row.getChildText("LN2")),
					trimmed(row.getChildText("CNUM"))));
		}
		return items;
	}

	private String trimmed(String value) {
		return value != null ? value.trim() : null;
	}

	private List<Element> fetchRows(UdcConnectionSettings connection, String tableName,
			String dataSelectionColumn, List<String> systemCodes) throws Exception {

		String createListXml = prepareCreateList(connection, tableName, dataSelectionColumn, systemCodes);
		// The raw response string returned by execute is parsed as a whole document below.
		XMLRequest createListRequest = new XMLRequest(connection.getServer(), connection.getPort(), createListXml);
		String createListOut = createListRequest.execute();

		SAXBuilder createBuilder = new SAXBuilder();
		// External general and parameter entity resolution is switched off before each response is
		// parsed.
		createBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		createBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document createDoc = createBuilder.build(new StringReader(createListOut));
		Element createRoot = createDoc.getRootElement();

		Element createAction = createRoot.getChild("ACTION");
		// A missing ACTION or HANDLE means no list was created. No handle exists yet, so there is
		// nothing to release and the error is thrown at once.
		if (createAction == null) {
			throw new Exception(extractError(createRoot));
		}

		Element handleElement = createAction.getChild("HANDLE");
		if (handleElement == null) {
			throw new Exception(extractError(createRoot));
		}

		String handle = handleElement.getText();
		// From here on a handle exists, so the finally block always tries to release it, even if
		// the get-group request or its parsing throws.
		try {
			String getGroupXml = prepareGetGroup(connection, handle);
			XMLRequest getGroupRequest = new XMLRequest(connection.getServer(), connection.getPort(), getGroupXml);
			String getGroupOut = getGroupRequest.execute();

			SAXBuilder groupBuilder = new SAXBuilder();
			groupBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			groupBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document groupDoc = groupBuilder.build(new StringReader(getGroupOut));
			Element groupRoot = groupDoc.getRootElement();

			Element groupAction = groupRoot.getChild("ACTION");
			if (groupAction == null) {
				throw new Exception(extractError(groupRoot));
			}

			// Rows are the ACTION children named after the table passed in. If there are none, the
			// list is empty.
			return groupAction.getChildren(tableName);
		} finally {
			// Any failure while releasing the handle is swallowed. That way it cannot replace the
			// rows being returned or an exception already leaving the try block.
			try {
				String closeGroupXml = prepareCloseGroup(connection, handle);
				XMLRequest closeGroupRequest = new XMLRequest(connection.getServer(), connection.getPort(), closeGroupXml);
				closeGroupRequest.execute();
			} catch (Exception e) {
				// no-op
			}
		}
	}

	private String prepareCreateList(UdcConnectionSettings connection, String tableName,
			String dataSelectionColumn, List<String> systemCodes) {

		// Fills the table name only in the outer template. The selection block brings its own copy
		// of the token, which is filled before that block is inserted.
		String xmlIn = CREATELIST.replace(TABLENAME, tableName);
		// Values are escaped before they are inserted, so an '&' inside them becomes "&amp;". That
		// stops a user value such as "&PWD" from matching a placeholder that is replaced later.
		xmlIn = xmlIn.replace(USER, escapeXml(connection.getJdeUser()));
		xmlIn = xmlIn.replace(PWD, escapeXml(connection.getJdePassword()));
		xmlIn = xmlIn.replace(ENV, escapeXml(connection.getEnvironment()));

		// With no codes the selection spot becomes an empty string, so the request has no data
		// selection and covers the whole table.
		if (systemCodes != null && !systemCodes.isEmpty()) {
			StringBuilder ds = new StringBuilder(DATASELECTIONOPEN.replace(TABLENAME, tableName).replace(DSCOLUMN, dataSelectionColumn));
			for (String code : systemCodes) {
				ds.append(DATASELECTIONLITERAL.replace(DSVALUE, escapeXml(code)));
			}
			ds.append(DATASELECTIONCLOSE);
			xmlIn = xmlIn.replace(DATASELECTION, ds.toString());
		} else {
			xmlIn = xmlIn.replace(DATASELECTION, "");
		}

		return xmlIn;
	}

	private String prepareGetGroup(UdcConnectionSettings connection, String handle) {
		String xmlIn = GETGROUP.replace(USER, escapeXml(connection.getJdeUser()));
		xmlIn = xmlIn.replace(PWD, escapeXml(connection.getJdePassword()));
		xmlIn = xmlIn.replace(ENV, escapeXml(connection.getEnvironment()));
		// The handle text taken from the create-list response is escaped like every other value
		// before it goes into the attribute.
		xmlIn = xmlIn.replace(SESSION, escapeXml(handle));
		return xmlIn;
	}

	/**
	 * Uses the same credential and environment values as the other requests, but the action is
	 * DeleteList on the handle, releasing the list the create step made.
	 */
	private String prepareCloseGroup(UdcConnectionSettings connection, String handle) {
		String xmlIn = CLOSEGROUP.replace(USER, escapeXml(connection.getJdeUser()));
		xmlIn = xmlIn.replace(PWD, escapeXml(connection.getJdePassword()));
		xmlIn = xmlIn.replace(ENV, escapeXml(connection.getEnvironment()));
		xmlIn = xmlIn.replace(SESSION, escapeXml(handle));
		return xmlIn;
	}

	// Escapes a value for use inside a double-quoted XML attribute.
	private String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// '&' must be replaced first. Otherwise the '&' of each entity produced by the later
		// replacements would be escaped again, so '<' would end up as "&amp;lt;".
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;");
	}

	/**
	 * Looks for a returnCode child first, then errorReport. If the root has neither, it falls back
	 * to a fixed message.
	 */
	private String extractError(Element root) {
		Element returnCode = root.getChild(RETURNCODE);
		if (returnCode == null) {
			returnCode = root.getChild(ERRORREPORT);
		}
		return returnCode != null ? returnCode.getText() : "Unknown JDE XML Interoperability error";
	}
}
