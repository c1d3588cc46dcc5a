/*
 * Wraps a condensed access so that it also carries the security token it was created with; all
 * access behaviour comes from the delegate base class.
 */
package com.brivoza.database.impl.token;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccess;
import com.brivoza.database.impl.condensed.JDBCondensedAccessDelegate;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.system.security.SecurityToken;

public class JDBCondensedAccessToken
    extends JDBCondensedAccessDelegate
{
    private SecurityToken   mToken = null;

    public JDBCondensedAccessToken( JDBCondensedAccessHandle handle,
                                    JDBCondensedAccess       toWrap,
                                    SecurityToken            token )
    {
        super( handle, toWrap );
        mToken = token;
    }

    /**
     * Returns the token given to the constructor, which may be null; it never throws even though
     * it declares JDBException.
     */
    public SecurityToken getToken()
        throws JDBException
    {
        return( mToken );
    }
}
