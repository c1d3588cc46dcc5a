package com.brivoza.database.services.security;

import com.brivoza.base.spec.DDInfo;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the security workbench (F00950): for a user, role or *PUBLIC, the permissions on
 * an object and, for row security, the range of values of a column it applies to.
 */
public class SecurityEntry implements Serializable
{
    private String mDataItem;
    private Object mFromValue;
    private Object mThroughValue;
    private boolean mBusinessUnitSecurity;
    /**
     * Keyed by the fixed SecurityEntryFlagType instances. Each set replaces the previous value for
     * that type.
     */
    private Map mFlags = new HashMap();

    /**
     * The range values stay Strings until they are aligned or blanked, and may be null when the
     * columns are null.
     */
    SecurityEntry(String dataItem, String fromValue, String throughValue,
                  boolean businessUnitSecurity)
    {
        mDataItem = dataItem;
        mFromValue = fromValue;
        mThroughValue = throughValue;
        mBusinessUnitSecurity = businessUnitSecurity;
    }

    void setFlagValue(SecurityEntryFlagType flagType, String value)
    {
        mFlags.put(flagType, value);
    }

    /**
     * The flag as stored, "" when the entry does not set it.
     */
    public String getFlagValue(SecurityEntryFlagType flagType)
    {
        String value = (String) mFlags.get(flagType);
        return (value == null) ? "" : value;
    }

    /**
     * Whether the entry grants the permission ("1" or "Y").
     */
    public boolean getFlag(SecurityEntryFlagType flagType)
    {
        String value = getFlagValue(flagType);
        // "1", "Y" or "y" grants the permission. An unset flag, a blank or any other value does
        // not.
        return "1".equals(value) || "Y".equalsIgnoreCase(value);
    }

    /**
     * The column (data item) the entry applies to.
     */
    public String getDataItem()
    {
        return mDataItem;
    }

    public Object getFromValue()
    {
        return mFromValue;
    }

    public Object getThroughValue()
    {
        return mThroughValue;
    }

    /**
     * Whether the entry secures a business unit column.
     */
    public boolean isBusinessUnitSecurity()
    {
        return mBusinessUnitSecurity;
    }

    /**
     * Business units are stored right aligned: the range values are padded on the left with
     * blanks to the length of the column.
     */
    public void updateRowSecurityEntryForRAZRAB(JDBCompositeTableDDInfo info)
    {
        // Only business unit entries whose column info is known are changed.
        if (!mBusinessUnitSecurity || info == null)
            return;
        DDInfo dd = info.getDDInfo(mDataItem);
        if (dd == null)
            return;
        // For example, with a column length of 12, "100" becomes nine blanks followed by "100".
        // Because the value is trimmed first, calling this again gives the same result.
        mFromValue = rightAlign(mFromValue, dd.getLength());
        mThroughValue = rightAlign(mThroughValue, dd.getLength());
    }

    /**
     * An empty range value stands for a blank value, as stored for an empty column.
     */
    public void updateRowSecurityEntryForBLANKS(JDBCompositeTableDDInfo info)
    {
        // An empty or all-blank value becomes a single blank, e.g. "" becomes " ", so it compares
        // equal to a stored blank column.
        if (mFromValue instanceof String && ((String) mFromValue).trim().length() == 0)
            mFromValue = " ";
        if (mThroughValue instanceof String && ((String) mThroughValue).trim().length() == 0)
            mThroughValue = " ";
    }

    private static Object rightAlign(Object value, int length)
    {
        if (!(value instanceof String))
            return value;
        String text = ((String) value).trim();
        StringBuffer sb = new StringBuffer(length);
        // Text as long as the column or longer is kept whole, not cut.
        for (int i = text.length(); i < length; i++)
            sb.append(' ');
        return sb.append(text).toString();
    }

    /**
     * Whether the value lies in the entry's range, from and through included. Numbers are
     * compared as numbers, anything else as text.
     */
    public boolean isInRange(Object value)
    {
        // A null value is never in range.
        if (value == null)
            return false;
        // Non-text values are compared as numbers when they and both bounds parse. For example, 5
        // lies in "1".."10" as a number, though "5" sorts after "10" as text.
        if (!(value instanceof String))
        {
            try
            {
                BigDecimal number = new BigDecimal(value.toString().trim());
                return number.compareTo(new BigDecimal(mFromValue.toString().trim())) >= 0
                    && number.compareTo(new BigDecimal(mThroughValue.toString().trim())) <= 0;
            }
            catch (NumberFormatException e)
            {
                // not numbers: compared as text below
            }
        }
        // Text is compared untrimmed and case-sensitively. Padding added by
        // updateRowSecurityEntryForRAZRAB therefore changes the result; for example, " 5" sorts
        // before "10".
        String text = value.toString();
        return text.compareTo(mFromValue.toString()) >= 0
            && text.compareTo(mThroughValue.toString()) <= 0;
    }

    public String toString()
    {
        return mDataItem + " " + mFromValue + ".." + mThroughValue + " " + mFlags;
    }
}
