package com.brivoza.database.base;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A selection clause that is composed of multiple selection clauses.
 * The selection consists of multiple JDBSelection instances combined
 * with multiple JDBConjunctionOp instances.
 * 
 * @see JDBSelection
 * @see JDBConjunctionOp
 */
public class JDBCompositeSelection
    implements JDBSelection
{
    /**
     * A list of selections in this composite selection.
     */
    private List mSelections = new LinkedList();

    /**
     * A list of operators in this composite selection.
     */
    private List mOperators = new LinkedList();
    
    /**
    * Whether parentheses are always allowed.
    */
    private boolean mAlwaysAllowParen = false;

    /**
     * Constructs a composite selection without any selections; use
     * the addSelection() method to add selections.
     */
    public JDBCompositeSelection()
    {
    }



    /**
     * Constructs a composite selection with the specified selection.
     * 
     * @throws NullPointerException if `firstSelection` is `null`
     */
    public JDBCompositeSelection(JDBSelection firstSelection)
    {
        if (firstSelection == null) {
            throw new NullPointerException("firstSelection");
        }
        // Operators always number one fewer than selections once any selection is present;
        // toString relies on this.
        mSelections.add(firstSelection);
    }



    /**
     * Constructs a composite selection with the two specified selections
     * joined by an `AND` operator.
     * 
     * @throws NullPointerException if `firstSelection` or 
     * `secondSelection` is `null`
     */
    public JDBCompositeSelection(
            JDBSelection firstSelection, 
            JDBSelection secondSelection)
    {
        if (firstSelection == null) {
            throw new NullPointerException("firstSelection");
        }
        if (secondSelection == null) {
            throw new NullPointerException("secondSelection");
        }
        mSelections.add(firstSelection);
        mOperators.add(JDBConjunctionOp.AND);
        mSelections.add(secondSelection);
    }



    /**
     * Constructs a composite selection with the two specified selections
     * joined by the specified `JDBConjunctionOp` operator.
     * 
     * @throws NullPointerException if `firstSelection`, `op`, or 
     * `secondSelection` is `null`
     */
    public JDBCompositeSelection(
            JDBSelection firstSelection, 
            JDBConjunctionOp op,
            JDBSelection secondSelection)
    {
        if (firstSelection == null) {
            throw new NullPointerException("firstSelection");
        }
        if (op == null) {
            throw new NullPointerException("op");
        }
        if (secondSelection == null) {
            throw new NullPointerException("secondSelection");
        }
        mSelections.add(firstSelection);
        mOperators.add(op);
        mSelections.add(secondSelection);
    }



    /**
     * Constructs a composite selection with the specified array of selections
     * using an `AND` operator.
     * 
     * @throws NullPointerException if `selections` is `null`
     */
    public JDBCompositeSelection(JDBSelection[] selections)
    {
        if (selections == null) {
            throw new NullPointerException("selections");
        }
        for (int i = 0; i < selections.length; i++) {
            if (i > 0) {
                // No operator goes before the first selection, keeping that count rule. Null
                // elements are not rejected here.
                mOperators.add(JDBConjunctionOp.AND);
            }
            mSelections.add(selections[i]);
        }
    }



    /**
     * Adds the specified selection to this composite selection, using 
     * the `AND` operator.
     */
    public void addSelection(JDBSelection selection)
    {
        // The first selection added to an empty composite takes no operator; later ones are joined
        // with AND.
        if (mSelections.size() > 0) {
            mOperators.add(JDBConjunctionOp.AND);
        }
        mSelections.add(selection);
    }



    /**
     * Adds the specified selection to this composite selection, using 
     * the specified operator.
     * 
     * @throws NullPointerException if `op` or `selection` is `null`
     */
    public void addSelection(JDBConjunctionOp op, JDBSelection selection)
    {
        if (op == null) {
            throw new NullPointerException("op");
        }
        if (selection == null) {
            throw new NullPointerException("selection");
        }
        // With no selections yet, op is checked for null but then dropped, since nothing comes
        // before this selection.
        if (mSelections.size() > 0) {
            mOperators.add(op);
        }
        mSelections.add(selection);
    }



    /**
     * Returns `true` if this selection is equivalent to the
     * `obj` argument.  
     * Otherwise it returns `false`.
     * Equivalence is determined by checking that the 
     * constituent selections and operators are equivalent.
     * 
     * @param obj  the selection object against which to check
     * @return `true` if the selections are equivalent; 
     *     otherwise `false`
     */
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof JDBCompositeSelection)) {
            return false;
        }

        JDBCompositeSelection u = (JDBCompositeSelection) obj;
        // Both lists are compared in order, so A AND B differs from B AND A and from A OR B.
        return (mSelections.equals(u.mSelections) &&
                mOperators.equals(u.mOperators));
    }


 
    /**
     * Returns a hash-code value, suitable for use in hash-tables.
     * @return a hash-code value
     *
     * @see #equals
     */
    public int hashCode()
    {
        int hash = 629;

        hash += mSelections.hashCode();
        // Example: a selection-list hash of 10 gives 639, then 37 * 639 plus the operator-list
        // hash.
        hash = 37 * hash + mOperators.hashCode();
        return hash;
    }



    /**
     * Obtains an iterator over the operators separating the selections.
     */
    public Iterator operators()
    {
        return mOperators.iterator();
    }



    /**
     * Obtains an iterator over the selections.
     */
    public Iterator selections()
    {
        return mSelections.iterator();
    }

    /**
     * @return Returns the mAlwaysAllowParen.
     */
    public boolean getmAlwaysAllowParen()
    {
        // This flag is not part of equals, hashCode or toString.
        return mAlwaysAllowParen;
    }

    /**
     * @param mAlwaysAllowParen The mAlwaysAllowParen to set.
     */
    public void setmAlwaysAllowParen(boolean mAlwaysAllowParen)
    {
        this.mAlwaysAllowParen = mAlwaysAllowParen;
    }

    /**
     * Returns the String representation of this selection.
     */
    public String toString()
    {
        int selCount = mSelections.size();
        StringBuffer buf = new StringBuffer((selCount * 40) + 2);

        buf.append('(');

        // opi stays one behind i, so the operator before selection i is taken from index i - 1.
        for (int i = 0, opi = -1; i < selCount; i++, opi++) {
            if (i > 0) {
                buf.append(' ');
                buf.append(mOperators.get(opi));
                buf.append(' ');
            }
            // Output is always wrapped in parentheses, for example "(A AND B OR C)"; an empty
            // composite gives "()".
            buf.append(((JDBSelection) mSelections.get(i)).toString());
        }
        buf.append(')');
        return buf.toString();
    }

}
