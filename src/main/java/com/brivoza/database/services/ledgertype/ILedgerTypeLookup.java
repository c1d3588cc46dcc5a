package com.brivoza.database.services.ledgertype;

import com.brivoza.database.base.JDBException;

/**
 * ILedgerTypeLookup Interface defines the abstraction for performing Ledger
 * Type and related Services.
 */
public interface ILedgerTypeLookup
{
    /**
     * Get the currency code of a specified <code>ledgerType</code>.
     * @param ledgerType The ledger type to request.
     * @return The currency code of the requested ledger type.
     * @throws JDBException A JD Edwards database access exception occurred.
     */
    public String getLedgerTypeCurrencyCode( String ledgerType )
            throws JDBException;
}
