/*
 * Runs one event-rule assignment. execute checks the target and source expressions, then hands off
 * to the static assignValue. assignValue picks a conversion from the target's data type code and
 * writes the result with target.setValue for the given row. Type 1 takes the source's first
 * character, types 2, 54 and 20 go through assignToString, and type 11 parses string sources into
 * a date. Any other type passes the value through, narrowing a tagMathNumeric to a pooled Integer
 * when the target holds or expects an integer. Each path logs the assigned value at app level with
 * the statement's line number.
 */
package com.brivoza.system.er;

import com.brivoza.base.datatypes.JDECalendar;
import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.IntegerPool;
import com.brivoza.system.er.base.ERException;
import com.brivoza.system.er.base.ExpressionException;
import com.brivoza.system.er.base.Util;
import com.brivoza.system.er.erobjects.ERObject;
import com.brivoza.system.er.interfaces.IERStateBase;
import com.brivoza.system.er.interfaces.IExpression;
import com.brivoza.system.lib.dataformat.OWFormatValidator;

import java.io.Serializable;

/**
 * Holds an assignment statement
 */
public class AssignmentStatement extends ERStatement implements Serializable
{
    private static E1Logger sE1Logger = JdeLog.getE1Logger(AssignmentStatement.class.getName());
    
    /**
	 * The target to be assigned
	 */
    private IExpression         target          ;
    
    /**
	 * The source
	 */
    private IExpression         source          ;

	/**
	 * Constructor
	 */
	public AssignmentStatement(int erLineNumber, IExpression target, IExpression source)
	{
		//call super
		super();

		//set member data
		this.erLineNumber  = erLineNumber;
		this.target        = target;
		this.source        = source;
	}

	/**
	 * Executes the assignment
	 */

	public int execute(IERStateBase anERStateBase, Object aWindow, int aTC, int aRowIndex) throws ERException {
		try
			{
			// if null do not execute
			if (target == null)
			{
				// A null target throws an ERException, which the catch below does not handle
				// because it only catches ExpressionException.
				throw new ERException(erLineNumber, anERStateBase.getExceptionText("JH_NULLTARGET"), "JH_NULLTARGET");
			}

			// A null source expression clears the target to null instead of failing, and the row
			// index is returned unchanged.
			if (source == null)
			{
				if(sE1Logger.isApp())
				    sE1Logger.app(LogUtils.SYS_RUNTIME, "Assignment: target = null : Line = " + erLineNumber, null, null, null);

				// set the target to empty
				target.setValue(anERStateBase, aRowIndex, null);
				return aRowIndex;
			}

			// convert target to string if needed
			assignValue(target, source, anERStateBase, aRowIndex, erLineNumber, false);
			}
		catch(ExpressionException anExpressionException)
			{
			// An expression failure becomes an ERException only when the state asks to show
			// exceptions; otherwise the stack trace is printed and execution continues with the
			// same row index.
			if ( anERStateBase.showExceptions() )
				throw new ERException(erLineNumber, anExpressionException);
			else
				anExpressionException.printStackTrace();
			}

		return aRowIndex;
		}

    /**
     * Dispatches on target.getDataType(); each branch evaluates the source once and ends with a
     * single setValue on the target for aRowIndex.
     */
    public static void assignValue(IExpression target, IExpression source, IERStateBase anERStateBase,int aRowIndex,int aErLineNumber, boolean saveCharDelim)
	throws ExpressionException
    {
		if (target.getDataType() == 1)
		{
			// get char
			Character	targetChar		= null;
			Object		srcValue = source.getValue(anERStateBase, aRowIndex);

			// A null source value leaves targetChar null, so the target is set to null.
			if (srcValue != null)
			{
				// Only the first character is kept, so a source value of "ABC" assigns 'A'.
				String srcValueString = srcValue.toString();
				// an empty source value yields char 0
				if (srcValueString != null && srcValueString.length() > 0)
					targetChar = new Character(srcValueString.charAt(0));
				else
					targetChar = new Character(Character.MIN_VALUE);
			}
			if(sE1Logger.isApp())	{
			    StringBuffer sb = new StringBuffer(286);
				sb.append("Assignment: target = '").append(targetChar);
				sb.append("' : Line = ").append(aErLineNumber);
				sE1Logger.app(LogUtils.SYS_RUNTIME, sb.toString(), null, null, null);
			}
		
			target.setValue(anERStateBase, aRowIndex, targetChar);
		}
		else if (target.getDataType() == 2 || target.getDataType() == 54 || target.getDataType() == 20)
		{
			assignToString(target, source, anERStateBase, aRowIndex, aErLineNumber, saveCharDelim);
		}
		else if(target.getDataType() == 11)
    	    {
        	Object targetDate = source.getValue(anERStateBase, aRowIndex);

        	// Only String values are parsed, using the user's preferences and century cut-off; any
        	// other value is set unchanged.
        	if(targetDate instanceof String)
            	    targetDate = com.brivoza.system.lib.dataformat.OWFormatValidator.string2Date((String)targetDate, anERStateBase.getUserPreference(),
                		anERStateBase.getCenturyCutOff());

			if(sE1Logger.isApp())

			{
        	    StringBuffer sb = new StringBuffer(286);
				sb.append("Assignment: target = '").append(targetDate);
				sb.append("' : Line = ").append(aErLineNumber);
				sE1Logger.app(LogUtils.SYS_RUNTIME, sb.toString(), null, null, null);
			}

        	target.setValue(anERStateBase, aRowIndex, targetDate);
    	    }
		else
		{
			Object value = source.getValue(anERStateBase, aRowIndex);
			
			// The target's current value decides the conversion: if it already holds an Integer, a
			// tagMathNumeric source is narrowed through getIntValue, so a numeric 42 is stored as
			// Integer 42.
			Object target_val = target.getValue(anERStateBase, aRowIndex);
			if (value instanceof tagMathNumeric && target_val instanceof Integer) 
			{
			    value = IntegerPool.getInteger(((tagMathNumeric)value).getIntValue());
			}
			else if (value instanceof tagMathNumeric && target_val == null 
				&& target instanceof ERObject 
				&& ((ERObject) target).getDataType() == 15)
			{
			    // With no current value, the same narrowing applies only when the target is an
			    // ERObject of data type 15; otherwise the source value is set as it is.
			    value = IntegerPool.getInteger(((tagMathNumeric)value).getIntValue());
			}
			
			if(sE1Logger.isApp())
			{
			    StringBuffer sb = new StringBuffer(286);
				sb.append("Assignment: target = '").append(value);
				sb.append("' : Line = ").append(aErLineNumber);
				sE1Logger.app(LogUtils.SYS_RUNTIME, sb.toString(), null, null, null);
			}
        	    	
			target.setValue(anERStateBase, aRowIndex, value);
		}
    }

	/**
	 * Converts the assignment statement to a string
	 * @return java.lang.String
	 */
	public String toString()
	{
		return print(0);
	}

    public String print(int aTabCount)
	{
		// Example: print(1) with target x and source y gives one tab followed by "x = y"; a
		// missing side prints as null.
		StringBuffer anERLine = new StringBuffer(Util.createPad('\t',aTabCount));

		if (target != null)
			anERLine.append(target.toString());
		else
			anERLine.append("null");

		anERLine.append(" = ");

		if (source != null)
			anERLine.append(source.toString());
		else
			anERLine.append("null");

		return anERLine.toString();
	}

	/**
	 * Assign to a string value
	 *
	 * @param	aTarget			the target
	 * @param	aSource			the source
	 * @param	anERStateBase	the current er state
	 * @param	aRowIndex		the row index
	 * @param	aErLineNumber	line number the source ln
	 */
	private static void assignToString(IExpression aTarget, IExpression aSource, IERStateBase anERStateBase, int aRowIndex, int aErLineNumber, boolean saveCharDelim) throws ExpressionException
	{
		Object srcValue = aSource.getValue(anERStateBase, aRowIndex);

		// A null source value clears the target and skips all formatting.
		if (srcValue == null)
		{
			if(sE1Logger.isApp())		
			    sE1Logger.app(LogUtils.SYS_RUNTIME, "Assignment: target = null : Line = " + aErLineNumber, null, null, null);
			aTarget.setValue(anERStateBase, aRowIndex, null);
			return;
		}

		// get the string value
		String targetString = null;

		// tagMathNumeric and unrecognised types both use toString, while SqlDate and JDECalendar
		// values are formatted with the user's preferences.
		if (srcValue instanceof String)
		{
			targetString = (String)srcValue;
		}
		else if (srcValue instanceof tagMathNumeric)
		{
			targetString = srcValue.toString();
		}
		else if (srcValue instanceof SqlDate)
		{
		    targetString =
		    	com.brivoza.system.lib.dataformat.OWFormatValidator.formatDate((SqlDate)srcValue, anERStateBase.getUserPreference(), true);
		}
		else if (srcValue instanceof JDECalendar)
		{
			targetString =
				OWFormatValidator.formatUTime((JDECalendar)srcValue, anERStateBase.getUserPreference());
		}
		else
			targetString = srcValue.toString();

		if(sE1Logger.isApp())
		{
		    StringBuffer sb = new StringBuffer(286);
			sb.append("Assignment: target = '").append(targetString);
			sb.append("' : Line = ").append(aErLineNumber);
			sE1Logger.app(LogUtils.SYS_RUNTIME, sb.toString(), null, null, null);
		}
		aTarget.setValue(anERStateBase, aRowIndex, targetString);
	}
}
