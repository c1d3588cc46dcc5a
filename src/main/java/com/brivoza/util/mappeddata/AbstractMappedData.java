/*
 * Base for field-keyed data holders. Subclasses supply the raw storage through setObject,
 * getObject and isFieldSet. The typed getters and setters here either convert through
 * MappedDataType or box primitives, and then pass to those raw calls. It also keeps the
 * output-field registry, with ids named one by one or all of them at once through a flag. The
 * registry flag and set are guarded by locking on registeredOutputFields.
 */
package com.brivoza.util.mappeddata;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMappedData
    implements MappedData {
	private static E1Logger  sE1Logger = JdeLog.getE1Logger(AbstractMappedData.class.getName());
	/**
	 * Field id to value, for values held at this level; subclasses lock on the map itself.
	 */
	protected Map fieldValues;
    /**
     * When true, every non-null field id counts as registered, whatever registeredOutputFields
     * holds.
     */
    protected boolean allOutputFieldsRegistered;
    protected Set registeredOutputFields;
    /**
     * Field id to the child MappedData that owns it; filled by subclasses.
     */
    protected Map fieldsToAttributes;
    /**
     * Receives change notifications; stays null unless a subclass sets it.
     */
    protected MappedDataListener mappedDataListener;

    public AbstractMappedData() {
        super();
        fieldValues = new HashMap();
        allOutputFieldsRegistered = false;
        registeredOutputFields = new HashSet();
        fieldsToAttributes = new HashMap();
    }

    public abstract void setObject(String fixedFieldID
                          ,
                          Object fixedFieldValue)
        throws MappedDataException;

    public abstract Object getObject(String fixedFieldID)
        throws MappedDataException;

    public abstract boolean isFieldSet(String fixedFieldID);

    public BigDecimal getBigDecimal(String fixedFieldID)
        throws MappedDataException {
        // Each typed getter fetches the raw value through the subclass's getObject and hands it to
        // the matching MappedDataType conversion.
        return MappedDataType.asBigDecimal(getObject(fixedFieldID));
    }

    public void setBigDecimal(String fixedFieldID
                              ,
                              BigDecimal fixedFieldValue)
        throws MappedDataException {
        setObject(fixedFieldID, fixedFieldValue);
    }

    public boolean getBoolean(String fixedFieldID)
        throws MappedDataException {
        return MappedDataType.asBoolean(getObject(fixedFieldID));
    }

    public void setBoolean(String fixedFieldID
                           ,
                           boolean fixedFieldValue)
        throws MappedDataException {
        // The shared Boolean constants are stored rather than new objects.
        setObject(fixedFieldID,
                  ((fixedFieldValue) ? Boolean.TRUE
                                     : Boolean.FALSE));
    }

    public byte[] getBytes(String fixedFieldID)
        throws MappedDataException {
        return MappedDataType.asBytes(getObject(fixedFieldID));
    }

    public void setBytes(String fixedFieldID
                         ,
                         byte[] fixedFieldValue)
        throws MappedDataException {
        setObject(fixedFieldID, fixedFieldValue);
    }

    public Date getDate(String fixedFieldID)
        throws MappedDataException {
        return MappedDataType.asDate(getObject(fixedFieldID));
    }

    public void setDate(String fixedFieldID
                        ,
                        Date fixedFieldValue)
        throws MappedDataException {
        setObject(fixedFieldID, fixedFieldValue);
    }

    public double getDouble(String fixedFieldID)
        throws MappedDataException {
        return MappedDataType.asDouble(getObject(fixedFieldID));
    }

    public void setDouble(String fixedFieldID
                          ,
                          double fixedFieldValue)
        throws MappedDataException {
        // The primitive setters box the value so that setObject receives an object.
        setObject(fixedFieldID, new Double(fixedFieldValue));
    }

    public int getInt(String fixedFieldID)
        throws MappedDataException {
        return MappedDataType.asInt(getObject(fixedFieldID));
    }

    public void setInt(String fixedFieldID
                       ,
                       int fixedFieldValue)
        throws MappedDataException {
        setObject(fixedFieldID, new Integer(fixedFieldValue));
    }

    public long getLong(String fixedFieldID)
        throws MappedDataException {
        return MappedDataType.asLong(getObject(fixedFieldID));
    }

    public void setLong(String fixedFieldID
                        ,
                        long fixedFieldValue)
        throws MappedDataException {
        setObject(fixedFieldID, new Long(fixedFieldValue));
    }

    public String getString(String fixedFieldID)
        throws MappedDataException {
        return MappedDataType.asString(getObject(fixedFieldID));
    }

    public void setString(String fixedFieldID
                          ,
                          String fixedFieldValue)
        throws MappedDataException {
        setObject(fixedFieldID, fixedFieldValue);
    }

    public boolean isNull(String fixedFieldID)
        throws MappedDataException {
        // Exceptions from getObject, such as the composite's FIELD_NOT_DEFINED for an unknown
        // field, propagate instead of yielding false.
        return getObject(fixedFieldID) == null;
    }

    public abstract void clearValues()
        throws MappedDataException;

    public abstract void clearMaps()
        throws MappedDataException;

    public void registerOutputField(String fixedFieldID)
        throws MappedDataException {
        // Null ids are rejected; registering the same id twice leaves a single entry.
        if (fixedFieldID == null) {
            throw new MappedDataException(MappedDataErrorCode.FIELD_NAME_CANNOT_BE_NULL);
        }

        // The lock makes the check and the add atomic with respect to isOutputFieldRegistered.
        synchronized (registeredOutputFields) {
            if (!registeredOutputFields.contains(fixedFieldID)) {
                registeredOutputFields.add(fixedFieldID);
            }
        }
    }

    public void registerAllOutputFields()
        throws MappedDataException {
        synchronized (registeredOutputFields) {
            // The named set is left as it is, so clearing the flag later falls back to it.
            allOutputFieldsRegistered = true;
        }
    }

    public boolean isOutputFieldRegistered(String fixedFieldID) {
        // A null id is never registered, even when every field is.
        if (fixedFieldID == null) {
            return false;
        }

        synchronized (registeredOutputFields) {
            // The flag is checked first, so it overrides the named set.
            if (allOutputFieldsRegistered) {
                return true;
            }

            if (registeredOutputFields.contains(fixedFieldID)) {
                return true;
            } else {
                return false;
            }
        }
    }

}
