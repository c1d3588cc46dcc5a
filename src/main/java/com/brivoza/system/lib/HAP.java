/*
 * Holds a server host and port, with an optional platform code and cluster flag, built either from
 * "HOST:PORT" text or from separate parts; toString rebuilds the host:port form.
 */
package com.brivoza.system.lib;

public class HAP
{
	final String host;
	final int port;
	private boolean isClustered = false;
	final int platform;
	public static int PLATFORM_UNKNOWN = 0;
	public static int PLATFORM_AS400 = 1;
	public static int PLATFORM_UNIX = 2;
	public static int PLATFORM_WINDOW = 3;



	/**
	 * Splits at the first colon, so "srv:80" gives host srv and port 80. A missing or leading
	 * colon, or a port that is not an integer, raises JdeError; unlike the other constructors,
	 * this form keeps the host's case.
	 */
	public HAP (String s)
	{
		int pos = s.indexOf(':');
		
		if (pos < 1)
			throw new JdeError("Invalid host and port string, missing port number (format: HOST:PORT): " + s);

		host = s.substring(0, pos);
		try	{
				port = Integer.parseInt (s.substring(pos + 1, s.length()));
			}
		catch (Exception e)
		{
			throw new JdeError("Invalid host and port string (format: HOST:PORT): " + s); 
		}
		
		platform = PLATFORM_UNKNOWN;
	}


	public HAP (String h, int p)
	{
		this.host = h.toUpperCase();
		this.port = p;
		
		platform = PLATFORM_UNKNOWN;
	}

 	public HAP (String h, int p, boolean upperCaseHost)
 	{
 		if (upperCaseHost)
 		{
 			this.host = h.toUpperCase();
 		}
 		else
 		{
 			this.host = h;
 		}
 		
 		this.port = p;
 				
 		platform = PLATFORM_UNKNOWN;	
 	}
 	
	
	/**
	 * Maps one-letter codes case-insensitively: O to UNIX; I, 4 or R to AS400; S or A to WINDOW;
	 * anything else to UNKNOWN.
	 */
	public HAP (String h, int p, String plat)
	{
		this.host = h.toUpperCase();
		this.port = p;
		
		// Convert the platform indicator
		if (plat.equalsIgnoreCase("O"))
		{
			platform = PLATFORM_UNIX;
		}
		
		else if (plat.equalsIgnoreCase("I") ||
				 plat.equalsIgnoreCase("4") ||
 				 plat.equalsIgnoreCase("R"))
		{
			platform = PLATFORM_AS400;
		}
		
		else if (plat.equalsIgnoreCase("S") ||
				 plat.equalsIgnoreCase("A"))
		{
			platform = PLATFORM_WINDOW;
		}		
		
		else
			platform = PLATFORM_UNKNOWN;

	}



	public HAP (String h, int p, String plat, boolean iClustered)
	{
		this(h,p,plat);
		
		isClustered = iClustered;
	}
	
	
	
	public boolean isClustered()
	{
		return isClustered;
	}
	
	
	public int getPlatform()
	{
		return platform;
	}
	
	
	public String getHost ()
	{
		return host;
	}
	public int getPort ()
	{
		return port;
	}

	@Override
	public String toString ()
	{
		return host + ":" + port;
	}
}
