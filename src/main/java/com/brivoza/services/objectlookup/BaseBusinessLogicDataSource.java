package com.brivoza.services.objectlookup;

/**
 * The default implementation of the BusinessLogicDataSource interface.
 *
 */
public class BaseBusinessLogicDataSource implements BusinessLogicDataSource
{
	private String name;
	
	private String serverHost;
	
	private String serverPort;
	
	
	
	/**
	 * Create a new instance with the given parameters.
	 * 
	 * @param name A non-null name for the datasource.
	 * @param serverHost A non-null hostname specifying where the E1 DMZ servlet
	 *                   can be found.
	 * @param serverPort A non-null port number specifying the port on which the
	 *                   E1 DMZ servlet will accept connections.
	 * 
	 * @throws NullPointerException Any one or more of the paramter is null.
	 */
	public BaseBusinessLogicDataSource(String name, String serverHost, String serverPort)
	{
		if( name == null )
			throw new NullPointerException("name");
		
		if( serverHost == null )
			throw new NullPointerException("serverHost");
		
		if( serverPort == null )
			throw new NullPointerException("serverPort");
		
		
		this.name = name;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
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
	 * Get the hostname for the E1 DMZ server.
	 * 
	 * @return The hostname for the E1 DMZ server.
	 */
	public String getServerHost()
	{
		return serverHost;
	}
	
	/**
	 * Get the port the E1 DMZ server will listen on.
	 * 
	 * @return The E1 DMZ port.
	 */
	public String getServerPort()
	{
		return serverPort;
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
		
		// Any BusinessLogicDataSource with an equal name counts as equal, including other
		// implementations. Equality rests on name alone, so hashCode uses name alone too.
		if( !(obj instanceof BusinessLogicDataSource) )
			return false;
		
		BusinessLogicDataSource other = (BusinessLogicDataSource) obj;
		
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
		// This is consistent with equals because only name contributes. For example, two sources
		// named "A" with different hosts hash and compare equal.
		return (17*37) + name.hashCode();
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
}
