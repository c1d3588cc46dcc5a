/*
 * Holds a decimal number plus its edit code, flags, currency code, currency decimals and
 * precision, and converts it to and from a fixed binary record on Jde streams. The stream
 * constructors fill every field through one of two readMathNumeric variants, while the static
 * write method produces the same record layout from any MathNumeric. The record is a 33-byte
 * NUL-padded digit field, a sign byte, an edit-code byte, a scale short, one further short, a
 * flags short, a 4-byte currency code, a currency-decimals short and a precision short. A digit
 * string that cannot be parsed becomes zero and is logged rather than thrown.
 */
package com.brivoza.system.lib;

import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.io.IOException;
import java.math.BigDecimal;

public class MathNumericImpl implements MathNumeric {

    private short flags;
    private BigDecimal value;
    public static final BigDecimal BIG_DEC_ZERO = new BigDecimal(0.0);
    /**
     * toString recognises this shared instance by identity and renders it as "0".
     */
    public static final MathNumericImpl MATH_NUM_ZERO = new MathNumericImpl(BIG_DEC_ZERO);
    /**
     * Wraps a null value, which toString renders as an empty string.
     */
    public static final MathNumericImpl MATH_NUM_NULL = new MathNumericImpl((BigDecimal) null);

    private byte editCode;

    private String currencyCode;
    private int currencyDecimals;
    private int precision;

    private static E1Logger sE1Logger = JdeLog.getE1Logger(MathNumericImpl.class.getName());

    /**
     * Only the value is set; the currency fields, flags and edit code keep their Java defaults.
     */
    public MathNumericImpl(BigDecimal aValue) {
        value = aValue;
     }

    public MathNumericImpl(JdeInputStream jis) throws IOException {
        readMathNumeric(jis);
    }

    public MathNumericImpl(JdeInputStream jis, String aEncodingName) throws IOException {
        readMathNumeric(jis, aEncodingName);
    }

    /**
     * Reads the record with the platform default charset and rebuilds the decimal from unsigned
     * digits plus a scale.
     */
    private void readMathNumeric(JdeInputStream jis) throws IOException {
        int scale;
        String strVal;
        boolean isNeg;

        byte[] buf = new byte[33];
        // All 33 bytes are consumed to stay aligned with the record, but only the first 32 are
        // decoded as digits, up to the first NUL.
        jis.read(buf, 0, 33);
        strVal = new String(buf, 0, 32);
        int idx = strVal.indexOf('\0');
        if (idx >= 0) {
            strVal = strVal.substring(0, idx);
        }

        isNeg = jis.readByte() == '-';
        
        editCode = jis.readByte();
        scale = jis.readShort();
        // This short is read and discarded; write puts the digit count here.
        jis.readShort();

        flags = jis.readShort();

        byte currencyCodeB[] = new byte[4];
        jis.read(currencyCodeB, 0, 4);
        currencyCode = new String(currencyCodeB);
        idx = currencyCode.indexOf('\0');
        if (idx >= 0) {
            currencyCode = currencyCode.substring(0, idx);
        }

        currencyDecimals = jis.readShort();
        precision = jis.readShort();

        StringBuffer sb = new StringBuffer(32);
        if (isNeg) {
            sb.append('-');
        }

        // Left-pads with zeros so that at least scale digits exist, e.g. digits "5" with scale 3
        // become "005".
        for (int i = 0; i < scale - strVal.length(); i++) {
            sb.append('0');
        }

        sb.append(strVal);

        // sp is the number of digits before the point: "12345" with scale 2 gives sp 3 and
        // "123.45", and "005" with scale 3 gives sp 0 and "0.005".
        int sp = sb.length() - scale;
        if (sp <= 0) {
            sb.insert(0, "0.");
            int n = -sp;
            for (int i = 0; i < n; i++) {
                sb.insert(2, '0');
            }
        } else if (sp > 0) {
            sb.insert(sp, '.');
        }

        try {
            value = new BigDecimal(sb.toString());
        } catch (NumberFormatException e) {
            final String lMsg = "Error: Invalid number inside MathNumeric [" + sb.toString() + "]";
            sE1Logger.severe(LogUtils.SYS_LIB, lMsg, null, null, null);
            System.err.println(lMsg);
            sE1Logger.severe(LogUtils.SYS_LIB, "trying new java.math.BigDecimal(buf.toString())", null, null, e);
            // An unparsable digit field leaves the number as zero instead of failing construction.
            value = new BigDecimal(0.0);
        }
    }


    /**
     * Same layout as the other reader, but the digits, sign and currency code are decoded with the
     * named charset, or the default one when it is null.
     */
    private void readMathNumeric(JdeInputStream jis, String aEncodingName) throws IOException {
        int scale;
        String strVal;
        boolean isNeg;

        byte[] buf = new byte[33];
        jis.read(buf, 0, 33);
        if (aEncodingName == null)
            strVal = new String(buf, 0, 32);
        else
            strVal = new String(buf, 0, 32, aEncodingName);
        int idx = strVal.indexOf('\0');
        if (idx >= 0) {
            strVal = strVal.substring(0, idx);
        }

        // the sign byte is decoded with the same encoding as the digits
        byte nbSignB[] = new byte[1];
        jis.read(nbSignB, 0, 1);
        String nbSign = "";
        if (aEncodingName == null)
            nbSign = new String(nbSignB);
        else
            nbSign = new String(nbSignB, aEncodingName);
        isNeg = nbSign.equals("-");
        
        editCode = jis.readByte();
        scale = jis.readShort();
        jis.readShort();

        flags = jis.readShort();

        byte currencyCodeB[] = new byte[4];
        jis.read(currencyCodeB, 0, 4);
        if (aEncodingName == null)
            currencyCode = new String(currencyCodeB);
        else
            currencyCode = new String(currencyCodeB, aEncodingName);
        idx = currencyCode.indexOf('\0');
        if (idx >= 0) {
            currencyCode = currencyCode.substring(0, idx);
        }

        currencyDecimals = jis.readShort();
        precision = jis.readShort();

        StringBuffer sb = new StringBuffer(32);
        if (isNeg) {
            sb.append('-');
        }

        sb.append(strVal);

        // off skips a leading '-' so that the point and zero padding go after the sign.
        int off = isNeg ? 1 : 0;
        // Example: digits "5", scale 3 and a negative sign give "-5", sp -2, then "-0.5", and two
        // inserted zeros make "-0.005".
        int sp = sb.length() - off - scale;
        if (sp <= 0) {
            sb.insert(off, "0.");
            int n = -sp;
            for (int i = 0; i < n; i++) {
                sb.insert(off + 2, '0');
            }
        } else if (sp > 0) {
            sb.insert(off + sp, '.');
        }

        try {
            value = new BigDecimal(sb.toString());
        } catch (NumberFormatException e) {
            final String lMsg = "Error: Invalid number inside MathNumeric [" + sb.toString() + "]";
            sE1Logger.severe(LogUtils.SYS_LIB, lMsg, null, null, e);
            System.err.println(lMsg);
            sE1Logger.severe(LogUtils.SYS_LIB, "trying new java.math.BigDecimal(buf.toString())", null, null, e);
            value = new BigDecimal(0.0);
        }
    }

    public BigDecimal asBigDecimal() {
        return value;
    }

    public String toString() {
        if (value == null) {
            return "";
        }
        if (this == MATH_NUM_ZERO) {
            return "0";
        }
        return tagMathNumeric.bigDecimalToString(value);
    }

    /**
	 * @return Returns the currencyDecimals.
	 */
	public int getCurrencyDecimals() {
		return currencyDecimals;
	}
	/**
	 * @param aCurrencyDecimals The currencyDecimals to set.
	 */
	public void setCurrencyDecimals(int aCurrencyDecimals) {
		currencyDecimals = aCurrencyDecimals;
	}
	/**
	 * @return Returns the currencyCode.
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}
	/**
	 * @param aCurrencyCode The currencyCode to set.
	 */
	public void setCurrencyCode(String aCurrencyCode) {
		currencyCode = aCurrencyCode;
	}

    public int getDecimalPosition() {
    	// Reads the BigDecimal scale, so value must be non-null here.
    	return value.scale();
    }
    
	public boolean isNegative() {
        if (value != null) {
            return value.signum() < 0;
        }
		return false;
	}
    /**
     * Removes every character that is not a digit.
     * @param s the string to filter
     * @return s itself if it holds only digits, otherwise its digits
     */
    private static String stripNonNumeric(String s) {
        int i = 0, j = 0;
        int len = s.length();
        // The first pass finds the first non-digit; if none is found the string is returned
        // without copying.
        for (; i < len; i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9') {
                break;
            }
        }
        if (i < len) {
            char adjusted[] = new char[len];
            s.getChars(0, len, adjusted, 0);
            // Compacts the digits to the front of the copied array, dropping signs and points, so
            // "-12" becomes "12".
            for (i = 0; i < len; i++) {
                char ch = adjusted[i];
                if (ch >= '0' && ch <= '9') {
                    adjusted[j++] = ch;
                }
            }
            s = new String(adjusted, 0, j);
        }
        return s;
    }
    /**
     * @param out
     * @param mathNumeric
     * @throws IOException
     */
    public static void write(JdeOutputStream out, MathNumeric mathNumeric) throws IOException {
        String s;
        int decimals = 0;
        final boolean isNeg = mathNumeric.isNegative();
        
        String fullDigits = mathNumeric.toString();
        String sb = null;
        
        if (fullDigits.length() == 0) {
            s = fullDigits;
            decimals = 0;
        } else {
            // Example: "-12.345" gives integer digits "12", fraction "345", digit string "12345"
            // and decimals 3.
            int dec = fullDigits.indexOf('.');
            if (dec != -1) {
                String strInteger = fullDigits.substring(0, dec);
                strInteger = stripNonNumeric(strInteger);
                if (strInteger != null) {
                    // A lone integer "0" is dropped, so "0.25" is written as digits "25" with
                    // scale 2.
                    if (strInteger.equals("0")) {
                        strInteger = "";
                    }
                }
                int intLen = strInteger.length();
                sb = fullDigits.substring(dec + 1, fullDigits.length());
                // The fraction is cut so that integer and fraction digits together fit in 32
                // characters, which lowers the written scale.
                if (sb.length() > 32 - intLen) {
                    sb = sb.substring(0, 32 - intLen);
                }
                s = strInteger;
            } else {
                s = stripNonNumeric(fullDigits);
            }
            if (sb != null) {
                decimals = sb.length();
                s = s + sb;
            }
        }

        // the digit field holds at most 32 characters
        if (s.length() > 32) {
            System.err.println("MathNumeric string too long dump start");
            System.err.println("MathNumeric value: " + mathNumeric.toString());
            Thread.dumpStack();
            System.err.println("MathNumeric string too long dump end");
            throw new NumberFormatException("MathNumeric string value too long. Value:[" + s + "]");
        }
        
        byte b[] = s.getBytes();
        int len = b.length;
        out.write(b, 0, len);
        // Pads to 33 bytes, so a digit string of at most 32 bytes is always followed by at least
        // one NUL.
        for (int i = 33 - len; i > 0; i--){
            out.writeByte(0);
        }

        out.writeByte(isNeg ? '-' : 0);

        // The edit code is always written as zero.
        out.writeByte(0);

        out.writeShort((short) decimals); // scale
        // The digit count goes into the short that the readers skip.
        out.writeShort((short) s.length());
        // Flags are written as zero.
        out.writeShort(0);

        //          JDECurrencyStruct
        String lCurrencyCode = mathNumeric.getCurrencyCode();
        if (lCurrencyCode == null) {
            lCurrencyCode = "";
        }
        b = lCurrencyCode.getBytes();
        len = b.length;
        out.write(b, 0, len);
        // The currency code is NUL-padded to 4 bytes.
        for (int i = 4 - len; i > 0; i--){
            out.writeByte(0);
        }

        out.writeShort(mathNumeric.getCurrencyDecimals());
        // Precision is written as zero.
        out.writeShort(0);
    }

}
