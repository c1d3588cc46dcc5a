/*
 * Serves reads by sending one list request to the server host and port held in the session args,
 * then turning the reply into a local result set. Delete, insert, update, doesTableExist and
 * getTransaction throw OPERATION_NOT_SUPPORTED, and getIndexInfo returns null. select fills the
 * request attributes from XMLListSessionArgs and adds the requested columns. It writes the
 * selection through the recursive addSelection, runs the request and checks the return code. It
 * then wraps each format element of the reply in an XMLListFieldMap, and all rows share one
 * XMLListFieldMetaData. count runs the same select and counts the rows it returns.
 */
package com.brivoza.database.impl.xmllist;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBConjunctionOp;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBIndexMap;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.database.impl.condensed.JDBCondensedAccessBase;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBOperationLog;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.resultset.JDBLocalResultSet;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.SecurityToken;
import com.brivoza.system.security.Session;
import com.brivoza.system.xml.XMLRequest;
import com.brivoza.system.xml.beans.Column;
import com.brivoza.system.xml.beans.Format;
import com.brivoza.system.xml.beans.JdeRequest;
import com.brivoza.system.xml.beans.JdeResponse;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * Reads a table or business view through the XML list service of the enterprise server that
 * runs the session's business functions, instead of a database connection. Only reads are
 * possible. The request is
 * <pre>
 * &lt;jdeRequest type="list" user=".." pwd=".." environment=".." [token=".."]&gt;
 *   &lt;list table=".." tableType="OWTABLE|OWVIEW" listType="JDB|TEXTSEARCH"&gt;
 *     &lt;column alias=".." table=".." instance=".."/&gt;...       the columns asked for, none for all
 *     &lt;condition join="AND|OR"&gt;&lt;column/&gt;&lt;operator value=".."/&gt;&lt;literal&gt;..&lt;/literal&gt;&lt;/condition&gt;...
 *     &lt;group join=".."&gt;conditions&lt;/group&gt;...                 a parenthesized part of the selection
 *   &lt;/list&gt;
 * &lt;/jdeRequest&gt;
 * </pre>
 * and the reply a &lt;jdeResponse&gt; with &lt;returnCode code=".."/&gt;, a &lt;columns&gt; element
 * describing the columns (type and length) and one &lt;format&gt; element per row.
 */
public class XMLListPhysicalConnection extends JDBCondensedAccessBase implements JDBPhysicalAccess
{
	private static E1Logger sE1Logger = JdeLog.getE1Logger(XMLListPhysicalConnection.class);

	/**
	 * Holds the user, optional password and token, environment and server address, resolved once
	 * in the constructor and read by every select.
	 */
	private XMLListSessionArgs mArgs;

	public XMLListPhysicalConnection(JDBCondensedAccessHandle handle,
			ObjectLookupService objectLookupService, Session session) throws JDBException
	{
		super(handle);
		mArgs = new XMLListSessionArgs(objectLookupService, session);
	}

	public JDBResultSet select(JDBSelectParameters params) throws JDBException
	{
		JDBDatabaseObject object = params.getDatabaseObject();
		JdeRequest request = new JdeRequest();
		request.setAttribute("type", "list");
		request.setAttribute("user", mArgs.getUser());
		// Password and token attributes are written only when present, so a request can carry
		// either, both or neither.
		if (mArgs.getPassword() != null)
			request.setAttribute("pwd", mArgs.getPassword());
		if (mArgs.getToken() != null)
			request.setAttribute("token", mArgs.getToken().getToken());
		request.setAttribute("environment", mArgs.getEnvironment());
		Element list = new Element("list");
		list.setAttribute("table", object.getName());
		list.setAttribute("tableType", XMLListUtils.mapDatabaseObjectToTableType(object));
		// Kept in a local because it also decides below whether the reply metadata is built for a
		// text search.
		String listType = XMLListUtils.mapDatabaseObjectToListType(object);
		list.setAttribute("listType", listType);
		JDBField[] fields = params.getFields();
		// A null field array sends no column elements, which asks for all columns. Special
		// text-search fields are skipped here, so they are never sent as columns.
		if (fields != null)
		{
			for (int i = 0; i < fields.length; i++)
			{
				if (!XMLListUtils.isSpecialTextSearchField(fields[i]))
					list.addContent(XMLListUtils.mapFieldToColumn(fields[i]));
			}
		}
		// The outermost selection element gets no join attribute because null is passed as its
		// join.
		if (params.getSelection() != null)
			addSelection(list, params.getSelection(), null);
		request.addContent(list);

		JdeResponse response;
		try
		{
			// Any exception from sending or reading the request is rethrown as XMLLIST_ERROR,
			// keeping the original as cause and its message.
			response = new XMLRequest(mArgs.getServerHost(), mArgs.getServerPort(), request).executeAsBean();
		}
		catch (Exception e)
		{
			throw new JDBException(JDBErrorCode.XMLLIST_ERROR, e, e.getMessage());
		}
		Element returnCode = response.getChild("returnCode");
		// A missing returnCode element counts as success. Any code other than "0" throws, with the
		// element's text as the message.
		if (returnCode != null && !"0".equals(returnCode.getAttributeValue("code")))
		{
			throw new JDBException(JDBErrorCode.XMLLIST_ERROR, returnCode.getText());
		}
		// Column descriptions are kept in reply order. If the columns element is absent, the
		// metadata is built from an empty list.
		List columns = new ArrayList();
		Element columnsElement = response.getChild("columns");
		if (columnsElement != null)
		{
			for (Iterator it = columnsElement.getChildren("column").iterator(); it.hasNext();)
				columns.add(new Column((Element) it.next()));
		}
		// One metadata object is shared by every row built below.
		XMLListFieldMetaData metaData = new XMLListFieldMetaData(columns, "TEXTSEARCH".equals(listType));
		List rowElements = response.getChildren("format");
		// Builds one field map per format element, so a reply with 3 format elements gives a 3-row
		// array. The whole reply is in memory before the result set is returned.
		JDBFieldMap[] rows = new JDBFieldMap[rowElements.size()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new XMLListFieldMap(metaData, new Format((Element) rowElements.get(i)));
		if (sE1Logger.isDebug())
			sE1Logger.debug(LogUtils.SYS_JDBJ, "XML list of " + object.getName() + ": " + rows.length + " rows", null, null, null);
		return new JDBLocalResultSet(metaData, rows, true);
	}

	/**
	 * Adds a field comparison as a condition and a composite selection as a group.
	 */
	private static void addSelection(Element parent, JDBSelection selection, JDBConjunctionOp join)
			throws JDBException
	{
		Element element;
		if (selection instanceof JDBFieldComparison)
		{
			JDBFieldComparison comparison = (JDBFieldComparison) selection;
			element = new Element("condition");
			element.addContent(XMLListUtils.mapFieldToColumn(comparison.getField()));
			element.addContent(XMLListUtils.mapComparisonOpToOperator(comparison.getOperator()));
			element.addContent(new Element("literal").setText(
					XMLListUtils.mapObjectToLiteral(comparison.getRHSElement())));
		}
		else if (selection instanceof JDBCompositeSelection)
		{
			JDBCompositeSelection composite = (JDBCompositeSelection) selection;
			element = new Element("group");
			Iterator ops = composite.operators();
			// op starts null, so the first child of a group gets no join. Each later child gets
			// the next operator, or AND once the operators run out. For example, selections A, B,
			// C with only the operator OR give A no join, B join OR and C join AND.
			JDBConjunctionOp op = null;
			for (Iterator it = composite.selections(); it.hasNext();)
			{
				addSelection(element, (JDBSelection) it.next(), op);
				op = ops.hasNext() ? (JDBConjunctionOp) ops.next() : JDBConjunctionOp.AND;
			}
		}
		else
		{
			// Any other selection type throws before anything is added to the parent.
			throw new JDBException(JDBErrorCode.XMLLIST_ERROR, "Selection not supported by XML list: " + selection);
		}
		// The join is set on the element after its content is built, then the element is appended,
		// so child order follows selection order.
		if (join != null)
			element.setAttribute("join", join.toString());
		parent.addContent(element);
	}

	public long count(JDBSelectParameters params) throws JDBException
	{
		// Counts by fetching every row of a full select, so the cost equals that of reading the
		// whole list.
		JDBResultSet rs = select(params);
		long count = 0;
		while (rs.fetchNext() != null)
			count++;
		rs.close();
		return count;
	}

	public long delete(JDBDeleteParameters params) throws JDBException
	{
		throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, "delete");
	}

	public long insert(JDBInsertParameters params) throws JDBException
	{
		throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, "insert");
	}

	public long update(JDBUpdateParameters params) throws JDBException
	{
		throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, "update");
	}

	/**
	 * Both getIndexInfo overloads report no index information as null instead of throwing.
	 */
	public JDBIndexMap getIndexInfo(JDBDatabaseObject databaseObject) throws JDBException
	{
		return null;
	}

	public JDBIndexMap getIndexInfo(JDBDatabaseObject databaseObject, boolean logCompileError)
			throws JDBException
	{
		return null;
	}

	public boolean doesTableExist(JDBDatabaseObject databaseObject) throws JDBException
	{
		throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, "doesTableExist");
	}

	public JDBTransaction getTransaction() throws JDBException
	{
		throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, "getTransaction");
	}

	public SecurityToken getToken() throws JDBException
	{
		// Throws NO_TOKEN_AVAILABLE when the session has no token instead of returning null.
		if (mArgs.getToken() == null)
			throw new JDBException(JDBErrorCode.NO_TOKEN_AVAILABLE);
		return mArgs.getToken();
	}

	/**
	 * Has nothing to release: each select finishes its request before returning.
	 */
	public void close() throws JDBException
	{
	}

	/**
	 * There is no database behind an XML list.
	 */
	public DatabaseDataSource getDataSource()
	{
		return null;
	}

	public void setDataSource(DatabaseDataSource dataSource)
	{
	}

	public Connection getConnection()
	{
		return null;
	}

	/**
	 * The operation log is accepted and ignored.
	 */
	public void setOperationLog(JDBOperationLog operationLog) throws JDBException
	{
	}
}
