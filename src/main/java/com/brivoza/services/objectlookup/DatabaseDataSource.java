package com.brivoza.services.objectlookup;

/**
 * A database that tables are looked up in: its type, location and the way its data is stored.
 * 
 */
public interface DatabaseDataSource
{
	public String getName();
	
	public DatabaseType getDatabaseType();
	
	public String getServer();
	
	/**
	 * The port is a String, as in BusinessLogicDataSource, so callers that need a number must
	 * parse it themselves.
	 */
	public String getServerPort();
	
	public String getDatabase();
	
	public String getOwner();
	
	public String getPhysicalDatabase();
	
	public String getDatabaseInstance();
	
	public String getDatabasePrefix();
	
	public boolean isClustered();
	
	public boolean isDecimalShift();
	
	public boolean isJulianDate();
	
	public boolean isTranslateOn();
	
	public boolean isLob();
	
	public boolean isUnicode();
	
	public boolean isLocal();
}
