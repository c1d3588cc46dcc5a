package com.brivoza.database.impl.math;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;

import java.io.Serializable;

/**
 * Given a left hand side field, a right hand side field, an operator, and a change value
 * this class encapsulates a math expression to be applied in an SQL Update statement.
 */
public class JDBMathFieldAssignment implements Serializable {

    /**
     * Identifies the field that will be assigned the calculated value.
     */
    private JDBField mLhsJdbField;

    /**
     * Identifies the field that will be used in the left side of the calculation.
     */
    private JDBField mRhsJdbField;

    /**
     * Indicates the change value that will be operated on by mOperatorSymbol and
     * mRhsJdbField.
     */
    private String mChangeValue;
    
    /**
     * Identifies which operator to use in assignment except "=".
     */
    private JDBMathOperator mOperatorSymbol;

    /**
     * Constructor
     */
    public JDBMathFieldAssignment() {
    }

    /**
     * @param pLHSJDBField pLHSJDBField
     * @param pRHSJDBField pRHSJDBField
     * @param pOperatorSymbol pOperatorSymbol
     * @param pChangeValue pChangeValue
     * @exception NullPointerException NullPointerException
     * @exception JDBException JDBException
     */
    public JDBMathFieldAssignment(JDBField pLHSJDBField,
            JDBField pRHSJDBField,
            JDBMathOperator pOperatorSymbol,
            String pChangeValue)
        throws JDBException,
            NullPointerException
     {
        // All four parts are required, and equals and toString dereference them without null
        // checks.
        if (pLHSJDBField == null) {
            throw new NullPointerException ("Left Hand Side field");
        }
        if (pRHSJDBField == null) {
            throw new NullPointerException ("Right Hand Side field");
        }
        if (pOperatorSymbol == null) {
            throw new NullPointerException("Operator");
        }
        if (pChangeValue == null) {
            throw new NullPointerException("Changed Value");
        }

        mLhsJdbField = pLHSJDBField;
        mRhsJdbField = pRHSJDBField;
        mOperatorSymbol = pOperatorSymbol;
        mChangeValue = pChangeValue;
    }

    /**
     * @param pLHSJDBField pLHSJDBField
     */
    public void setLHSJDBField(JDBField pLHSJDBField)
    {
        // The setters accept null, after which equals and toString may throw NullPointerException
        // while hashCode just skips the null field.
        mLhsJdbField = pLHSJDBField;
    }

    /**
     * @return mLHSJDBField
     */
    public JDBField getLHSJDBField()
    {
        return (mLhsJdbField);
    }

    /**
     * @param pRHSJDBField pRHSJDBField
     */
    public void setRHSJDBField(JDBField pRHSJDBField)
    {
        mRhsJdbField = pRHSJDBField;
    }

    /**
     * @return mRHSJDBField
     */
    public JDBField getRHSJDBField()
    {
        return (mRhsJdbField);
    }

    /**
     * @return mOperatorSymbol
     */
    public JDBMathOperator getOperatorSymbol()
    {
        return (mOperatorSymbol);
    }
    
    /**
     * @return mChangeValue
     */
    public String getValue()
    {
        return (mChangeValue);
    }

    /*
     * @see Object#equals(Object)
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!( o instanceof JDBMathFieldAssignment)) {
            return false;
        }
        JDBMathFieldAssignment ofa = (JDBMathFieldAssignment) o;
        // Fields are compared in the same order hashCode combines them, so equal assignments get
        // equal hash codes.
        return
            mLhsJdbField.equals(ofa.mLhsJdbField)  &&
            mRhsJdbField.equals(ofa.mRhsJdbField)  &&
            mOperatorSymbol.equals(ofa.mOperatorSymbol) &&
            mChangeValue.equals(ofa.mChangeValue);
    }

    /*
     * @see Object#hashCode()
     */
    public int hashCode() {
        // Standard 17/37 combination; a null field is skipped rather than contributing zero.
        int result = 17;
        if ( mLhsJdbField != null  ) {
            result = 37*result + mLhsJdbField.hashCode();
        }
        if ( mRhsJdbField != null  ) {
            result = 37*result + mRhsJdbField.hashCode();
        }
        if ( mOperatorSymbol != null  ) {
            result = 37*result + mOperatorSymbol.hashCode();      
        }
        if ( mChangeValue != null  ) {
            result = 37*result + mChangeValue.hashCode();
        }
        return result;
    }

    /*
     * @see Object#toString()
     */
    public String toString() {
        //lhs field, " = ", rhs field, operator symbol, and value string
        StringBuffer sb = new StringBuffer(40);
        // Produces the SQL fragment, e.g. fields A and B with ADD and "5" give "A = B+5"; the
        // operator and value are appended with no spacing.
        sb.append(mLhsJdbField.toString());
        sb.append(" = ");
        sb.append(mRhsJdbField.toString());
        sb.append(mOperatorSymbol.toString());
        sb.append(mChangeValue);
        return sb.toString();
    }

    /**
     * The update expression is exactly the toString form, so changing toString changes the
     * generated SQL.
     */
    public String getFinalExpression() {
        return (toString());
    }
}
