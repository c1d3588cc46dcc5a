package com.brivoza.base.util.smtp;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * EmailAddress class.
 * 
 * An email address which is of the form
 * userID@domain.host
 */
public class EmailAddress {

    /**
     * Constructor
     * 
     * @param uid
     *            the email account
     * @param domain
     *            the host address
     * @throws NullPointerException
     * @throws UnknownHostException
     * 
     */
    public EmailAddress(String uid, String domain)
        throws NullPointerException, UnknownHostException
    {
        /* Assign the values, if any are null throw a NullPointerException */
        if (uid != null && domain != null)
        {
            // The domain string is stored only as a host name; no lookup happens here, so
            // domainAddress stays null until setDomainAddress is called.
            userID = uid;
            hostName = domain;
        }
        else
        {
            throw new NullPointerException("EmailAddress");
        }
    }

    /**
     * Gets the domain address.
     * 
     * @return the Internet address
     */
    public InetAddress getDomainAddress()
    {
        return domainAddress;
    }

    /**
     * Gets the name of the domain address
     * 
     * @return the host name
     */
    public String getDomainAddressName()
    {
        return hostName;
    }

    /**
     * Gets the userID
     * 
     * @return the email account name
     */
    public String getUserID()
    {
        return userID;
    }

    /**
     * Sets the domain address.
     * 
     * @param name
     *            host name
     * @throws UnknownHostException
     */
    public void setDomainAddress(String name) throws UnknownHostException
    {
        if (name != null)
        {
            // A null name leaves domainAddress unchanged rather than clearing it; lookup failure
            // propagates as UnknownHostException.
            domainAddress = InetAddress.getByName(name);
        }
    }

    /**
     * Sets the userID.
     * 
     * @param id
     *            the email account name
     */
    public void setUserID(String id)
    {
        if (id != null)
        {
            userID = id;
        }
    }

    /**
     * Compares this object to another object.
     * 
     * @param other
     *            the object to compare to
     * @return true if the two are equal, else false
     */
    public boolean equals(Object other)
    {
        if (other != null && other instanceof EmailAddress)
        {
            EmailAddress comp = (EmailAddress) other;

            // The user part is compared case-insensitively; when no domainAddress is resolved the
            // host name strings are compared case-insensitively instead.
            if (comp.userID.equalsIgnoreCase(this.userID)
                    && (comp.domainAddress == null
                            ? this.domainAddress == null
                                    && comp.hostName.equalsIgnoreCase(this.hostName)
                            : comp.domainAddress.equals(this.domainAddress)))
                return true;
        }

        return false;
    }

    /**
     * Returns an integer which represents this object. If the two objects are
     * considered equal, then they will have the same value.
     * 
     * @return integer representing this object
     */
    public int hashCode()
    {
        // hashCode folds letter case in the same way as equals, so "Bob" and "bob" hash alike.
        int i = 17;

        if (userID != null)
        {
            i = 37 * i + foldedHash(userID);
        }

        if (domainAddress != null)
        {
            i = 37 * i + domainAddress.hashCode();
        }
        else if (hostName != null)
        {
            i = 37 * i + foldedHash(hostName);
        }

        return i;
    }

    private static int foldedHash(String s)
    {
        int h = 0;
        for (int k = 0; k < s.length(); k++)
        {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(k)));
        }
        return h;
    }

    /**
     * Gets the email address.
     * 
     * @return the email address
     */
    public String getEmailAddress()
    {
        StringBuffer buf = new StringBuffer(50);

        buf.append(userID);
        buf.append('@');
        buf.append(hostName);

        return buf.toString();
    }

    private String hostName;

    private String userID;

    private InetAddress domainAddress;
}
