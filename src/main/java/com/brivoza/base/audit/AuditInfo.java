package com.brivoza.base.audit;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

/**
 * Identifies an audited change: its GUID, the workstation and IP address it comes from and the
 * program context. Sent to the enterprise server with business function and batch calls, and
 * written to the audit header and detail tables.
 */
public class AuditInfo implements Serializable
{
    /** The GUID of audit information that stands for no audit of its own. */
    private static final String DEFAULT_GUID = "DUMMYAUDITINFO";

    /**
     * Layout of the JDENet data structure: GUID, workstation name, program id and IP address,
     * each a padded Unicode string.
     */
    private static final String FORMAT_STRING = "c37c16c11c41";

    private String mGUID;
    private String mWorkstationName;
    private String mIPAddress;
    private Context mContext;

    /**
     * Audit information for this machine with a new GUID and an empty context.
     */
    public AuditInfo()
    {
        // Each instance gets its own random UUID in the 36-character dashed form.
        mGUID = UUID.randomUUID().toString();
        mContext = new Context(null, null);
        try
        {
            // If the local host cannot be resolved, both fields stay null.
            InetAddress local = InetAddress.getLocalHost();
            mWorkstationName = local.getHostName();
            mIPAddress = local.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            // Workstation name and IP address stay unknown.
        }
    }

    /**
     * The layout is the same for every instance and carries no values of its own.
     */
    public static String getFormatString()
    {
        return FORMAT_STRING;
    }

    public String getGUID()
    {
        return mGUID;
    }

    /**
     * @return true if the GUID is the default one, which marks a database operation whose
     *         caller records the audit.
     */
    public boolean isDefaultGUID()
    {
        // A null GUID counts as default, just as the marker string does.
        return mGUID == null || DEFAULT_GUID.equals(mGUID);
    }

    public String getWorkstationName()
    {
        return mWorkstationName;
    }

    public String getIPAddress()
    {
        return mIPAddress;
    }

    public Context getContext()
    {
        return mContext;
    }
}
