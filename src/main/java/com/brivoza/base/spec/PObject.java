package com.brivoza.base.spec;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A spec object together with its serialized form, as stored in the serialized objects table.
 * Either form may come first; the other is made when it is asked for.
 */
public class PObject
{
    private static E1Logger sE1Logger = JdeLog.getE1Logger(PObject.class);

    private String mName;
    private Object mObject;
    private byte[] mSerialized;

    public PObject(String name, Object object)
    {
        mName = name;
        mObject = object;
    }

    /**
     * Wraps a spec in its serialized form, as read from the database.
     */
    public static PObject fromSerialized(String name, byte[] serialized)
    {
        // The object stays null until getRecycledObject deserializes it.
        PObject po = new PObject(name, null);
        po.mSerialized = serialized;
        return po;
    }

    public String getName()
    {
        return mName;
    }

    /**
     * Returns the spec object, deserializing it on first use; null if it cannot be deserialized.
     */
    public synchronized Object getRecycledObject()
    {
        // Deserializes at most once. The method is synchronized, so two threads never both read
        // the same bytes.
        if (mObject == null && mSerialized != null)
        {
            try
            {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(mSerialized));
                mObject = in.readObject();
                in.close();
            }
            catch (Exception e)
            {
                sE1Logger.debug(LogUtils.SYS_JDBJ, "Unable to deserialize spec " + mName, null, null, e);
                // On failure mObject stays null, so the next call tries to deserialize again.
                return null;
            }
        }
        return mObject;
    }

    /**
     * Returns the serialized form of the spec object.
     */
    public synchronized byte[] getSerialized() throws IOException
    {
        // The bytes are cached. Changes made to the object after the first call are not reflected
        // in them.
        if (mSerialized == null)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The object must be Serializable, or NotSerializableException is thrown.
            out.writeObject(mObject);
            out.close();
            mSerialized = bytes.toByteArray();
        }
        return mSerialized;
    }

    public String toString()
    {
        return mName;
    }
}
