package com.brivoza.database.impl.math;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This object represents an operator used in a math assignment.
 */
public class JDBMathOperator implements Serializable {

    /**
     * Declared before the constants so the map exists when their constructors register themselves;
     * moving it below them would throw NullPointerException during class initialisation.
     */
    private static Map sValues = new HashMap();

    /** the add operator */
    public static final JDBMathOperator ADD = new JDBMathOperator("+");
    /** the minus operator */
    public static final JDBMathOperator MINUS = new JDBMathOperator("-");
    /** the times (multiply) operator */
    public static final JDBMathOperator TIMES = new JDBMathOperator("*");
    /** the divide operator */
    public static final JDBMathOperator DIVIDE = new JDBMathOperator("/");

    
    private final String mAsString;
    private JDBMathOperator(String pString) {
        mAsString = pString;
        sValues.put(pString, this);
    }

    public String toString() {
        return mAsString;
    }
    
    /**
     * @return int Returns the hashCode of the string operator.
     */
    public int hashCode() {
        // 629 is 37 times 17, the same seed pattern used by JDBMathFieldAssignment.
        return 629 + mAsString.hashCode();
    }

    /**
     * Compares if the two operators are equal.
     *
     * @param o Another operator
     * @return boolean <code>true</code> if the operators are equal, otherwise <code>false</code>.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof JDBMathOperator)) {
            return false;
        }
        JDBMathOperator ot = (JDBMathOperator)o;
        if ( ot == null )
        {
            return false;
        } else {
            // Value comparison of the operator strings.
            return (ot.toString().equals(this.toString()));
        }
    }

}
