/*
 * Read-only view of one UDC value with its description, language code, special handling code,
 * ownership flag and hardcoded status.
 */
package com.brivoza.database.services.udc;

public interface IUDCInformation
{
    public String getValue();
    
    public String getDescription();
    
    public String getLanguageCode();
    
    public String getSpecialHandlingCode();
    
    public String getUDCOwnershipFlag();
    
    public boolean isHardcoded();
}
