/*
 * Converts loosely typed values such as numbers, strings, booleans, dates and byte arrays into a
 * requested Java type, throwing MappedDataException with DATA_CONVERSION_NOT_VALID when no rule
 * applies. Each primitive converter has a wrapper-returning twin that passes an instance of the
 * target type through unchanged and otherwise boxes the primitive result. The BigDecimal, byte[],
 * Date and String twins just delegate. Null maps to null for the reference targets but throws for
 * boolean, double, int and long.
 */
package com.brivoza.util.mappeddata;

import com.brivoza.base.util.StringUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MappedDataType {

    public static BigDecimal asBigDecimal(Object object) throws MappedDataException {
        if (object instanceof BigDecimal) {
            return ((BigDecimal) object);
        } else if ((object instanceof Double) || (object instanceof Float)) {
            // Doubles and floats convert through their exact binary value, so 0.1 becomes
            // 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1; a Float
            // is first widened to double.
            return (new BigDecimal(((Number) object).doubleValue()));
        } else if (object instanceof Number) {
            // Other numbers go through their decimal text, so Integer, Long and BigInteger values
            // convert exactly.
            return (new BigDecimal(object.toString()));
        } else if (object instanceof String) {
            try {
                return (new BigDecimal((String) object));
            } catch (NumberFormatException e) {
                throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "BigDecimal");
            }
        } else if (object == null) {
            return (null);
        } else {
            throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "BigDecimal");
        }
    }
    public static BigDecimal asBigDecimalType(Object object) throws MappedDataException {
        return (asBigDecimal(object));
    }

    public static boolean asBoolean(Object object) throws MappedDataException {
        if (object instanceof Boolean) {
            return ((Boolean)object).booleanValue();
        } else if (object instanceof Number) {
            // The value is truncated before the test, so 0.5 yields false and 1.5 yields true.
            return (((Number)object).intValue() != 0);
        } else if (object instanceof String) {
            // Which strings count as true is decided by StringUtils.stringToBoolean.
            return (StringUtils.stringToBoolean((String)object));
        } else {
            throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "boolean");
        }
    }
    public static Boolean asBooleanType(Object object) throws MappedDataException {
        if (object instanceof Boolean) {
            return ((Boolean)object);
        } else {
            // Null also reaches this branch, and asBoolean rejects it.
            return (new Boolean(asBoolean(object)));
        }
    }

    public static byte[] asBytes(Object object) throws MappedDataException {
        if (object instanceof byte[]) {
            return ((byte[])object);
        } else if (object == null) {
            return (null);
        } else {
            throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "byte[]");
        }
    }
    public static byte[] asBytesType(Object object) throws MappedDataException {
        return asBytes(object);
    }

    public static Date asDate(Object object) throws MappedDataException {
        if (object == null) {
            return null;
        } else if (object instanceof Date) {
            return (Date)object;
        } else if (object instanceof String) {
            try {
                // Expects two-digit month, two-digit day and four-digit year with no separators; a
                // new formatter per call means no instance is shared between threads, and parse
                // failures land in the catch below.
                return (new SimpleDateFormat("MMddyyyy").parse((String)object));
            }
            catch (Exception e) {
                // The trace is printed, then the failure is rethrown as a conversion error.
                e.printStackTrace();
                throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "Date");
            }
        } else {
            throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "Date");
        }
    }
    public static Date asDateType(Object object) throws MappedDataException {
        return (asDate(object));
    }

    public static double asDouble(Object object) throws MappedDataException {
        if (object instanceof Number) {
            // Any Number goes through doubleValue, so a BigDecimal beyond double range becomes
            // infinity.
            return (((Number)object).doubleValue());
        } else if (object instanceof String) {
            try {
                return (Double.parseDouble((String) object));
            }
            catch (NumberFormatException e) {
                throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "double");
            }
        } else {
            throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "double");
        }
    }
    public static Double asDoubleType(Object object) throws MappedDataException {
        if (object instanceof Double) {
            return ((Double)object);
        } else {
            return (new Double(asDouble(object)));
        }
    }

    public static int asInt(Object object) throws MappedDataException {
        if (object instanceof BigDecimal) {
            BigDecimal bigDecimal = (BigDecimal)object;
            // Rejects fractions: 2.50 has scale 2 and 2.5 differs from 2, so it throws, while 3.00
            // gives 3.0, which equals 3 and passes. Values with scale zero or below skip this
            // check.
            if ((bigDecimal.scale() > 0) && (bigDecimal.doubleValue() != bigDecimal.intValue())) {
                throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "int");
            }
        }
        if (object instanceof Number) {
            // Other numbers are cut by intValue, so a Double 2.7 becomes 2 and an out-of-range
            // Long wraps.
            return (((Number)object).intValue());
        } else if (object instanceof String) {
            try {
                // Strings must be plain integers; "2.0" or " 2" fail parseInt and are rethrown as
                // conversion errors.
                return (Integer.parseInt((String)object));
            }
            catch (NumberFormatException e) {
                throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "int");
            }
        } else {
            throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "int");
        }
    }
    public static Integer asIntType(Object object) throws MappedDataException {
        if (object instanceof Integer) {
            return ((Integer)object);
        } else {
            return (new Integer(asInt(object)));
        }
    }

    public static long asLong(Object object) throws MappedDataException {
        if (object instanceof BigDecimal) {
            BigDecimal bigDecimal = (BigDecimal)object;
            // Same fraction check as asInt, compared against longValue.
            if ((bigDecimal.scale() > 0) && (bigDecimal.doubleValue() != bigDecimal.longValue())) {
                throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "long");
            }
        }
        if (object instanceof Number) {
            return (((Number)object).longValue());
        } else if (object instanceof String) {
            try {
                return (Long.parseLong((String)object));
            }
            catch (NumberFormatException e) {
                throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "long");
            }
        } else {
            throw new MappedDataException(MappedDataErrorCode.DATA_CONVERSION_NOT_VALID, object, "long");
        }
    }
    public static Long asLongType(Object object) throws MappedDataException {
        if (object instanceof Long) {
            return ((Long)object);
        } else {
            return (new Long(asLong(object)));
        }
    }

    public static String asString(Object object) throws MappedDataException {
        if (object != null) {
            // Any non-null object converts through toString, so this method never throws.
            return (object.toString());
        } else {
            return (null);
        }
    }
    public static String asStringType(Object object) throws MappedDataException {
        return (asString(object));
    }
}
