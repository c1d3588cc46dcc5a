package com.brivoza.database.impl.standalone;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldFunction;
import com.brivoza.database.base.JDBTable;

/**
 * JDBStandaloneTransformColumnName
 *
 */
class JDBStandaloneTransformColumnName
{
    /** Private constructor prevents construction of this class */
    private JDBStandaloneTransformColumnName()
    {
        // default constructor prevents auto generation of default constructor by Java
    }

    /** String to prefix database table name aliases */
	private static final String TABLE_ALIAS_PREFIX = "T";

	/**
	 * Creates a valid column name from the specified JDBField objects.
	 * Makes sure table naming is legal using serial numbers as aliases.
	 *
	 * @param logical_table_name_array
	 * @param column
	 *
	 * @return JDBField
	 *
	 * @throws JDBException if the database object name is not specified.
	 */
	static JDBField createColName(String[] logical_table_name_array, JDBField column) throws JDBException
	{
		// A field with no column name, such as count(*), is returned unchanged.
		if (column.getField() == null)
		{
			return column;
		}

		StringBuffer sb;
		JDBField newColumn;
		String table_name = column.getField();
		boolean special_table_name_handling_needed = false;

		// With more than one table, each column must be qualified by a positional alias such as T0
		// or T1.
		if (logical_table_name_array.length > 1)
		{
			special_table_name_handling_needed = true;
		}

		int table_location = getTableLocation(logical_table_name_array, column);
		JDBFieldFunction function = column.getFieldFunction();

		// Example: a column of the second table in the array becomes T1.column.
		if (special_table_name_handling_needed == true) // make sure column name is T[iteration#].column
		{
			sb = new StringBuffer();
			sb.append(TABLE_ALIAS_PREFIX);
			sb.append(String.valueOf(table_location));

			if (function == null)
			{
				newColumn = new JDBField(new JDBTable(sb.toString()), table_name);
			}
			else
			{
				newColumn = new JDBField(new JDBTable(sb.toString()), table_name, function, column.isFunctionAllowed());
			}
		}
		else // leave the column name as it is
		{
			if (function == null)
			{
				newColumn = new JDBField(table_name);
			}
			else
			{
				newColumn = new JDBField(table_name, function, column.isFunctionAllowed());
			}
		}

		return newColumn;
	}

	/**
	 * getTableLocation
	 *
	 * @param logical_table_name_array
	 * @param col
	 *
	 * @return int
	 *
	 * @throws JDBException if the table of the field is not specified or not found.
	 */
	private static int getTableLocation(String[] logical_table_name_array, JDBField col) throws JDBException
	{
		int number_tables = logical_table_name_array.length;

		// if there is only one object, that is the one
		if (number_tables == 1)
		{
			return 0;
		}

		// otherwise we have to search
		else
		{
			JDBTable obj = (JDBTable)col.getDatabaseObject();
			JDBFieldFunction function = col.getFieldFunction();
			String column_name = col.getField();

			// With no table, no column and COUNT, the field is count(*). It maps to the first
			// table.
			if ((obj == null) && (column_name == null) && (function == JDBFieldFunction.COUNT))
			{
				// may occur in "count(*) from ..." sort of statements
				return 0;
			}
			else if (obj == null)
			{
				throw new JDBException(JDBErrorCode.TABLE_NOT_SPECIFIED_IN_JDBFIELD, col.toString());
			}
			else
			{
				String table_name = obj.getName();

				// A table can appear more than once in the array. The field's instance number
				// selects which occurrence it means, for example instance 1 picks the second
				// match.
				for (int i = 0, instance = 0; i < number_tables; i++)
				{
					String temp_table_name = logical_table_name_array[i];
					if (table_name.equals(temp_table_name)) // found the correct object
					{
						if (instance == col.getInstance()) // found the right instance
						{
							return i;
						}
						else // keep looking
						{
							instance++;
						}
					}
				}
				// This is reached when no entry has the field's table name, or when too few
				// entries match for the field's instance number.
				throw new JDBException(JDBErrorCode.TABLE_NOT_SPECIFIED_IN_JDBFIELD, col.toString());
			}
		}
	}
}
