/*
 * Read-only view of a UDC type: its length and description.
 */
package com.brivoza.database.services.udc;

public interface IUDCTypeInformation 
{
    public int getLength();
    
    public String getDescription();
}
