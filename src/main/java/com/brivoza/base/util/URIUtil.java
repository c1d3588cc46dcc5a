package com.brivoza.base.util;

import com.brivoza.system.lib.JdeProperty;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * A utility class to aid in the construction of reliable request URIs.
 */
public class URIUtil
{
    /**
     * Utility method used to reconstruct a URL from an HttpServletRequest object in such a way that it can be
     * accessed externally, using the host and port configured as the LOGIN externalhost property.
     * If the URL cannot be rebuilt, the original request URL is returned.
     * @param request <code>HttpServletRequest</code> object
     * @return Externalized URL perspective presentable to client
     */
    public static String getExternalRequestUrl(HttpServletRequest request)
        throws MalformedURLException
    {
        try
        {
            URL internalURL = new URL(request.getRequestURL().toString());
            // getPort returns -1 when the request URL has no explicit port, giving a default such
            // as host:-1.
            String hostPort = internalURL.getHost() + ":" + internalURL.getPort();
            String newHostPort = hostPort;
            int newPort = -1;

            // get the host port property, defaulting to original if not found
            String hostProperty = JdeProperty.getProperty("LOGIN", "externalhost", hostPort);

            // check whether external port has been explicitly set
            if (hostProperty.indexOf(":") > -1)
            {
                newHostPort = hostProperty.substring(0, hostProperty.indexOf(":"));
                // A port that is not a number throws here and falls through to returning the
                // unchanged request URL.
                newPort = Integer.parseInt(hostProperty.substring(hostProperty.indexOf(":")+1));
            }

            // getFile keeps both the path and the query string.
            URL externalURL = new URL(internalURL.getProtocol(), newHostPort, newPort, internalURL.getFile());
            return externalURL.toString();
        }
        catch (Exception e)
        {
            return request.getRequestURL().toString();
        }
    }
}
