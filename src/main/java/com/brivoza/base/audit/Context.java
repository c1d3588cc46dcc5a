package com.brivoza.base.audit;

import java.io.Serializable;

/**
 * The program context an audited change comes from: the object (application or batch program)
 * and the form or version within it.
 */
public class Context implements Serializable
{
    private String mObjectName;
    private String mFormOrVersionName;

    /**
     * Either name may be null; AuditInfo's no-argument constructor passes null for both.
     */
    public Context(String objectName, String formOrVersionName)
    {
        mObjectName = objectName;
        mFormOrVersionName = formOrVersionName;
    }

    public String getObjectName()
    {
        return mObjectName;
    }

    public String getFormOrVersionName()
    {
        return mFormOrVersionName;
    }
}
