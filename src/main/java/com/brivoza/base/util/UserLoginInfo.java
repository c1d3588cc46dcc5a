package com.brivoza.base.util;

import com.brivoza.system.security.SecurityToken;

/**
 * Utility class used to hold a user's credentials during a log-in session.
 */
public class UserLoginInfo implements Cloneable
{

    /** Creates a new instance of UserLoginInfo
     *
     * @param aUser User's login name
     * @param aPassword User's password
     * @param aEnvironment Environment that the user should log into
     * @param aRole Role that the user should log in with
     *
     * @throws IllegalArgumentException if any args are null or blank
     */
    public UserLoginInfo(String aUser, String aPassword, String aEnvironment, String aRole)
    {
        userName = aUser;
        passWord = aPassword;
        Environment = aEnvironment;
	Role = aRole;

        userToken = null ;

        // Throws if environment or role is missing, or if the password is present but the user
        // name is blank.
        validateState();
    }

    /** Creates a new instance of UserLoginInfo
     *
     * @param aToken User's security token
     * @param aEnvironment Environment that the user should log into
     * @param aRole Role that the user should log in with
     *
     * @throws IllegalArgumentException if any args are null or blank
     */
    public UserLoginInfo(SecurityToken aToken, String aEnvironment, String aRole)
    {
        userToken = aToken;
        Environment = aEnvironment ;

        userName = null ;
        passWord = null ;
	Role = aRole;

        validateState();
    }

    /** get the login name associated with this object
     *
     * @return A valid login name
     */
    public String getUser()
    {
        return userName;
    }

    /** get the password associated with this object
     *
     * @return The password
     */
    public String getPassword()
    {
        return passWord;
    }


    /** Remove any reference to the password that might be held in the JVM.
     */
    public void removePassword()
    {
        passWord = null ;
    }

    /** get the environment associated with this object
     *
     * @return A valid environment
     */
    public String getEnvironment()
    {
        return Environment;
    }

    /** get the role associated with this object
     *
     * @return A valid role
     */
    public String getRole()
    {
        return Role;
    }

    /** Try to get the SecurityToken object associated with this session,
     * this may be null, in which case, the "legacy" code for just passwords
     * will still work.
     *
     * @return the security token object if it exists, else null
     */
    public SecurityToken getToken()
    {
        return userToken;
    }


    /** utils to set the security token object that authenticates this user.
     *
     * @param sToken the security token, (not checked by this method ).
     */
    public void setToken( SecurityToken sToken )
    {
        userToken = sToken ;
    }

    /** Util to see if this object is using a security token
     *
     * @return true if SecurityToken is avail, else false
     */
    public boolean usingToken()
    {
        // The token is passed as an object, so what counts as blank is decided by
        // Statics.isNullOrBlank.
        return !Statics.isNullOrBlank( getToken() );
    }

    /** Check to make sure the password, name, and environment are not null or blank
     *
     * @throws IllegalArgumentException detailing why the state was not valid
     */
    private void validateState()
    {
        StringBuffer rslt = new StringBuffer(80);

        if (Statics.isNullOrBlank(Environment))
        {
            rslt.append("Environment is null or blank; ");
        }

        if (Statics.isNullOrBlank(Role))
        {
            rslt.append("Role is null or blank; ");
        }

        // A user name is required only with a password; with a token and no password the user name
        // is never checked.
        if ( Statics.isNullOrBlank( passWord ) )
        {
            // if password and token are blank
             if ( null == userToken || Statics.isNullOrBlank( userToken.toString() ) )
             {
               rslt.append("Password and Token are both null or blank; ");
             }
        }
        else if (Statics.isNullOrBlank(userName))
        {
            rslt.append("User is null or blank; ");
        }

        // The messages build up, so every failed check is reported in one exception.
        String validationFailures = rslt.toString();
        if (Statics.isNullOrBlank(validationFailures) == false)
        {
            throw new IllegalArgumentException(validationFailures);
        }
    }


    /** declare how to turn this into a string.
     * Note: should NOT put the passWord or token into this string !!!
     *
     * @return a string representing this object
     */
    public String toString()
    {
        // Leaves out the password and token so that log output never carries credentials.
        StringBuffer sBuf = new StringBuffer();

        sBuf.append( "[User : " );
        sBuf.append( userName );
        sBuf.append( " Environment : " );
        sBuf.append( Environment );
        sBuf.append( " Role : " );
        sBuf.append( Role );
        sBuf.append( "]" );

        return sBuf.toString();
    }


    /**
     * This method provides a copy (clone) of the object
     *
     * @return - A new UserLoginInfo object
     */
    public Object clone()
    {
        try
        {
            // Makes a shallow copy: the clone shares the same token object, and removePassword on
            // one copy does not affect the other.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen since this class implements Cloneable.
            throw new Error("Cloning should be supported by this class.  Please make sure it implements Cloneable.");
        }
    }

    /** Data user name associated with this record
     */
    private final String userName;

    /** Data password associated with this record
     */
    private String passWord;

    /** Data environment for which this record was created
     */
    private final String Environment;

    /** The role in which the user is/will be logged in to.
     */
    private final String Role;

    /** The user's handle to a validated/authenticated secured session with the security system.
     * Possibly null.
     */
    private SecurityToken userToken;

}
