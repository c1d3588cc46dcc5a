package com.brivoza.base.util;

import com.brivoza.base.Color;
import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class is designed to store all the static functions, i.e any functions
 * that dont need to have state and can just be accessed from anywhere
 */
public final class Statics {

    /** logger*/
    private static E1Logger sE1Logger = JdeLog.getE1Logger(Statics.class.getName());

    public static final boolean writeLog = true;

    /**
     * Index 0 is January; February is listed as 28 and numberOfDays handles leap years.
     */
    static final int[] days_per_month =
            { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    public static final String stateInfoStrBar = " | " ;
    public static final String gotoNewLine = System.getProperty("line.separator") + "  "; // new line with 2 space indentation

    /**
     * Transforms an object into a binary array.
     * A one byte header distinguishes between compressed (4) and not compressed (0) data.
     *
     * @param obj Object to be transformed into binary
     * @param compress is the binary result should be compressed?
     * @return the binary array
     */
    public static final byte[] obj2binary(Object obj, boolean compress) {
    	// Returns null for null, for an object that is not Serializable and on any write failure;
    	// callers cannot tell these apart by the result.
    	if (obj == null) {
    		return null;
    	}
    	else if (!(obj instanceof Serializable)) {
            sE1Logger.severe(LogUtils.SYS_BASE, "obj2binary failed: object is not serializable!", null, null, null);
            return null;
    	}
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            ObjectOutputStream oos;
            GZIPOutputStream gzipOut = null;
            if (compress) {
                // The header byte goes straight into baos ahead of the gzip stream, so binary2obj
                // can read it uncompressed before choosing how to decode the rest.
                baos.write(4);
                gzipOut = new GZIPOutputStream(baos);
                oos = new ObjectOutputStream(gzipOut);
            }
            else {
                baos.write(0);
                oos = new ObjectOutputStream(baos);
            }
            oos.writeObject(obj);
            // Closing the object stream also closes the gzip stream, which writes the gzip
            // trailer; taking the bytes before this would give an incomplete stream.
            oos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // now get it all as a byte array
        return baos.toByteArray();
    }

    /**
     * Transforms a binary array created by obj2binary back into an object.
     * The one byte header distinguishes between compressed (4) and not compressed (0) data.
     *
     * @param rgb the binary to be transformed into an object
     * @return the object generated from these bytes
     */
    public static final Object binary2obj(byte[] rgb) {
        Object ret = null;

        if (rgb == null) {
            sE1Logger.severe(LogUtils.SYS_BASE, "binary2obj failed: the binary array is null", null, null, null);
            return null;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(rgb);
        try {
            // Reads the header written by obj2binary; an empty array reads -1, falls into the
            // invalid-type branch and gives null.
            int ch = bais.read();
            if (ch == 0) {
                ObjectInputStream ois = new ObjectInputStream(bais);
                ret = ois.readObject();
            }
            else if (ch == 4) {
                GZIPInputStream gzipIn = new GZIPInputStream(bais);
                ObjectInputStream ois =  new ObjectInputStream(gzipIn);
                ret = ois.readObject();
            }
            else {
                sE1Logger.severe(LogUtils.SYS_BASE, "ERROR: binary2obj -> invalid raw data type " + ch, null, null, null);
            }
        }
        catch (Exception e) {
            // Deserialization failures are logged and give null.
            sE1Logger.warn(LogUtils.SYS_BASE, "binary2Object failed desaerializing a byte array", null, null, e);
        }

        return ret;
    }

    /**
     * Serialize + Base64 to byte[]
     * @param ser is the serializable object
     * @return is a byte array or null in exception
     */
    public static final byte[] ser2B64(Serializable ser) {
        // Returns null for null input and on any failure.
        if (ser == null) {
            return null;
        }

        ByteArrayOutputStream bos = null;
        Base64OutputStream b64os = null;
        ObjectOutputStream oos = null;

        byte[] rgb = null;

        try {
            bos = new ByteArrayOutputStream();
            b64os = new Base64OutputStream(bos);
            oos = new ObjectOutputStream(b64os);

            oos.writeObject(ser);
            // Closing first pushes the object stream's buffered output down to bos before the
            // bytes are taken.
            oos.close();

            rgb = bos.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return rgb;
    }

    /**
     * deserialize from a Base64 byte array
     * @param rgb is the byte array
     * @return is the deserialized object or null in exception
     */
    public static final Object deserB64(byte[] rgb) {
        if (rgb == null) {
            return null;
        }

        ByteArrayInputStream bis = null;
        Base64InputStream b64is = null;
        ObjectInputStream ois = null;
        Object obj = null;
        try {
            bis = new ByteArrayInputStream(rgb);
            b64is = new Base64InputStream(bis);
            ois = new ObjectInputStream(b64is);
            obj = ois.readObject();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    public static final void print(String s) {
  		if (sE1Logger.isDebug()) {
            sE1Logger.debug(LogUtils.SYS_BASE, s, null, null, null);
  		}
    }

    /**
     * utility function for comparing two objects for equality. Since equals on a null object
     * would throw, this function protects from null objects
     * @param a first object
     * @param b second object
     * @return true if equal
     */
    public static boolean cmp(Object a, Object b) {
        // Two nulls are equal and a null never equals a non-null; otherwise a's equals decides, so
        // the result may differ from cmp(b, a).
        if(a == null) {
            return b == null;
        }

        return a.equals(b);
    }

    /**
     * Errors are printed and not passed on, so callers cannot tell whether the file was written.
     */
    public static void obj2file(Object obj, String filename) {
        try {
            FileOutputStream fos = new FileOutputStream(filename);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on any failure, the same as a file holding a serialized null.
     */
    public static Object file2obj(String filename) {
        Object ret = null;
        try {
            FileInputStream fis = new FileInputStream(filename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            ret = ois.readObject();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    // this function replaces all instances of <pattern> with <replace>
    // in <str> and returns the new string
    public static String replace( String str, String pattern, String replace ) {

        // null string - nothing to do.
        if( str == null ) {
        	return null;
        }
        else if (replace == null) {
        	// A null replacement deletes every match.
        	replace = "";
        }

        if( pattern == null ) {
            return str;
        }

        int patLen = pattern.length();
        if( patLen == 0 ) {
            return str;
        }

        int pos = 0;
        StringBuffer stringBuf = null;
        // Matching restarts after each replacement, so inserted text is never searched again:
        // replace("aaa", "a", "aa") gives "aaaaaa". With no match the same instance is returned.
        while( (pos = str.indexOf( pattern, pos )) > -1 ) {
            if (stringBuf == null) {
                stringBuf = new StringBuffer( str.length() );
            }
            stringBuf.append( str.substring( 0, pos )).append( replace );
            str = str.substring( pos + patLen );
            pos = 0;
        }
        if (stringBuf != null) {
            stringBuf.append( str );
            str = stringBuf.toString();
        }

        return str ;
    }

    public static String getCallingMethod() {
        CharArrayWriter cw = new CharArrayWriter() ;
        Throwable ex = new Throwable() ;
        ex.printStackTrace(new PrintWriter(cw)) ;
        BufferedReader bf =
                new BufferedReader(new CharArrayReader(cw.toCharArray())) ;

        try {
            bf.readLine() ;
            bf.readLine() ;
            bf.readLine() ;

            // The printed trace starts with the Throwable line, then this method's frame, then its
            // caller's; the fourth line is the caller's caller, and substring(4) drops the leading
            // tab and "at ".
            String caller = bf.readLine().substring( 4 ) ;
            int idx = caller.indexOf("brivoza");
            if( idx != -1 ) {
                caller = caller.substring( idx + 10 );
            }
            return caller ;
        }
        catch (IOException iox) {
            sE1Logger.severe(LogUtils.SYS_BASE, "Statics.getCallingMethod", null, null, iox);
            return "[Can't resolve caller]" ;
        }

    }

    public static void debugVector(String desc, Vector v) {
  		if (sE1Logger.isDebug()) {
      		sE1Logger.debug(LogUtils.SYS_BASE, "DEBUGGING VECTOR : " + desc, null, null, null);
      		if (v == null) {
                sE1Logger.debug(LogUtils.SYS_BASE, "Vector is null!", null, null, null);
      		}
      		else {
                sE1Logger.debug(LogUtils.SYS_BASE, "ELEMENTS: " + v.size(), null, null, null);
          		for (int e = 0; e < v.size(); e++) {
                    Object o = v.elementAt(e);
                    StringBuffer msg = new StringBuffer(286);
                    msg.append("VALUE -> '");
                    msg.append(o);
                    msg.append("'  Class:");
                    msg.append(o==null ? "" : o.getClass().toString());
                    sE1Logger.debug(LogUtils.SYS_BASE, msg.toString(), null, null, null);
                }
            }

            sE1Logger.debug(LogUtils.SYS_BASE, "END OF DEBUG", null, null, null);
        }
    }

    public static void debugHashtable(String desc, Hashtable h) {
  		if (sE1Logger.isDebug()) {
            sE1Logger.debug(LogUtils.SYS_BASE, "DEBUGGING HASHTABLE : " + desc, null, null, null);
      		if (h == null) {
                sE1Logger.debug(LogUtils.SYS_BASE, "Hashtable is null!", null, null, null);
			}
      		else {
                sE1Logger.debug(LogUtils.SYS_BASE, "SIZE: " + h.size(), null, null, null);
				// Keys and elements are read in parallel; this relies on both enumerations of an
				// unchanged Hashtable giving entries in the same order.
				Enumeration e = h.keys();
				Enumeration ev = h.elements();
				while (e.hasMoreElements()) {
					Object o = e.nextElement();
					Object v = ev.nextElement();
                    StringBuffer msg = new StringBuffer(286);
                    msg.append("KEY->");
                    msg.append(o);
                    msg.append(" VALUE->'");
                    msg.append(v);
                    msg.append("'");
                    sE1Logger.debug(LogUtils.SYS_BASE, msg.toString(), null, null, null);
                    if(o != null) {
                        sE1Logger.debug(LogUtils.SYS_BASE, "keyClass:" + o.getClass().toString(), null, null, null);
                    }
                    if(v != null) {
                        sE1Logger.debug(LogUtils.SYS_BASE, "valClass:" + v.getClass().toString(), null, null, null);
                    }
                }
            }

            sE1Logger.debug(LogUtils.SYS_BASE, "END OF DEBUG", null, null, null);
        }
    }

    public static void debugByReflection(String desc, Object obj) {
  		if (sE1Logger.isDebug()) {
            sE1Logger.debug(LogUtils.SYS_BASE, "DEBUGGING OBJECT : " + desc, null, null, null);

            if (obj == null) {
                sE1Logger.debug(LogUtils.SYS_BASE, "Object is null!", null, null, null);
            }
            else {
                // getFields lists only public fields, inherited ones included.
                Field[] fields = obj.getClass().getFields();
                for (int i = 0; i < fields.length; i++) {
                    try {
                        sE1Logger.debug(LogUtils.SYS_BASE, fields[i].getName() + ":" + fields[i].get(obj), null, null, null);
                    }
                    catch (Exception e) {
                        sE1Logger.severe(LogUtils.SYS_BASE, "debugByReflection", null, null, e);
                    }
                }
            }

            sE1Logger.debug(LogUtils.SYS_BASE, "END OF DEBUG", null, null, null);
        }
    }

    /**
     * A string is null terminated in the database. It needs
     * to look like a 'normal' string in java.
     * @param in the null terminated string
     * @return the string truncated up to the null char
     */
    public static String truncateNullTerminatedString(String in){
        // in must not be null. Example: "AB\0CD" gives "AB".
        int idx = in.indexOf('\0');

        if(idx == -1) {
            return in;
        }
        else {
            return in.substring(0, idx);
        }
    }

    /**
     * Codes an array of objects onto the stream.
     * The corresponding decode of this one is decodeCommonObjectArray()
     * @param out the output stream to write to
     * @param objects is the array to be coded, can be null
     * @throws IOException on failure
     */
    public static void codeCommonObjectArray(ObjectOutputStream out, Object[] objects) throws IOException {
        out.flush(); // flush everything written so far
        DataOutputStream dos = new DataOutputStream(out);

        // Layout: an int marker, the null flags, the array class name,
        // then the not null elements; unknown types are serialized as objects

        if (objects == null) {
            // A null array is written as the marker alone, with no flags, class name or elements.
            dos.writeInt(-1);
            return;
        }

        Object oNotNull = null;
        int nLength = objects.length;
        int oi = 0; // objects array iterator

        // write the null byte flags
        byte[] bytesNullFlag = new byte[(nLength / 8) + ((nLength % 8 == 0) ? 0 : 1)]; // round up
        int nNullFlagByteIdx = 0; // bytesNullFlag array iterator
        byte bitPos = 0;
        while(oi < nLength) {
            Object o = objects[oi++];
            // The first non-null element picks the encoding for the whole array; a later element
            // of another type there throws ClassCastException in the write loops below.
            if(oNotNull == null) {
                oNotNull = o;
            }
            if (o != null) { // set the bit if not null
                bytesNullFlag[nNullFlagByteIdx] |= (1 << bitPos);
            }
            if (bitPos == 7) { // bitPos starts as 0, so we change array index at bitPos == 8
                nNullFlagByteIdx++;
                bitPos = 0;
            }
            else {
                bitPos++;
            }
        }

        // write the object type index
        dos.writeInt(-1);

        // write the null flags
        dos.write(bytesNullFlag, 0, bytesNullFlag.length);
        // write the array class name
        dos.writeUTF(objects.getClass().getName());

        // write the array
        if(oNotNull instanceof Boolean) {
            for(int i = 0; i < nLength; i++) {
                if(objects[i] != null)
                    dos.writeBoolean(((Boolean) objects[i]).booleanValue());
            }
        }
        else if(oNotNull instanceof Byte) {
            for(int i = 0; i < nLength; i++) {
                if(objects[i] != null)
                    dos.writeByte(((Byte) objects[i]).byteValue());
            }
        }
        else if(oNotNull instanceof Character) {
            for(int i = 0; i < nLength; i++) {
                if(objects[i] != null)
                    dos.writeChar(((Character) objects[i]).charValue());
            }
        }
        else if(oNotNull instanceof String) {
            for(int i = 0; i < nLength; i++) {
                if(objects[i] != null)
                    dos.writeUTF((String) objects[i]);
            }
        }
        else if(oNotNull instanceof Double) {
            for(int i = 0; i < nLength; i++) {
                if(objects[i] != null)
                    dos.writeDouble(((Double) objects[i]).doubleValue());
            }
        }
        else if(oNotNull instanceof Float) {
            for(int i = 0; i < nLength; i++) {
                if(objects[i] != null)
                    dos.writeFloat(((Float) objects[i]).floatValue());
            }
        }
        else if(oNotNull instanceof Integer) {
            for(int i = 0; i < nLength; i++) {
                if(objects[i] != null)
                    dos.writeInt(((Integer) objects[i]).intValue());
            }
        }
        else if(oNotNull instanceof Long) {
            for(int i = 0; i < nLength; i++) {
                if(objects[i] != null)
                    dos.writeLong(((Long) objects[i]).longValue());
            }
        }
        else if(oNotNull instanceof Short) {
            for(int i = 0; i < nLength; i++) {
                if(objects[i] != null)
                    dos.writeShort(((Short) objects[i]).shortValue());
            }
        }
        else {
            // not a well known type - serialize the data
            if(sE1Logger.isDebug()) {
                sE1Logger.debug(LogUtils.SYS_BASE, "Unknown object type : " + oNotNull, null, null, null);
            }

            // When every element is null, oNotNull stays null, this branch is taken and no
            // elements are written.
            for(int i = 0; i < nLength; i++) {
                if(objects[i] != null)
                    out.writeObject(objects[i]);
            }
        }

        dos.flush();
    }

    public static Object[] decodeCommonObjectarray(InputStream in) {
    	return new Object[0];
    }

    /**
     * Convert a color to its java.awt hex value
     * @param c is the color
     * @return the translated string or null if colors passed in is null
     */
    public static String convertColorToHexString(Color c) {
        if(c != null)
            return Statics.convertColorToHexString(c.getRed(), c.getGreen(), c.getBlue());
        else
            return null;
    }

    /**
     * Convert a color (RGB) to its java.awt hex value
     * @param red the red component
     * @param gr the green component
     * @param bl the blue component
     * @return the translated string
     */
    public static String convertColorToHexString(int red, int gr, int bl) {
        // Each component is padded to two hex digits: (255, 8, 0) gives "#ff0800". Values are not
        // clamped, so one above 255 or below 0 gives a longer string.
        StringBuffer buf = new StringBuffer(10);

        buf.append("#");
        String t = Integer.toHexString(red);
        if(t.length() == 1) {
            buf.append("0");
        }
        buf.append(t);
        t = Integer.toHexString(gr);
        if(t.length() == 1) {
            buf.append("0");
        }
        buf.append(t);

        t = Integer.toHexString(bl);
        if(t.length() == 1) {
            buf.append("0");
        }
        buf.append(t);

        return buf.toString();
    }

    /**
     * <b>Important algorithm note:</b> Find the last instance of non-pad at the end.
     * @param somestring to strip the trailing blanks from
     * @return string without trailing blanks or null
     */
    public static String stripTrailingBlanks(String somestring) {
        // The first character is never removed, so an all-blank string becomes a single space, not
        // "": "AB  " gives "AB", "   " gives " ". An empty string is returned unchanged. Only ' '
        // counts as blank.
        if ( somestring != null ) {
            int pos = somestring.length() - 1; // -1 do an offset into array
            int lastpos = pos;
            while ( pos > 0 ) { // Don't mess with first char: might get nothing
                if (somestring.charAt(pos) != ' ') {
                    break;
                }
                pos--;
            }
            if ( lastpos == pos ) {
                return somestring ;
            }
            else if ( pos == 0 && (somestring.charAt(pos) == ' ') ) {
                return " " ;
            }
            else {
                return somestring.substring( 0, pos+1 );
            }
        }
        return null;
    }

    /**
     * @param somestring to strip the trailing blanks from
     * @return string without trailing blanks or "" if the string consisted of only one or multiple blanks.
     */
    public static String stripAllTrailingBlanks(String somestring) {
        somestring = stripTrailingBlanks (somestring) ;
        if ( null != somestring ) {
            // Turns the single space that stripTrailingBlanks returns for blank input into ""; an
            // input of exactly " " also becomes "".
            if ( " ".equals( somestring ) ) {
                return "" ;
            }
            else {
                return somestring ;
            }
        }
        else {
            return null ;
        }
    }

    /**
     * This process the string and trims out all places where more than one
     * pooled space is found and replaces the entire sequence with one pooled
     * space.
     * <br>
     * Example: somestring = "ABC     D     E   F"
     * Output: "ABC D E F"
     *
     * @param somestring to strip the spaces from
     * @return string without multiple pooled spaces
     */
    public static String trimPooledSpaces (String somestring) {
        if ( null != somestring ) {
            int pos = 0;
            int ilen = somestring.length();
            StringBuffer FilteredBuf = new StringBuffer( ilen );

            // Leading and trailing runs are kept as one space each: "  A  " gives " A ". Only ' '
            // counts; tabs are copied as they are.
            while( pos < ilen ) {
                // Move through everything that isn't a space.
                while( pos < ilen && somestring.charAt(pos) != ' ' ) {
                    FilteredBuf.append( somestring.charAt(pos) ); // Move to output buffer
                    pos++;
                }

                // Only one pooled space moved to the output buffer.
                if( pos < ilen ) {
                    pos++; // Skip over the space
                    // Skip over the contiguous spaces, if any.
                    while( pos < ilen &&
                            somestring.charAt(pos) == ' ' ) {
                        pos++;
                    }
                    FilteredBuf.append( ' ' );
                }
            }
            return FilteredBuf.toString();
        }
        else {
            return null;
        }
    }

    /**
     * converts a string date into a sql date object.
     * @param date - String date such as "DD/MM/YYYY" or "YYYYMMDD" (no spaces)
     * @param delimiter - String delimiter such as "/" or "" if there is none
     * @param formatStr - String is datetime format such as "DMY" or "YMD"
     * @param pivotYr - years below 1000 up to this value get 2000 added, the others 1900
     * @return SqlDate value of the string or null if the date is invalid.
     */
    public static SqlDate string2Date(String date,
                                      String delimiter,
                                      String formatStr,
                                      int pivotYr) {
        if (date == null || delimiter == null || formatStr == null) {
            return null;
        }

        String[] comps = new String[3];
        int mo = 0;
        int da = 0;
        int yy = 0;
        int nTokens = 0;

		// Every character of delimiter acts as a separator and consecutive separators merge, so
		// "1//2/2000" still gives three parts; an empty delimiter leaves the whole date as one
		// token.
		StringTokenizer dateTokenizer = new StringTokenizer(date, delimiter, false);

        nTokens = dateTokenizer.countTokens();

        if (nTokens == 3 || nTokens == 1) {
			// break the date by its parts (i.e. D, M, Y)
			if (nTokens == 3) {
				comps[0] = dateTokenizer.nextToken();
				comps[1] = dateTokenizer.nextToken();
				comps[2] = dateTokenizer.nextToken();

				try {
					int index = 0;
					// Only the first three format letters are read, each picking the part at the
					// same position; a month or day left unset stays 0 and fails the checks below.
					while (index < formatStr.length() && index < 3) {
						if (formatStr.charAt(index) == 'M') {
							mo = Integer.parseInt(comps[index]);
						}
						else if (formatStr.charAt(index) == 'D') {
							da = Integer.parseInt(comps[index]);
						}
						else if ((formatStr.charAt(index) == 'Y') || (formatStr.charAt(index) == 'E')){
							yy = Integer.parseInt(comps[index]);
						}
						index ++;
					}
				} catch (Exception ex){
					return null;
				}
			}
			else {
				int l = date.length();
				if ((date.charAt(0) == 'U') && (l == 9)) {
					// UYYYYMMDD
					try {
						yy = Integer.parseInt(date.substring(1, 5));
						mo = Integer.parseInt(date.substring(5, 7));
						da = Integer.parseInt(date.substring(7));
					} catch (Exception ex) {
						return null;
					}
				}
				else if ((date.charAt(0) == 'U') && (l == 17)){
					// year, month and day start at position 3
					try {
						yy = Integer.parseInt(date.substring(3, 7));
						mo = Integer.parseInt(date.substring(7, 9));
						da = Integer.parseInt(date.substring(9, 11));
                    } catch (Exception ex) {
						return null;
					}
                }
                else if ((l == 6) || (l == 8)) {
                    // No delimiters
                    // MMDDYY
                    // MMDDYYYY
                    try {
                        int index = 0;
                        int pos = 0;
                        // The format letters give the field order; Y and E both take 4 digits in
                        // the 8-character form and 2 in the 6-character form. "12312024" with
                        // "MDY" gives 31 December 2024; "311224" with "DMY" gives year 24, widened
                        // below.
                        while (index < formatStr.length() && index < 3) {
                            if (formatStr.charAt(index) == 'M') {
                                mo = Integer.parseInt(date.substring(pos, pos + 2));
                                pos += 2;
                            }
                            else if (formatStr.charAt(index) == 'D') {
                                da = Integer.parseInt(date.substring(pos, pos + 2));
                                pos += 2;
                            }
                            else if (formatStr.charAt(index) == 'Y') {
                                if (l == 8) {
                                    yy = Integer.parseInt(date.substring(pos, pos + 4));
                                    pos += 4;
                                }
                                else {
                                    yy = Integer.parseInt(date.substring(pos, pos + 2));
                                    pos += 2;
                                }
                            }
                            else if (formatStr.charAt(index) == 'E') {
                                if (l == 6) {
                                    yy = Integer.parseInt(date.substring(pos, pos + 2));
                                    pos += 2;
                                }
                                else {
                                    yy = Integer.parseInt(date.substring(pos, pos + 4));
                                    pos += 4;
                                }
                            }
                            index ++;
                        }
                    } catch (Exception ex) {
                        return null;
                    }
                }
                else {
                    return null;
                }
			}
        }
        else {
            // the date must consist of either 3 parts or a single part
            return null;
        }

        // does the date pass the basic check of being valid?
        if (mo < 1 || mo > 12){
            return null;
        }

        if (da < 1 || da > numberOfDays(yy, mo)) {
            return null;
        }

        // With pivotYr 30: 25 becomes 2025 and 31 becomes 1931; years of 1000 and up are kept as
        // written.
        if (yy < 1000){
            if (yy <= pivotYr){
                yy += 2000;
            }
            else {
                yy += 1900;
            }
        }

        // Only years 1753 to 2899 are accepted after widening.
        if (yy < 1753 || yy > 2899) {
            return null;
        }

        // since the data passes all the tests
        // use it to make the date object
        return new SqlDate(yy, mo, da);
    }

    /**
     * m must be 1 to 12, or the table lookup throws ArrayIndexOutOfBoundsException. Leap years
     * follow the Gregorian rule: 2000 gives 29, 1900 gives 28.
     */
    public static int numberOfDays(int y, int m) {
    	if (m==2){
    		if ((y%4 == 0 && y%100 != 0) || y%400 == 0) {
    			return 29;
    		}
    		else {
    			return 28;
    		}
    	}
    	else {
    		return days_per_month[m-1];
    	}
    }

    /**
     * determines if a passed in object is blank.
     * The object's toString is trimmed and its length is checked
     * @param colVal - Object being checked
     * @return returns whether or not the object is null or 'blank'
     */
    public static boolean isNullOrBlank(Object colVal) {
        // Anything whose toString() is empty after trimming counts as blank, e.g. "   ".
        return (colVal == null || colVal.toString().trim().length() == 0);
    }

    /**
     * utility method used for trimming escape chars from a string
     * the typical escape char is a quote (single or double)
     * @param in the input string with the escaped chars
     * @param escc the escape char
     * @return the string without any escape chars
     */
    public static String TrimEscapeChar(String in, char escc) {
    	if(in == null) {
    		return in;
    	}

    	boolean bSkipCurrCh = false;
    	StringBuffer sb = new StringBuffer(in.length());

        for(int i = 0; i < in.length(); i++) {
            char ch = in.charAt(i);
            // An escape char is dropped unless the char before it was a dropped one, so a doubled
            // escape keeps one: with '\'', "it''s" gives "it's" and "'a'" gives "a".
            if(ch == escc && bSkipCurrCh == false) {
                bSkipCurrCh = true;
        	}
            else {
                sb.append(ch);
        		bSkipCurrCh = false;
        	}
        }
    	return sb.toString();
    }

    /**
     * utility method to strip the carriage returns preceding line feeds
     * and the null chars following line feeds from a string
     * @param in the input string
     * @return the stripped string
     */
    public static String stripAllCarriageReturns(String in) {
    	// in must not be null. Only a CR directly before an LF and a NUL directly after an LF are
    	// removed; "a\r\nb" gives "a\nb", and a lone CR stays.
    	StringBuffer sb = new StringBuffer(in.length());
    	if((in.length() == 1) && (in.charAt(0) == 0)) {
    		// if the string is a single null character, return an empty string
    		return sb.toString();
    	}

    	char ch = 0;
    	for(int i = 0, len = in.length(); i < len; i++) {
    		ch = in.charAt(i);
    		if(ch == '\n' && ((i + 1) < len) && (in.charAt(i+1) == '\0')) {
    			sb.append('\n');
                // skip the terminating char after this lf
    			i++;
    		}
    		else if(ch == '\r' && ((i + 1) < len) && (in.charAt(i+1) == '\n')) {
    			// PC end-of-line becomes a single lf
    			sb.append('\n');
                // skip the lf after this cr
    			i++;
    		}
    		else {
    			sb.append(ch);
    		}
    	}

    	return sb.toString();
    }

    /**
     * this utility method escapes any reserved chars like
     * single quote, double quote, open parethesis, closed paranthesis, carriage
     * returns, newline to the alert JavaScript function
     * @param input String to escape
     * @return null if the String is null, the String itself if it is empty, or a new string
     * with all the escaped characters
     */
    public static String escapeForAlert(String input) {
        if (input == null) {
            return null;
        }
        if (input.length() == 0) {
            return input;
        }

        char ch = 0;
        char slash = '\\';

        int len  = input.length();
        StringBuffer buf = new StringBuffer((len * 2));

        for (int i = 0; i < len; i++) {
            ch = input.charAt(i);

            switch (ch) {
                case 34:
                case 39:
                    buf.append(slash).append('\''); // quotes become an escaped single quote
                    break;
                case 40: // left parenthesis
                    buf.append(slash).append('(');
                    break;
                case 41: // right parenthesis
                    buf.append(slash).append(')');
                    break;
                case 92: // backslash
                    buf.append(slash).append(slash);
                    break;
                default:
                    buf.append(ch);
            }
        }

        // Backslashes are doubled above before CR and LF become \r and \n below, so the
        // backslashes added for those are not doubled again.
        input = new String(buf);
        // escape carriage returns and new lines as \r and \n respectively;
        // the alert() call translates them back to actual new line chars
        input = replace(input, "\r", "\\r");
        return replace(input, "\n","\\n");
    }

    // returns the local host name, upper-cased and cut to 9 chars when longer than 10
    public static String getJOBN() {
        String jobn = "";
        try {
            jobn = InetAddress.getLocalHost().getHostName();
            // do we have a short name?
            if(jobn != null && jobn.length() > 10) {
                // Only a cut name is upper-cased; a name of 10 characters or fewer keeps its case,
                // e.g. "host1" stays "host1".
                jobn = jobn.substring(0, 9).toUpperCase();
            }
        } catch (UnknownHostException ex) {
            jobn = "";
        }

        return jobn;
    }

    private static final String[] ASTERISKS = {"", "*", "**", "***", "****", "*****", "******", "*******", "********",
    	"*********", "**********", "***********", "************", "*************", "**************", "***************",
    	"****************", "*****************", "******************", "*******************", "********************"};
    public static String getAsterisk(int size) {
        // Sizes 0 to 20 come from the table and larger ones are built; a negative size throws
        // ArrayIndexOutOfBoundsException.
        if(size < ASTERISKS.length) {
            return ASTERISKS[size];
        }
        else {
            StringBuffer sb = new StringBuffer(size);
            for(int i = 0; i < size; i++) {
                sb.append("*");
            }
            return sb.toString();
        }
    }


    /**
     * Returns null, not "", for a null or empty input; null elements appear as "null".
     */
    public static String toBarredString(Vector theVector){
        String keys = null;
        if (null != theVector && theVector.size()>0){
            StringBuffer strBuff = new StringBuffer(theVector.size()*20);

            Iterator it = theVector.iterator();
            // First in a list, no preceeding separator.
            strBuff.append(String.valueOf(it.next()));

            // Subsequent keys,separated by back bar.
            while(it.hasNext()){
                strBuff.append(" | ").append(String.valueOf(it.next()));
            }
            keys = strBuff.toString();
        }
        return keys;
    }

    public static String toBarredString(Object[] arrayObj){
        String keys = null;
        if (null != arrayObj && arrayObj.length>0){
            StringBuffer strBuff = new StringBuffer(arrayObj.length * 20);

            // First in a list, no preceeding separator.
            strBuff.append(String.valueOf(arrayObj[0]));

            // Subsequent keys,separated by back bar.
            for(int j=1; j<arrayObj.length; j++){
                strBuff.append(" | ").append(String.valueOf(arrayObj[j]));
            }
            keys = strBuff.toString();
        }
        return keys;
    }
    
    public static String toBarredString(List arrayList){
        String keys = null;
        if (null != arrayList && !arrayList.isEmpty()){
            StringBuffer strBuff = new StringBuffer(arrayList.size() * 20);

            // First in a list, no preceeding separator.
            strBuff.append(String.valueOf(arrayList.get(0)));

            // Subsequent keys,separated by back bar.
            for(int j=1; j<arrayList.size(); j++){
                strBuff.append(" | ").append(String.valueOf(arrayList.get(j)));
            }
            keys = strBuff.toString();
        }
        return keys;
    }    

    public static String toLineSplitString(Vector theVector){
        String keys = null;
        if (null != theVector && theVector.size()>0){
            StringBuffer strBuff = new StringBuffer(theVector.size()*20);

            Iterator it = theVector.iterator();
            // First in a list, no preceeding separator.
            strBuff.append(String.valueOf(it.next()));

            // Subsequent keys,separated by new line
            while(it.hasNext()){
                strBuff.append(gotoNewLine).append(String.valueOf(it.next()));
            }
            keys = strBuff.toString();
        }
        return keys;
    }

    public static String toLineSplitString(Object[] arrayObj){
        String keys = null;
        if (null != arrayObj && arrayObj.length>0){
            StringBuffer strBuff = new StringBuffer(arrayObj.length * 20);

            // First in a list, no preceeding separator.
            strBuff.append(String.valueOf(arrayObj[0]));

            // Subsequent keys,separated by new line
            for(int j=1; j<arrayObj.length; j++){
                strBuff.append(gotoNewLine).append(String.valueOf(arrayObj[j]));
            }
            keys = strBuff.toString();
        }
        return keys;
    }

    public static String toLineSplitString(HashMap theMap){
        String keys = null;
        if (null != theMap && theMap.size()>0){
            StringBuffer strBuff = new StringBuffer(theMap.size()*20);

            // Keys must be mutually comparable for Arrays.sort, or it throws ClassCastException.
            Object[] a = theMap.keySet().toArray();

            // sort so that order of keys is the same every time.
            Arrays.sort(a);

            // First in a list, no preceeding separator.
            strBuff.append(printMap(a[0], theMap));

            // Subsequent keys,separated by new line.
            for(int j=1; j<theMap.size(); j++){
                strBuff.append(gotoNewLine).append(printMap(a[j], theMap));
            }
            keys = strBuff.toString();
        }
        return keys;
    }

    public static String printParams ( HashMap paramMap, String headerText ) {
        return printParams ( ( stateInfoStrBar + headerText ), paramMap ) ;
    }

    public static String printParams ( HashMap paramMap, String headerText, String indentation ) {
        return printParams ( ( gotoNewLine + indentation + headerText ), paramMap ) ;
    }

    /**
     * Returns "" for a null or empty map, so no header is printed either.
     */
    private static String printParams ( String headerText, HashMap paramMap ) {
        if( paramMap != null && paramMap.size() > 0 ) {
            StringBuffer strBuff = new StringBuffer( paramMap.size() * 20 ) ;

            strBuff.append( headerText ).append( ": " ).append( printMap( paramMap ) ) ;
            return strBuff.toString() ;
        }
        else {
            return "" ;
        }
    }

    public static String printMap( HashMap theMap ) {
        if ((null != theMap) && (theMap.size() > 0)) {
            StringBuffer strBuff = new StringBuffer( theMap.size() * 20 );

            // Keys must be mutually comparable for Arrays.sort, or it throws ClassCastException.
            Object[] a = theMap.keySet().toArray();

            // sort so that order of keys is the same every time.
            Arrays.sort(a);

            // First in a list, no preceeding separator.
            strBuff.append( printMap( a[ 0 ], theMap ) );

            // Subsequent keys, separated by back bar.
            for ( int j = 1; j < theMap.size(); j++ ) {
                strBuff.append ( " | " ).append( printMap ( a[ j ], theMap ) ) ;
            }
            
            return strBuff.toString();
        }
        else {
            return "" ;
        }
    }    

    private static String printMap( Object theMapKey, HashMap theMap ) {
        final StringBuffer strBuff = new StringBuffer( 30 ) ;

        // Key and value use the same " | " separator as between entries, so two entries print as
        // "a | 1 | b | 2".
        strBuff.append( String.valueOf( theMapKey ) ).append( " | " ).append( String.valueOf( theMap.get( theMapKey ) ) ) ;

        return strBuff.toString() ;
    }

}
