package com.brivoza.util.filters;

import com.brivoza.system.lib.JdeProperty;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Filter will add the gzip compression applying the GZIPResponseWrapper
 * class to any resource mapped to this filter.
 */

public class GZIPFilter implements Filter
{
	// Used to store whether to enable gzip compression;
    // compression is still skipped if the browser does not accept gzip.
	private boolean mEnableCompression = false;
		
	/**
	 * When a request is received for a resource mapped under the url specified 
     * in this filter it will check to see if GZIP compression is enabled and accepted.
     * If both are true then wrap the response with the GZIPResponseWrapper object.
	 */
	public void doFilter (ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
		if (req instanceof HttpServletRequest)
		{

			HttpServletRequest httpReq = (HttpServletRequest) req;  
			HttpServletResponse httpResp = (HttpServletResponse) res;

			// Check to see if the browser accepts GZIP encoding
			String encoding = httpReq.getHeader("accept-encoding");

			// Wrap resp if user option and browser support allow compression
			if (mEnableCompression && (encoding != null) && (encoding.indexOf("gzip") != -1))
			{
				GZIPResponseWrapper grw	= new GZIPResponseWrapper (httpResp);
				// Exceptions from later filters or the servlet are printed and rethrown. The
				// finally block still writes out whatever was compressed.
				try
				{
					// Tell the browser the response is compressed
					grw.addHeader( "Content-Encoding","gzip");
					chain.doFilter (req, grw);

				}
				catch (Exception e)
				{
					System.out.println("Exception in GZIP Filter: " + e.toString());
					if (e instanceof IOException)
						throw (IOException) e;
					if (e instanceof ServletException)
						throw (ServletException) e;
					throw (RuntimeException) e;
				}
				finally
				{
					//This should be the first thing after the chain.doFilter
					//to ensure that all output has been flushed from buffers
					grw.finishResponse();
				}
				// Returning here keeps the unwrapped chain call below from running a second time
				// for the same request.
				return;
			}
			else
			{
				chain.doFilter (req, res);
			}
		}

	}

		

	/**
	 * Initialize the filter variables if needed.
	 */
	public void init (FilterConfig filterConfig)
	{
		//OWWEB.EnableCompression should be set to an boolean property   
		if (JdeProperty.getProperty("OWWEB", "EnableCompression", true))
		{
			mEnableCompression = true;
			System.out.println("GZIP compression filter enabled");
		}
	}
							
	/**
	 * Destroy the filter and reset its state
	 */
	public void destroy()
	{
		mEnableCompression = false;
	}
}
