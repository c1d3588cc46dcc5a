package com.brivoza.system.er.interfaces;

import com.brivoza.system.er.base.ExpressionException;

/**
 * An operand of an event rules statement: a variable, a literal or a structure, read and written
 * for one row of the running event rules.
 */
public interface IExpression
{
	/**
	 * row picks the row for operands that keep one value per row; ERObject ignores it.
	 */
	public Object getValue(IERStateBase state, int row) throws ExpressionException;

	/**
	 * LIERObject accepts any value here without checking it against the data type.
	 */
	public void setValue(IERStateBase state, int row, Object value) throws ExpressionException;

	/**
	 * The data dictionary type of the operand, e.g. 1 character, 2 string, 9 numeric, 11 date.
	 */
	public int getDataType();

	/**
	 * The identifier of the operand, e.g. its data dictionary item ID.
	 */
	public Object getID();
}
