package com.brivoza.system.kernel;

import com.brivoza.system.net.JdeNetInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * The rows of a bulk tree cache fetch reply. inflate reads recordCount rows from the reply's data
 * packet and adds each, as an Object[] with one value per column, to the caller's result Vector.
 * Column i holds a value of type nodeValueTypes[i], with the type codes of call object
 * parameters: 1 byte, 2/17/20/21/54 string (an int character count, then the characters),
 * 9 math numeric, 11 date, 55 UTime, 14 boolean, any other code an int.
 */
public class CacheFetchData {

    private final String cacheName;
    private final int recordCount;
    private final Vector results;
    private final int[] nodeValueTypes;

    public CacheFetchData(String cacheName, int recordCount, Vector results, int[] nodeValueTypes) {
        this.cacheName = cacheName;
        this.recordCount = recordCount;
        this.results = results;
        this.nodeValueTypes = nodeValueTypes;
    }

    /**
     * Each row is read column by column using the codes in nodeValueTypes, so the codes must match
     * the reply exactly, and one wrong code shifts every later read. Zero rows adds nothing, and
     * an empty nodeValueTypes adds recordCount empty arrays.
     */
    public void inflate(JdeNetInputStream is) throws IOException {
        for (int row = 0; row < this.recordCount; row++) {
            Object[] record = new Object[this.nodeValueTypes.length];
            for (int col = 0; col < record.length; col++) {
                record[col] = readValue(is, this.nodeValueTypes[col]);
            }
            this.results.addElement(record);
        }
    }

    private Object readValue(JdeNetInputStream is, int type) throws IOException {
        switch (type) {
            case 1:
                return Byte.valueOf(is.readByte());
            case 2:
            case 17:
            case 20:
            case 21:
            case 54:
                return is.readUnicodeString(is.readInt());
            case 9:
                return is.readMathNumeric();
            case 11:
                return is.readDate();
            case 55:
                return is.readUTime();
            case 14:
                // Only an int equal to 1 gives true. 0 and every other value give false.
                return Boolean.valueOf(is.readInt() == 1);
            default:
                return Integer.valueOf(is.readInt());
        }
    }

    public String toString() {
        return this.cacheName + ": " + this.recordCount + " rows";
    }
}
