package com.brivoza.util.filters;

import com.brivoza.system.lib.JdeProperty;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * This Filter will set the expire field on outgoing HTTP
 * responses to a date way in the future.  This number of
 * seconds is obtained from a configuration file and added
 * to the current date.
 */
public class ExpireHeadersFilter implements Filter
{
	//Whether to enable filter
	private boolean mEnableCache = false;

	// Used to store the pre-formatted expire Date
	private String expireDate = null;

	//Used to store the pre-formatted caching control info 
	private String cacheControl = null;
	
	 
	/**
	 * When a request is received, add the expiry headers if caching is enabled
	 */
	public void doFilter (ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
    {
		HttpServletResponse httpResp = (HttpServletResponse) resp;
		// Without a positive configured value, responses pass through with no caching headers
		// added.
		if (mEnableCache)
		{
			httpResp.addHeader("Expires",expireDate);
			httpResp.addHeader("Cache-Control", cacheControl);
		}
        chain.doFilter (req,httpResp);
    }

	
	/**
	 * Initialize the filter variables if needed.
	 */
	public void init (FilterConfig filterConfig)
	{
		//OWWEB.CacheStaticContentSeconds should be set to an int number of seconds
		int expireSecondsInt = JdeProperty.getProperty("OWWEB", "CacheStaticContentSeconds", 30 * 24 * 60 * 60);
		
		// The default is 30 days, which is 2592000 seconds. Zero or a negative value leaves the
		// filter disabled.
		if (expireSecondsInt > 0)
		{
			//If we have a non-zero value, then enable setting headers
			mEnableCache = true;			
			System.out.println("Expire Headers Filter Enabled for " + expireSecondsInt + " Seconds.");
			// The Expires date is computed once here, so it is a fixed instant counted from init.
			// It does not move forward with each request, while max-age is relative to each
			// response.
			GregorianCalendar greg = new GregorianCalendar();
			greg.add(Calendar.SECOND,expireSecondsInt);
			SimpleDateFormat dateFmt = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
			// HTTP dates must be expressed in GMT, so the formatter's default zone is overridden.
			dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			expireDate = dateFmt.format(greg.getTime());
			
			StringBuffer cacheBuffer = new StringBuffer(50);
			// For example, 2592000 gives "public, max-age=2592000, s-maxage=2592000".
			cacheBuffer.append("public, max-age=");
			cacheBuffer.append(expireSecondsInt);
			cacheBuffer.append(", s-maxage=");
			cacheBuffer.append(expireSecondsInt);
			
			cacheControl = cacheBuffer.toString();
			System.out.println("Cache-Control Filter Enabled using '" + cacheControl + "'");
		}
	}	
	
	
	/**
	 * Destroy the filter and reset its state
	 */
	public void destroy()
	{
		expireDate = null;
		cacheControl = null;
		mEnableCache = false;
	}
}
