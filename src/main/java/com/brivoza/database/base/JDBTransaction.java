/*
 * Transaction control: begin, commit, rollback, or mark for rollback only.
 */
package com.brivoza.database.base;

public interface JDBTransaction
{
    public void begin() throws JDBException;

    public void commit() throws JDBException;

    public void rollback() throws JDBException;

    public void setRollbackOnly() throws JDBException;
}
