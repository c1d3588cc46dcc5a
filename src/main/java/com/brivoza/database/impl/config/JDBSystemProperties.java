package com.brivoza.database.impl.config;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.HashMultiMap;
import com.brivoza.base.util.MultiMap;
import com.brivoza.base.util.StringUtils;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBPropertyName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * System runtime properties.
 */
public final class JDBSystemProperties {

    /**
     * Section of the config file that getConfigValue looks up by each property's config key.
     */
    private static final String JDBJ_SECTION = "JDBj-RUNTIME PROPERTIES";
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBSystemProperties.class);
    private JDBConfig mConfig = JDBConfig.getInstance();
    /**
     * Maps each JDBPropertyName to the listeners registered for it. firePropertyChange reads each
     * entry back as a List. All access is guarded by synchronizing on this map.
     */
    private MultiMap mListeners = new HashMultiMap();
    /**
     * Values set at runtime through set(). A value here wins over jdbj.ini and the property
     * default. All access is guarded by synchronizing on this map.
     */
    private Map mSystemProperties = new HashMap();

    /**
     * Created during class initialization, after mConfig's JDBConfig.getInstance() call, so every
     * caller of getInstance() shares one listener map and one runtime value map.
     */
    private static final JDBSystemProperties SINGLETON = new JDBSystemProperties();

    /**
     * Returns the singleton instance of this class.
     *
     * @return Singleton instance.
     */
    public static JDBSystemProperties getInstance() {
        return SINGLETON;
    }

    /**
     * Constructor.
     */
    private JDBSystemProperties() {
    }

    /**
     * Registers a <code>JDBPropertyChangeListener</code> interested in the
     * specified property.
     *
     * @param propertyName Property triggered <code>listener</code>.
     * @param listener <code>JDBPropertyChangeListener</code>.
     */
    public void addPropertyChangeListener(JDBPropertyName propertyName, JDBPropertyChangeListener listener) {
        // Guarded by the same lock as firePropertyChange, so registration never overlaps an
        // iteration over the listeners.
        synchronized (mListeners) {
            mListeners.put(propertyName, listener);
        }
    }

    /**
     * Notifies all interested listeners of the property change.
     *
     * @param propertyName <code>JDBPropertyName</code> that changed.
     * @param value New value.
     */
    private void firePropertyChange(JDBPropertyName propertyName, Object value) throws JDBException {
        firePropertyChange(propertyName,
                new JDBPropertyChangeEvent(JDBSystemProperties.class, propertyName, value));
    }

    /**
     * Notifies all interested listeners of the property change.
     *
     * @param propertyName <code>JDBPropertyName</code> that changed.
     * @param event <code>JDBPropertyChangeEvent</code> to send to listeners.
     */
    private void firePropertyChange(JDBPropertyName propertyName, JDBPropertyChangeEvent event) throws JDBException {
        // Listeners run while the listener map is locked. Any add or remove on another thread
        // waits until every callback returns, and an exception from one listener skips the rest
        // and propagates out of set().
        synchronized (mListeners) {
            List listeners = mListeners.get(propertyName);
            if (listeners != null) {
                for (Iterator it = listeners.iterator(); it.hasNext(); ) {
                    JDBPropertyChangeListener listener = (JDBPropertyChangeListener) it.next();
                    listener.propertyChanged(event);
                }
            }
        }
    }

    /**
     * Removes a <code>JDBPropertyChangeListener</code>.
     *
     * @param propertyName Property originally associated with <code>listener</code>.
     * @param listener Listener to remove.
     */
    public void removePropertyChangeListener(JDBPropertyName propertyName, JDBPropertyChangeListener listener) {
        // Removes only the given pairing of property and listener. The same listener stays
        // registered for any other property.
        synchronized (mListeners) {
            mListeners.remove(propertyName, listener);
        }
    }

    /**
     * Attempts to identify the value of the specified property name.
     * <ol>
     * <li>If a value has been specifically set on the runtime using the set()
     *     method, use that value.
     * <li>Otherwise, if a value can be found in jdbj.ini, use that value.
     * <li>Otherwise, use the default value for this property name.
     * </ol>
     *
     * @param propertyName Property name of interest.
     * @return Value for the property name, or null if not found.
     * @throws JDBException if an error occurs loading the configuration file.
     */
    public Object get(JDBPropertyName propertyName) throws JDBException {
        // Holding the runtime map's lock across all three lookups means a concurrent set() cannot
        // change the result partway through the lookup.
        synchronized (mSystemProperties) {
            // Do we have a value set specifically on the runtime?
            Object value = mSystemProperties.get(propertyName);
            if (value != null) {
                if(sE1Logger.isDebug()) {
                    StringBuffer buffer = new StringBuffer(100);
                    buffer.append("Using runtime property ");
                    buffer.append(propertyName);
                    buffer.append(" system value ");
                    buffer.append(value);
                    buffer.append(".");
                    sE1Logger.debug(LogUtils.SYS_JDBJ, buffer.toString(), null, null, null);
                }
                return value;
            }

            // Is there a value in jdbj.ini?
            value = getConfigValue(propertyName);
            if (value != null) {
                if(sE1Logger.isDebug()) {
                    StringBuffer buffer = new StringBuffer(100);
                    buffer.append("Using runtime property ");
                    buffer.append(propertyName);
                    buffer.append(" jdbj.ini value ");
                    buffer.append(value);
                    buffer.append(".");
                    sE1Logger.debug(LogUtils.SYS_JDBJ, buffer.toString(), null, null, null);

                }
                return value;
            }

            // Use the default value.
            value = propertyName.getDefaultValue();
            if(sE1Logger.isDebug()) {
                StringBuffer buffer = new StringBuffer(100);
                buffer.append("Using runtime property ");
                buffer.append(propertyName);
                buffer.append(" default value ");
                buffer.append(value);
                buffer.append(".");
                sE1Logger.debug(LogUtils.SYS_JDBJ, buffer.toString(), null, null, null);
            }
            return value;
        }
    }

    /**
     * Attempts to identify the value of the specified property name.
     * If the property name cannot be found, <code>false</code> is returned.
     * <ol>
     * <li>If a value has been specifically set on the runtime using the set()
     *     method, use that value.
     * <li>Otherwise, if a value can be found in jdbj.ini, use that value.
     * <li>Otherwise, use the default value for this property name.
     * </ol>
     *
     * @param propertyName Property name of interest.
     * @return Value for the property name, or false if not found.
     * @throws JDBException if an error occurs loading the configuration file,
     *     or if the value is of an unsupported type.
     */
    public boolean getBoolean(JDBPropertyName propertyName) throws JDBException {
        // Accepts a Boolean from set() or getConfigValue, or a String from an untyped ini entry.
        Object value = get(propertyName);

        // If value is a Boolean, use it.
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();

        // Attempt to convert String to boolean.
        else if (value instanceof String)
            return StringUtils.stringToBoolean((String) value);

        // If value is null, assume false.
        else if (value == null)
            return false;

        // Unknown type.
        else {
            // Reached only for a non-null value that is neither a Boolean nor a String, for
            // example an Integer.
            throw new JDBException(JDBErrorCode.RUNTIME_PROPERTY_NOT_VALID, propertyName, value, value.getClass());
        }
    }

    /*
     * Returns the <code>JDBConfig</code> value for the specified property name.
     *
     * @param propertyName <code>JDBPropertyName</code> to use as the key.
     * @return JDBConfig value of the specified property name, or null if not found.
     * @throws JDBException if an error occurs loading the configuration file.
     */
    public Object getConfigValue(JDBPropertyName propertyName) throws JDBException {
        // Returns the raw ini text, or null when the key is absent.
        String valueStr = mConfig.getConfigValue(JDBJ_SECTION, propertyName.getConfigKey());

        if(valueStr != null) {
            // The value type comes from the property name. A "java.lang.Boolean" property yields a
            // Boolean, and a "java.lang.Integer" property yields an Integer when the text parses.
            if ("java.lang.Boolean".equals(propertyName.getValueTypeString())) {
                return Boolean.valueOf(StringUtils.stringToBoolean(valueStr));
            }
            else if ("java.lang.Integer".equals(propertyName.getValueTypeString())) {
                try {
                    return Integer.valueOf(Integer.parseInt(valueStr));
                }
                catch (NumberFormatException nfe) {
                    // An unparsable integer is only logged. The method falls through and returns
                    // the raw string, so getInt later rejects it with RUNTIME_PROPERTY_NOT_VALID.
                    sE1Logger.debug(LogUtils.SYS_JDBJ,
                    "Invalid integer value found in jdbj.ini for property '" + propertyName + "'",
                    null, null, null);
                }
            }
        }
        // This covers an absent key (null), a type other than Boolean or Integer (the raw string),
        // and an integer that failed to parse.
        return valueStr;
    }

    /**
     * Attempts to identify the value of the specified property name.
     * If the property name cannot be found, <code>0</code> is returned.
     * <ol>
     * <li>If a value has been specifically set on the runtime using the set()
     *     method, use that value.
     * <li>Otherwise, if a value can be found in jdbj.ini, use that value.
     * <li>Otherwise, use the default value for this property name.
     * </ol>
     *
     * @param propertyName Property name of interest.
     * @return Value for the property name, or 0 if not found.
     * @throws JDBException if an error occurs loading the configuration file,
     *     or if the value can't be converted to an int.
     */
    public int getInt(JDBPropertyName propertyName) throws JDBException {
        // Accepts an Integer, or a String that parses as a decimal int, for example "42" gives 42.
        // Text such as "4x" or "3000000000" throws.
        Object value = get(propertyName);

        // If value is a Integer, use it.
        if (value instanceof Integer)
            return ((Integer) value).intValue();

        // Attempt to convert String to int.
        else if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            }
            catch(NumberFormatException ex) {
                throw new JDBException(JDBErrorCode.RUNTIME_PROPERTY_NOT_VALID, propertyName, value, value.getClass());
            }
        }

        // If value is null, assume 0.
        else if (value == null)
            return 0;

        // Unknown type.
        else {
            throw new JDBException(JDBErrorCode.RUNTIME_PROPERTY_NOT_VALID, propertyName, value, value.getClass());
        }
    }

    /**
     * Sets the object value associated with the specified property.
     * <code>JDBPropertyChangeEvent</code>s are sent to any interested
     * listeners.
     *
     * @param propertyName <code>JDBPropertyName</code> to associate the value with.
     * @param value <code>Object</code> value to set.
     * @throws JDBException if the value is not valid for the property.
     */
    public void set(JDBPropertyName propertyName, Object value) throws JDBException {
        if(sE1Logger.isDebug()){
            StringBuffer buffer = new StringBuffer(100);
               buffer.append("Setting system runtime property ");
               buffer.append(propertyName);
               buffer.append(" to ");
               buffer.append(value);
               buffer.append(".");
               sE1Logger.debug(LogUtils.SYS_JDBJ, buffer.toString(), null, null, null);
        }
        // Validation runs before the value is stored, so a rejected value neither replaces the
        // current one nor notifies listeners.
        if (!propertyName.validate(value)) {
            // The error reports the value's class, or null when the value itself is null, so a
            // null value cannot cause getClass() to throw here.
            Object valueType = value;
            if (valueType != null)
                valueType = value.getClass();
            throw new JDBException(JDBErrorCode.RUNTIME_PROPERTY_NOT_VALID, propertyName, value, valueType);
        }

        synchronized (mSystemProperties) {
            mSystemProperties.put(propertyName, value);
        }
        // Listeners are notified after the runtime map's lock is released, so a listener that
        // calls get() reads the new value without nesting the two locks.
        firePropertyChange(propertyName, value);
    }

    /**
     * Sets the Boolean object value associated with the specified property.
     * <code>JDBPropertyChangeEvent</code>s are sent to any interested
     * listeners.
     *
     * @param propertyName <code>JDBPropertyName</code> to associate the value with.
     * @param value Boolean value to set.
     * @throws JDBException if the value is not valid for the property.
     */
    public void setBoolean(JDBPropertyName propertyName, boolean value) throws JDBException {
        // Passes the shared Boolean constants rather than new instances.
        if (value == true)
            set(propertyName, Boolean.TRUE);

        else
            set(propertyName, Boolean.FALSE);
    }

    /**
     * Sets the integer object value associated with the specified property.
     * <code>JDBPropertyChangeEvent</code>s are sent to any interested
     * listeners.
     *
     * @param propertyName <code>JDBPropertyName</code> to associate the value with.
     * @param value Integer value to set.
     * @throws JDBException if the value is not valid for the property.
     */
    public void setInt(JDBPropertyName propertyName, int value) throws JDBException {
        set(propertyName, new Integer(value));
    }
}
