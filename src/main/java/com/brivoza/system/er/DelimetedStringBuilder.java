package com.brivoza.system.er;

import com.brivoza.base.datatypes.JDECalendar;
import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.system.er.base.ExpressionException;
import com.brivoza.system.er.interfaces.IERStateBase;
import com.brivoza.system.er.interfaces.IExpression;
import com.brivoza.system.lib.dataformat.OWFormatValidator;

/**
 * Turns the value of an event rules operand into the text written into a workflow message.
 */
class DelimetedStringBuilder
{
	/** The value as it is, e.g. to test whether there is one. */
	static final short FORMAT_RAW = 0;

	/**
	 * Not instantiated; getValue is static.
	 */
	private DelimetedStringBuilder()
	{
	}

	/**
	 * Returns the operand's value as text, "" for no value. With FORMAT_RAW dates are left in
	 * their own form; any other format writes them in the user's date format.
	 */
	static String getValue(IERStateBase state, int row, IExpression expression, short format)
			throws ExpressionException
	{
		Object value = expression.getValue(state, row);
		// No value and a value whose text is empty both give "", so callers cannot tell them
		// apart.
		if (value == null)
			return "";
		if (format != FORMAT_RAW)
		{
			if (value instanceof SqlDate)
				return OWFormatValidator.formatDate((SqlDate) value, state.getUserPreference(), true);
			if (value instanceof JDECalendar)
				return OWFormatValidator.formatUTime((JDECalendar) value, state.getUserPreference());
		}
		// Reached for every value that is not a SqlDate or JDECalendar, and for every value under
		// FORMAT_RAW.
		return value.toString();
	}
}
