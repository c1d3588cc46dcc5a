package com.brivoza.database.impl.transaction;

import java.util.Date;

/**
 * 
 ******************************************************************************
 * Represents an operation in a transaction timeline:
 * <ol>
 *    <li>operation: string representing the operation, eg. "UPDATE(200)" or
 *    "executeUpdate()"
 *    <li>timestamp: timestamp of when the operation occurred
 * </ol>
 */
class JDBTransactionOperation {
    /**
     * Builds a transaction operation with given operation and timestamp
     */
    JDBTransactionOperation(String pOperation, Date pTimestamp) {
        // Both values are stored as given; the Date is shared with the caller, so changing it
        // later changes this operation's timestamp.
        mOperation = pOperation;
        mTimestamp = pTimestamp;
    }

    /**
     * @return  operation
     */
    String getOperation() {
        return mOperation;   
    }

    /**
     * @return  timestamp
     */
    Date getTimestamp() {
        return mTimestamp;   
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The timestamp uses Date.toString, not the dump format, e.g. "executeUpdate()(at
        // <date>)".
        StringBuffer str = new StringBuffer(mOperation);
        str.append("(at ");
        str.append(mTimestamp);
        str.append(')');
   
        return str.toString();
    }

    /** Operation string */
    private String mOperation;
    /** Timestamp of operation */
    private Date mTimestamp;

}
