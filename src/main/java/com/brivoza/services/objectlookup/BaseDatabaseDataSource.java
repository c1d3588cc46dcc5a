package com.brivoza.services.objectlookup;

import com.brivoza.base.util.StringUtils;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;

import java.util.Hashtable;
import java.util.Map;

/**
 * The base implementation of the DatabaseDataSource interface.
 * 
 */
public class BaseDatabaseDataSource implements DatabaseDataSource
{
    private boolean clustered = false;
    
    private String database = null;
    
    private String databasePrefix = null;
    
    private DatabaseType databaseType;
    
    private boolean decimalShift = false;
    
    private boolean julianDate = true;
    
    private String libraryList = null;
    
    private boolean lob = true;
    
    private String name;
    
    private String owner = null;
    
    private String physicalDatabase = null;
    
    private String server = null;
    
    private String serverPort = null;

    private boolean translateOn = false;
    
    private boolean isUnicode = true;
    
    private String databaseInstance = null;
    
    private String objectName = null;

    private static final String NAME_KEY = "name";

    private static final String DATABASE_TYPE_KEY = "databaseType";

    private static final String SERVER_KEY = "server";

    private static final String DATABASE_KEY = "database";

    private static final String SERVER_PORT_KEY = "serverPort";

    private static final String PHYSICAL_DATABASE_KEY = "physicalDatabase";

    private static final String OWNER_KEY = "owner";

    private static final String LOB_KEY = "lob";

    private static final String UNICODE_KEY = "unicode";

    private static final String DATABASEINSTANCE_KEY = "databaseInstance";

    private static final String AS400_TRANSLATION_ON = "translateOn";

    

    
    /**
     * Create a new instance with the given parameters.
     * 
     * @param name A non-null name for the datasource.
     * @param databaseType A non-null database type which determines the type of
     *                     the DatabaseDataSource to be created.
     * @param serverOrDatabase The server name on AS/400 or database on Oracle.
     * @param physicalDatabaseOrOwner The physical database name on AS/400 or
     *                                the owner on Oracle.
     * 
     * @throws MalformedDataSourceException The given parameters do not form a
     *                                      valid DatabaseDataSource.
     * @throws NullPointerException Any one or more of the paramter is null.
     */
    public BaseDatabaseDataSource(String name,
                                  DatabaseType databaseType,
                                  String serverOrDatabase,
                                  String physicalDatabaseOrOwner)
        throws MalformedDataSourceException
    {
        if (name == null)
            throw new NullPointerException("name");    
        if (databaseType == null)
            throw new NullPointerException("databaseType");    
        if (serverOrDatabase == null)
            throw new NullPointerException("serverOrDatabase");    
        if (physicalDatabaseOrOwner == null)
            throw new NullPointerException("physicalDatabaseOrOwner");
        
        this.name = name;
        this.databaseType = databaseType;
        
        // The two string arguments are mapped to different fields depending on the type. For
        // AS/400 they are server and library; for Oracle and UDB they are database and owner; for
        // E1 Oracle they are database and physical database.
        if (databaseType.isAS400())
        {
            this.server = serverOrDatabase;
            this.physicalDatabase = physicalDatabaseOrOwner;
        }
        else if (databaseType.isOracle())
        {
            this.database = serverOrDatabase;
            this.owner = physicalDatabaseOrOwner;
        }
        else if (databaseType.isUDB()) 
        {	
            this.database = serverOrDatabase;
            this.owner = physicalDatabaseOrOwner;
        }
        else if(databaseType.isE1Oracle())
        {
        	this.database = serverOrDatabase;
        	this.physicalDatabase = physicalDatabaseOrOwner;	
        }
        else
        {
            throw new MalformedDataSourceException("databaseType", databaseType);
        }

        // Registration runs last, after every field and validation step, because the runtime
        // metric captures this object; a rejected type never registers.
        register();
    }
    
    /**
     * Construct a SQL Server DatabaseDataSource object.
     * @param name
     * @param databaseType
     * @param serverName
     * @param serverPort
     * @param physicalDatabase
     * @param isUnicode
     * @param owner
     * @param databaseInstance
     */
    public BaseDatabaseDataSource(String name,
            DatabaseType databaseType,
            String serverName,
            String serverPort,
            String physicalDatabase,
            boolean isUnicode,
            String owner,
            String databaseInstance)
	throws MalformedDataSourceException
	{
    	if (name == null)
    		throw new NullPointerException("name");    
    	if (databaseType == null)
    		throw new NullPointerException("databaseType");    
    	if (serverName == null)
    		throw new NullPointerException("server");
    	
    	// The MSDE and SSE checks are independent. An MSDE type with a null port is exempt from the
    	// SSE port check below. An instance name is required for either type.
    	boolean isMsde = databaseType.isMSDE();
    	
    	if( !isMsde  && serverPort == null)
    		throw new NullPointerException("server port");
    	
    	if( isMsde && databaseInstance == null )
    		throw new NullPointerException("instance name");
    	
    	boolean isSSE = databaseType.isSSE();
    	
    	if( !isSSE && !isMsde && serverPort == null)
    		throw new NullPointerException("server port");
    	
    	if( isSSE && databaseInstance == null )
    		throw new NullPointerException("instance name");
    	
    	if (physicalDatabase == null)
    		throw new NullPointerException("physicalDatabase");  
    	if (owner == null)
    		throw new NullPointerException("owner");
    	
    	this.name = name;
    	this.databaseType = databaseType;
    	
    	// After validation, only SQL Server types are accepted. Any other type is rejected even
    	// when every argument is present.
    	if (databaseType.isSQLServer())
    	{
    		this.server = serverName;
    		this.serverPort = serverPort;
    		this.physicalDatabase = physicalDatabase;
    		this.isUnicode = isUnicode;
    		this.owner = owner;
    		this.databaseInstance = databaseInstance;
    	}
    	else
    	{
    		throw new MalformedDataSourceException("databaseType", databaseType);
    	}

    	register();
	}
    
    
    /**
     * Constructs a new DatabaseDataSource object.
     * @param name
     * @param type
     * @param server
     * @param database
     * @param owner
     * @param libraryList
     * @param isDecimalShift
     * @param isJulianDate
     * @param translateOn 
     * @param serverPort
     * @param physicalDatabase
     * @param isLob
     */
    public BaseDatabaseDataSource(
    	String name, 
    	DatabaseType type, 
    	String server,
    	String database,
    	String owner,
    	String libraryList,
    	boolean isDecimalShift,
    	boolean isJulianDate,
    	boolean translateOn,
    	String serverPort,
    	String physicalDatabase,
    	boolean isLob,
    	boolean isClustered,
    	boolean isUnicode,
    	String databaseInstance)
    {
		// Only name and type are checked. Every other field may be null, and no type-specific
		// validation is applied.
		if( name == null )
			throw new NullPointerException("name");
		
		if( type == null )
			throw new NullPointerException("databaseType");
		
		this.name = name;
		this.databaseType = type;
		this.server = server;
		this.database = database;
		this.owner = owner;
		this.libraryList = libraryList;
		this.decimalShift = isDecimalShift;
		this.julianDate = isJulianDate;
		this.translateOn = translateOn;
		this.serverPort = serverPort;
		this.physicalDatabase = physicalDatabase;
		this.lob = isLob;
		this.clustered = isClustered;
		this.isUnicode = isUnicode;
		this.databaseInstance = databaseInstance;
		
		register();
    }



	/**
	 * Constructs a DatabaseDataSource object from a map of properties.
	 */
	public BaseDatabaseDataSource(Map properties)
		throws MalformedDataSourceException
	{
		if( properties == null )
			throw new NullPointerException("properties");
		
		// The type strings are parsed with DatabaseType.getInstance. An unknown string is reported
		// as a malformed databaseType rather than an IllegalArgumentException.
		this.name = (String) properties.get(NAME_KEY);
		
		if( name == null )
			throw new MalformedDataSourceException(NAME_KEY);
		
		String databaseTypeProperty = (String) properties.get(DATABASE_TYPE_KEY);
		
		if( databaseTypeProperty == null )
		    throw new MalformedDataSourceException(DATABASE_TYPE_KEY);
		
		try
		{
		    this.databaseType = DatabaseType.getInstance(databaseTypeProperty);
		}
		catch( IllegalArgumentException iae )
		{
			throw new MalformedDataSourceException(DATABASE_TYPE_KEY);
		}

		this.server = (String) properties.get(SERVER_KEY);
		this.database = (String) properties.get(DATABASE_KEY);
		this.serverPort = (String) properties.get(SERVER_PORT_KEY);
		this.physicalDatabase = (String) properties.get(PHYSICAL_DATABASE_KEY);
		this.owner = (String) properties.get(OWNER_KEY);
		this.databaseInstance = (String) properties.get(DATABASEINSTANCE_KEY);
		// Absent flags keep the field defaults: lob true, unicode true, translateOn false. Library
		// list, decimal shift, julian date and clustered are never read from the map.
		String lobProperty = (String) properties.get(LOB_KEY);
		if (lobProperty != null)
		{
			this.lob = StringUtils.stringToBoolean(lobProperty);
		}
		
		String isUnicodeProperty = (String) properties.get(UNICODE_KEY);
		if (isUnicodeProperty != null)
		{
			this.isUnicode = StringUtils.stringToBoolean(isUnicodeProperty);
		}
		
		String as400translation = (String) properties.get(AS400_TRANSLATION_ON);
		if( as400translation != null )
			this.translateOn = StringUtils.stringToBoolean(as400translation);
		
		register();
	}

    
    
    
    
    /**
     * Get the database type that can be used to connect to the database.
     * 
     * @return The database type for the database.
     */
    public DatabaseType getDatabaseType()
    {
        return this.databaseType;
    }
    
    /**
     * Get the server on which the database is hosted.
     * 
     * @return The server on which the database is hosted.
     */
    public String getServer()
    {
        return server;
    }
    
    /**
     * Get the name of the datasource.  The name should not vary based on the
     * role or class during its lifetime.
     * 
     * @return The name of this object.
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * Get the database on which the owner can be found.
     * 
     * @return A string specifying the database on which the owner can
     *         be found.
     */
    public String getDatabase()
    {
        return database;
    }
    
    /**
     * The owner of the database objects.
     * 
     * This attribute is mostly useful in an Oracle database where an owner can
     * be specified in a SQL statement using the syntax <code>OWNER.TABLE</code>.
     * 
     * @return A string specifying the owner of the database objects.
     */
    public String getOwner()
    {
        return owner;
    }
    
    /**
     * Get the physical database name under which the data can be found.
     * 
     * This attribute is mostly applicable on the AS/400 where data is located
     * physically under library names.
     * 
     * @return A string specifying the physical database name under which
     *         the data can be found.
     */
    public String getPhysicalDatabase()
    {
        return physicalDatabase;
    }
    
    /**
     * Get the port this datasource is listening on.
     * 
     * @return port - The port number the datasource is listening on.
     */
    public String getServerPort()
    {
    	return this.serverPort;
    }
    
    /**
     * Get the database instance name.
     * @return The database instance name.
     */
    public String getDatabaseInstance()
    {
    	return databaseInstance;
    }
    

	/**
	 * @return <code>true</code> if the datasource is clustered.
	 */
	public boolean isClustered()
	{
		return clustered;
	}
	
	
	/**
	 * Indicates whether or not decimals on the AS/400 need to be shifted.
	 * 
	 * @return <code>true</code> if decimals on the AS/400 need to be shifted.
	 */
	public boolean isDecimalShift()
	{
		return decimalShift;
	}
	
	/**
	 * Indicates if Julian dates on the AS/400 are in used.
	 * 
	 * @return <code>true</code> if Julian dates on the AS/400 are in use.
	 */
	public boolean isJulianDate()
	{
		return julianDate;
	}
	
	/**
	 * Indicates if the Translate On checkbox is checked.
	 * 
	 * @return <code>true</code> boolean, is only internally relevant to 
	 * AS400 at this time.
	 */
	public boolean isTranslateOn()
	{
		return this.translateOn;
	}
	
	/**
	 * @return <code>true</code> if LOB support is enabled.
	 */
	public boolean isLob()
	{
		return lob;
	}
	
	/**
	 * @return Returns the isUnicode.
	 */
	public boolean isUnicode()
	{
		return isUnicode;
	}
    
    /**
     * Get the database prefix to pre-pend to every database object that
     * requires it.
     * 
     * @return A string specifying the prefix for objects in the given
     *         datasource.
     */
    public String getDatabasePrefix()
    {
        // The prefix is computed once and cached. For example, an Oracle owner "PRODDTA" gives
        // "PRODDTA.". A type with no owner or library still gets a bare ".", and a null owner
        // yields "null.".
        if( databasePrefix == null )
        {
            StringBuffer tmp = new StringBuffer();
            
            if( databaseType.isOracle() || databaseType.isSQLServer() || databaseType.isUDB() )
            	tmp.append(owner);
            else if( databaseType.isAS400() )
            	tmp.append(physicalDatabase);
            else if( databaseType.isE1Oracle() )
            	tmp.append(physicalDatabase);
            
            tmp.append('.');
            databasePrefix = tmp.toString();
        }
        
        return databasePrefix;
    }
    
    /**
     * Compare this object with another for equality.
     * 
     * <p>This method will return <code>true</code> if the given object has the
     * same name as this object.  All other attributes are ignored.</p>
     * 
     * @param obj An object to compare to for equality.
     * 
     * @return <code>true</code> if this object has the same name as the given
     *         object.
     */
    public boolean equals(Object obj)
    {
        if( obj == this )
            return true;
        
        // Equality depends on name alone, against any DatabaseDataSource.
        if( !(obj instanceof DatabaseDataSource) )
            return false;
        
        DatabaseDataSource other = (DatabaseDataSource) obj;
        
        return name.equals(other.getName());
    }
    
    /**
     * Compute the hashcode for this object.  This value is calculated based on
     * the name of this object.
     * 
     * @return The hashcode value for this object.
     */
    public int hashCode()
    {
        return (17*37) + name.hashCode();
    }
    
    public boolean isLocal()
    {
        boolean ret = false;
        // Only MSDE, SSE and E1 Oracle types count as local; all others report false.
        if (databaseType.isMSDE() || databaseType.isSSE() || databaseType.isE1Oracle())
        	ret = true;
        return ret;
    }
    
    
    /**
     * Convert this object to a string representation.
     * 
     * @return The string representation of this object.
     */
    public String toString()
    {
        return name;
    }
    
    private void register()
    {
		Hashtable ht = new Hashtable();
		// The name is quoted because a datasource name may contain characters that are not allowed
		// unquoted in an ObjectName value.
		ht.put("datasourceName", E1AgentUtils.quote(this.name));
		this.objectName = Server.getServer().registerRuntimeMetric(this, ht, "database_datasource");
    }
}
