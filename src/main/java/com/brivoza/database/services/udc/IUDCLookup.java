/*
 * Looks up UDC type details by system code and value, and UDC value details by system code, type
 * and value, with an overload that also takes a language code.
 */
package com.brivoza.database.services.udc;

import com.brivoza.database.base.JDBException;

public interface IUDCLookup 
{
    public IUDCTypeInformation getUDCTypeInformation(String systemCode, String value)
        throws JDBException;
    
    public IUDCInformation getUDCInformation(String systemCode, String udcType, String value)
        throws JDBException;
    
    public IUDCInformation getUDCInformation(String systemCode, String udcType, String value, String languageCode)
        throws JDBException;
}
