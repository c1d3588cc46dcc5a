/*
 * Read-only view of one ledger type's code, description and currency code.
 */
package com.brivoza.database.services.ledgertype;

public interface ILedgerTypeInformation
{
    public String getLedgerType();
    
    public String getDescription();
    
    public String getCurrencyCode();
}
