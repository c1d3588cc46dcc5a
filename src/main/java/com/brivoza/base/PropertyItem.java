/*
 * Decodes a property record from a network packet. Three leading ints give the property type, the
 * item id and the parameter count. Each parameter is then read as a type code, a length and a
 * value whose Java type depends on the code. Decoded values are added to the parameters list in
 * packet order, and a second constructor builds the same object directly from given values.
 */
package com.brivoza.base;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeNetInputStream;

import java.io.Serializable;
import java.util.ArrayList;

public class PropertyItem implements Serializable {

    private static E1Logger sE1Logger = JdeLog.getE1Logger((PropertyItem.propertyItemClass == null ? (PropertyItem.propertyItemClass = classForName("com.brivoza.base.PropertyItem")) : PropertyItem.propertyItemClass).getName());
    public static final int PROPERTY_DATAPRIVACY = 0x0001;
    private int propertyType;
    private Long idItem;
    /**
     * Set only by the packet constructor; the list constructor leaves it at 0.
     */
    private int paramcount;
    /**
     * Holds Byte, String, Integer, Long and Boolean values plus the results of readMathNumeric,
     * readDate and readUTime, in the order they were read.
     */
    private ArrayList parameters;

    public PropertyItem(JdeDataPacket packet) {
        parameters = new ArrayList();

        byte packetData[] = packet.getData();
        JdeNetInputStream datapacket = new JdeNetInputStream(packetData, "UTF-16LE");
        datapacket.setByteOrder(0);
        try {
            propertyType = datapacket.readInt();
            // The id is read as a 32-bit int and widened to Long.
            idItem = new Long(datapacket.readInt());
            paramcount = datapacket.readInt();
            if (sE1Logger.isDebug()) {
                sE1Logger.debug(LogUtils.SYS_NET, "Constructing PropertyItem with no of params = " + paramcount, null, null, null);
            }
            int i = 0;
            // A count of zero or less reads no parameters and leaves the list empty.
            while (i < paramcount) {
                i++;
                // each parameter is a type code and a value length, followed by the value
                int ptype = datapacket.readInt();
                // Only the string cases use pvallen; the other cases ignore it and use the
                // stream's typed readers.
                int pvallen = datapacket.readInt();
                switch (ptype) {
                    case 1:
                    case 13:

                        Byte b = new Byte(datapacket.readByte());
                        if (sE1Logger.isDebug()) {
                            sE1Logger.debug(LogUtils.SYS_NET, "Read a byte " + b, null, null, null);
                        }
                        parameters.add(b);
                        break;

                    case 2:
                    case 17:
                    case 20:
                    case 21:
                    case 54:

                        String str = datapacket.readString(pvallen);
                        if (sE1Logger.isDebug()) {
                            sE1Logger.debug(LogUtils.SYS_NET, "Read a string " + str, null, null, null);
                        }
                        parameters.add(str);
                        break;

                    case 3:
                    case 4:
                    case 7:
                    case 8:
                    case 15:

                        Integer in = new Integer(datapacket.readInt());
                        if (sE1Logger.isDebug()) {
                            sE1Logger.debug(LogUtils.SYS_NET, "Read a Integer " + in, null, null, null);
                        }
                        parameters.add(in);
                        break;

                    case 5:
                    case 6:

                        // Codes 5 and 6 also read a 32-bit int, which is stored as a Long.
                        Long l = new Long(datapacket.readInt());
                        if (sE1Logger.isDebug()) {
                            sE1Logger.debug(LogUtils.SYS_NET, "Read a long " + l, null, null, null);
                        }
                        parameters.add(l);
                        break;

                    case 9:

                        parameters.add(datapacket.readMathNumeric());
                        break;

                    case 11:

                        parameters.add(datapacket.readDate());
                        break;

                    case 14:

                        Boolean bool;
                        int x = datapacket.readInt();
                        // Only 1 gives true; 0, 2 or any other value gives false.
                        if (x == 1) {
                            bool = new Boolean(true);
                        } else {
                            bool = new Boolean(false);
                        }
                        if (sE1Logger.isDebug()) {
                            sE1Logger.debug(LogUtils.SYS_NET, "Read a boolean " + bool, null, null, null);
                        }
                        parameters.add(bool);
                        break;

                    case 55:

                        parameters.add(datapacket.readUTime());
                        break;

                    default:

                        // An unknown code is logged and adds nothing to the list.
                        sE1Logger.severe(LogUtils.SYS_NET, "Unknown type received for PropertyItems", null, null, null);
                }
            }
        } catch (Exception e) {
            // Any exception ends decoding. The object keeps the fields and parameters read up to
            // that point, so the list may hold fewer than paramcount entries.
            sE1Logger.severe(LogUtils.SYS_NET, "Exception in PropertyItem.java" + e.getMessage(), null, null, e);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes made through either
     * reference show up in getParameters.
     */
    public PropertyItem(int pt, Long id, ArrayList params) {
        propertyType = pt;
        idItem = id;
        parameters = params;
    }

    public int getPropertyType() {
        return (propertyType);
    }

    public Long getIDItem() {
        return (idItem);
    }

    public ArrayList getParameters() {
        return (parameters);
    }

    static Class propertyItemClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
