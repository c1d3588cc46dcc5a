package com.brivoza.database.services.pathcode;

/**
 * The master record of a path code, as read by the
 * {@link PathcodeMasterLookupService}.
 */
public class PathcodeMasterEntry
{
    private String mPathcode;
    private String mRelease;
    private boolean mXML;

    /**
     * Built only by the master lookup service. Release comes trimmed, and the XML flag is already
     * decoded from its column.
     */
    PathcodeMasterEntry(String pathcode, String release, boolean xml)
    {
        mPathcode = pathcode;
        mRelease = release;
        mXML = xml;
    }

    /**
     * The applications release of the path code, e.g. E920.
     */
    public String getRelease()
    {
        return mRelease;
    }

    /**
     * Whether the specs of the path code are kept as XML.
     */
    public boolean isXML()
    {
        return mXML;
    }

    public String toString()
    {
        // For example, path code "P1", release "E920" and XML set give "P1 E920 XML".
        return mPathcode + " " + mRelease + (mXML ? " XML" : "");
    }
}
