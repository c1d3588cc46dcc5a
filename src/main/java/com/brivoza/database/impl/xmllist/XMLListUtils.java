package com.brivoza.database.impl.xmllist;

import com.brivoza.database.base.JDBBusinessView;
import com.brivoza.database.base.JDBBusinessViewSource;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.system.xml.beans.Column;
import com.brivoza.system.xml.beans.Operator;

import java.util.HashMap;
import java.util.Map;

/* =========================================================================
 * This class provides types and utilities used by all classes in this 
 * package.
 * =========================================================================
 */
final class XMLListUtils {
	/* ---------------------------------------------------------------------
	 * Table type values for tables and views.
	 * ---------------------------------------------------------------------
	 */
	private static final String TABLE_TYPE_OWVIEW = "OWVIEW";
	private static final String TABLE_TYPE_OWTABLE = "OWTABLE";

	/* ---------------------------------------------------------------------
	 * List type values for BP views and text search objects.
	 * ---------------------------------------------------------------------
	 */
	private static final String LIST_TYPE_JDB = "JDB";
	private static final String LIST_TYPE_TEXTSEARCH = "TEXTSEARCH";
	
	/* ---------------------------------------------------------------------
	 * Lookup table mapping a column type to a Java class.
	 * ---------------------------------------------------------------------
	 */
	private static final Map COLUMN_TYPES_TO_FIELD_TYPES = new HashMap ();
	static {
		// BINARY, BYTE and LONGVARBINARY all map to byte arrays.
		COLUMN_TYPES_TO_FIELD_TYPES.put ("BINARY", byte [].class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("BOOL", boolean.class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("BYTE", byte [].class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("CHAR", String.class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("INT", int.class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("JDEDATE", com.brivoza.base.datatypes.SqlDate.class);
		// LONG, SHORT, ULONG and USHORT map to double, not to long or short, while INT and UINT
		// map to int; keep this in mind when reading values of these types.
		COLUMN_TYPES_TO_FIELD_TYPES.put ("LONG", double.class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("LONGVARBINARY", byte [].class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("LONGVARCHAR", String.class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("MATH_NUMERIC", 
				com.brivoza.base.datatypes.tagMathNumeric.class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("SHORT", double.class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("STRING", String.class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("TEXT", String.class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("UINT", int.class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("ULONG", double.class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("USHORT", double.class);
		COLUMN_TYPES_TO_FIELD_TYPES.put ("VARSTRING", String.class);
	}

	/* ---------------------------------------------------------------------
	 * Lookup table mapping a JDBComparisonOp object to an Operator object.
	 * ---------------------------------------------------------------------
	 */
	private static final Map COMPARISON_OPS_TO_OPERATORS = new HashMap ();
	static {
		// Each Operator is created once and shared by every caller of mapComparisonOpToOperator.
		COMPARISON_OPS_TO_OPERATORS.put (JDBComparisonOp.EQ, new Operator ("EQ"));
		COMPARISON_OPS_TO_OPERATORS.put (JDBComparisonOp.NE, new Operator ("NE"));
		COMPARISON_OPS_TO_OPERATORS.put (JDBComparisonOp.LT, new Operator ("LT"));
		COMPARISON_OPS_TO_OPERATORS.put (JDBComparisonOp.LE, new Operator ("LE"));
		COMPARISON_OPS_TO_OPERATORS.put (JDBComparisonOp.GT, new Operator ("GT"));
		COMPARISON_OPS_TO_OPERATORS.put (JDBComparisonOp.GE, new Operator ("GE"));
		// The operator codes are not the enum names: LIKE becomes LK, MATCHES_ANY MN, MATCHES_ALL
		// MA and CONTAINS MC.
		COMPARISON_OPS_TO_OPERATORS.put (JDBComparisonOp.LIKE, new Operator ("LK"));
		COMPARISON_OPS_TO_OPERATORS.put (JDBComparisonOp.MATCHES_ANY, new Operator ("MN"));
		COMPARISON_OPS_TO_OPERATORS.put (JDBComparisonOp.MATCHES_ALL, new Operator ("MA"));
		COMPARISON_OPS_TO_OPERATORS.put (JDBComparisonOp.CONTAINS, new Operator ("MC"));
	}
	
	/* ---------------------------------------------------------------------
	 * Fields for the score and summary values in text search business views.
	 * ---------------------------------------------------------------------
	 */
	final static JDBField TEXT_SEARCH_SCORE_FIELD = new JDBField ("TXTSCR");
	final static JDBField TEXT_SEARCH_SUMMARY_FIELD = new JDBField ("TXTSUM");
	
	/* ---------------------------------------------------------------------
	 * Private constructor to prevent instantiation.
	 * ---------------------------------------------------------------------
	 */
	private XMLListUtils () {}

	/* ---------------------------------------------------------------------
	 * Maps a database object to a table type. 
	 * 
	 * @param dbObj The database object. 
	 * 
	 * @return The table type. 
	 * ---------------------------------------------------------------------
	 */
	static String mapDatabaseObjectToTableType (JDBDatabaseObject dbObj) {
		// Every database object that is not a JDBBusinessView is treated as a table.
		return (dbObj instanceof JDBBusinessView) ? TABLE_TYPE_OWVIEW : TABLE_TYPE_OWTABLE;
	}

	/* ---------------------------------------------------------------------
	 * Maps a database object to a list type. 
	 * 
	 * @param dbObj The database object. 
	 * 
	 * @return The list type. 
	 * ---------------------------------------------------------------------
	 */
	static String mapDatabaseObjectToListType (JDBDatabaseObject dbObj) {
		if (dbObj instanceof JDBBusinessView) {
			JDBBusinessView bView = (JDBBusinessView)dbObj;
			// The source is compared by identity, so only the TEXT_SEARCH constant itself selects
			// the text search list type.
			return (bView.getSource () == JDBBusinessViewSource.TEXT_SEARCH) 
					? LIST_TYPE_TEXTSEARCH : LIST_TYPE_JDB;
		}
		// Anything that is not a business view, such as a table, is always listed as JDB.
		return LIST_TYPE_JDB;
	}
	
	/* ---------------------------------------------------------------------
	 * Maps a column type to a Java class. 
	 * 
	 * @param columnType The column type. 
	 * 
	 * @return The Java class corresponding to the column type. 
	 * 
	 * @throws IllegalArgumentException If the column type is unknown. 
	 * ---------------------------------------------------------------------
	 */
	static Class mapColumnTypeToFieldType (String columnType)
			throws java.lang.IllegalArgumentException {

		// Lookup is exact and case-sensitive: "char" or a padded "CHAR " is not found and throws.
		Class fieldType = (Class)COLUMN_TYPES_TO_FIELD_TYPES.get (columnType);
		if (fieldType == null) {
			throw new IllegalArgumentException ("columnType=" + columnType);
		}

		return fieldType;
	}

	/* ---------------------------------------------------------------------
	 * Maps a column object to a field object using the table and alias.
	 * ---------------------------------------------------------------------
	 */
	static JDBField mapColumnToField (Column column)  {
		return new JDBField (new JDBTable (column.getTable ()), column.getAlias (), column.getInstance ());
	}

	/* ---------------------------------------------------------------------
	 * Maps a field object to a column object using the table and alias.
	 * ---------------------------------------------------------------------
	 */
	static Column mapFieldToColumn (JDBField field)  {
		JDBDatabaseObject table = field.getDatabaseObject ();
		// A field with no database object yields a column whose table is null rather than failing.
		if (table != null) {
			return new Column (field.getField (), table.getName (), field.getInstance ());
		}
		// The cast to String selects the Column constructor that takes a table name.
		return new Column (field.getField (), (String)null, field.getInstance ());
	}

	/* ---------------------------------------------------------------------
	 * Maps a JDBComparisonOp value to an Operator value.
	 * 
	 * @param compOp The JDBComparisonOp value. 
	 * 
	 * @return The corresponding Operator value. 
	 * 
	 * @throws JDBException If the comparisonOp value is invalid. 
	 * ---------------------------------------------------------------------
	 */
	static Operator mapComparisonOpToOperator (JDBComparisonOp compOp) throws JDBException {
		Operator operator = (Operator)COMPARISON_OPS_TO_OPERATORS.get (compOp);
		if (operator == null) {
			// Any JDBComparisonOp without an entry in the table, and also null, ends up here.
			throw new JDBException (JDBErrorCode.INVALID_COMPARISON_OP, compOp);
		}
		return operator;
	}

	/* ---------------------------------------------------------------------
	 * Maps a value to a literal string. This method handles null values
	 * and the syntax required for dates.
	 * 
	 * @param value The value. 
	 * 
	 * @return The literal value as a String. 
	 * ---------------------------------------------------------------------
	 */
	static String mapObjectToLiteral (Object value) {

		if (value == null) {
			// Null is written as an empty NULL element, not as an empty string.
			return "<NULL/>";
		}
		
		if (value instanceof com.brivoza.base.datatypes.SqlDate) {
			com.brivoza.base.datatypes.SqlDate date = (com.brivoza.base.datatypes.SqlDate)value;
			StringBuffer buf = new StringBuffer ();
			// The date parts are appended without zero padding, so 5 March 2024 becomes
			// "2024/3/5".
			buf.append (date.getOfYear ()).append ("/");
			buf.append (date.getOfMonth ()).append ("/");
			buf.append (date.getOfDay ());
			return buf.toString ();
		}
		
		// Every percent sign becomes an asterisk, so "AB%" is sent as "AB*"; a literal percent
		// sign cannot pass through this method.
		return value.toString ().replace ('%', '*');
	}

	/* ---------------------------------------------------------------------
	 * Returns a boolean value indicating whether the field is a special
	 * text search field or not.
	 * 
	 * @param field The field. 
	 * 
	 * @return A boolean value indicating whether the field is a special
	 * text search field or not. 
	 * ---------------------------------------------------------------------
	 */
	static boolean isSpecialTextSearchField (JDBField field) {
		// Match is decided by JDBField.equals against fields built from the alias alone, TXTSCR
		// and TXTSUM.
		return field.equals (TEXT_SEARCH_SCORE_FIELD) 
				|| field.equals (TEXT_SEARCH_SUMMARY_FIELD);
	}

    /**
     * Same lookup helper as in the session args class; it wraps ClassNotFoundException in
     * NoClassDefFoundError.
     */
    static Class classForName(String classname)
    {
        try 
        {
            return Class.forName(classname);
        } 
        catch (ClassNotFoundException exC) 
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exC);
        } 
    }

}
