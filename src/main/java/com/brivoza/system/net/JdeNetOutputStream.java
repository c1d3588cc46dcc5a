/*
 * Encodes values into a byte stream for network messages and forwards every byte to the wrapped
 * stream. Shorts, ints and longs follow the byte order chosen by setByteOrder, where 0 (little
 * endian) is the default. Strings are encoded with the configured charset, or with the platform
 * default when none is set. The padded string writers truncate text and then pad it to a fixed
 * byte width. Most writes add to a saturating byte counter. getBytes drains the buffer when the
 * wrapped stream is a ByteArrayOutputStream, such as the one the no-argument constructor creates.
 */
package com.brivoza.system.net;

import com.brivoza.base.datatypes.JDECalendar;
import com.brivoza.base.datatypes.UnsignedInt;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeOutputStream;
import com.brivoza.system.lib.MathNumeric;
import com.brivoza.system.lib.MathNumericImpl;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class JdeNetOutputStream extends FilterOutputStream implements JdeOutputStream
{
	/**
	 * Shared by all instances and used only to report oversized strings in writeStringPad at debug
	 * level.
	 */
	private static E1Logger e1l;
    static
    {
        e1l = JdeLog.getE1Logger(JdeNetOutputStream.class.getName());
    }

    /**
     * Zero-filled by Java array initialisation, so fill can copy null padding from it in chunks of
     * up to 1024 bytes.
     */
    static final byte[] NULL_PAD = new byte[1024];
    static final byte NullByte = 0;

    /**
     * Starts at 0, so an unconfigured stream writes multi-byte numbers little endian.
     */
    short byteOrder;
    String encoding;
    ByteArrayOutputStream byteStream;
    /**
     * An int, so getBytesWritten widens it to long, and incCount caps it at Integer.MAX_VALUE.
     */
    protected int bytesWritten;

    private GregorianCalendar calendar;

    public JdeNetOutputStream(OutputStream stream, String enc)
    {
        super(stream);
        encoding = enc;
    }

    public JdeNetOutputStream()
    {
        // The 1024 is only the buffer's initial capacity, because ByteArrayOutputStream grows as
        // needed; encoding stays null here.
        this(new ByteArrayOutputStream(1024));
    }

    public JdeNetOutputStream(OutputStream stream)
    {
        super(stream);
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    // 1 = big endian, 0 = little endian
    public void setByteOrder(int order)
    {
        // Any other value throws an Error rather than an IOException, and it leaves the current
        // order unchanged.
        if ((order != 1) &&
            (order != 0))
            throw new Error("Specified byte order not supported");
        byteOrder = (short)order;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public long getBytesWritten()
    {
        return bytesWritten;
    }

    private final void incCount(int value)
    {
        // If the addition overflows, the sum wraps negative; pinning it at Integer.MAX_VALUE keeps
        // the count from ever turning negative.
        int temp = bytesWritten + value;
        if (temp < 0)
            temp = Integer.MAX_VALUE;
        bytesWritten = temp;
    }

    public void write(byte[] b, int off, int len)
        throws IOException
    {
        // Bypasses FilterOutputStream's byte-by-byte loop by handing the whole range to the
        // wrapped stream, then counts len bytes.
        out.write(b, off, len);
        incCount(len);
    }

    public void write(byte[] b)
        throws IOException
    {
        write(b, 0, b.length);
    }

    public void flush()
        throws IOException
    {
        out.flush();
    }

    public void writeByte(int value)
        throws IOException
    {
        // Only the low 8 bits of value reach the stream, as OutputStream.write(int) defines.
        out.write(value);
        incCount(1);
    }

    public void writeByte(Byte value)
        throws IOException
    {
        writeByte(value.byteValue());
    }

    private void writeChar(int value)
        throws IOException
    {
        OutputStream os = out;
        // The high byte always goes first, whatever byteOrder is set to.
        os.write((value >>> 8) & 0xFF);
        os.write((value >>> 0) & 0xFF);
        incCount(2);
    }

    private void writeChar(Character value)
        throws IOException
    {
        writeChar(value.charValue());
    }

    public void writeShort(int value)
        throws IOException
    {
        OutputStream os = out;
        // For example, 0x1234 is written as 12 34 in big-endian order and as 34 12 in
        // little-endian order; bits above 16 are dropped.
        if (byteOrder == 1)
        {
            os.write((value >>> 8) & 0xFF);
            os.write((value >>> 0) & 0xFF);
        }
        else
        {
            os.write((value >>> 0) & 0xFF);
            os.write((value >>> 8) & 0xFF);
        }
        incCount(2);
    }

    public void writeShort(Short value)
        throws IOException
    {
        writeShort(value.shortValue());
    }

    public void writeInt(int value)
        throws IOException
    {
        OutputStream os = out;
        if (byteOrder == 1)
        {
            os.write((value >>> 24) & 0xFF);
            os.write((value >>> 16) & 0xFF);
            os.write((value >>>  8) & 0xFF);
            os.write((value >>>  0) & 0xFF);
        }
        else
        {
            os.write((value >>>  0) & 0xFF);
            os.write((value >>>  8) & 0xFF);
            os.write((value >>> 16) & 0xFF);
            os.write((value >>> 24) & 0xFF);
        }
        incCount(4);

    }

    public void writeInt(Integer value)
        throws IOException
    {
        writeInt(value.intValue());
    }

    public void writeInt(UnsignedInt value)
        throws IOException
    {
        writeInt(value.intValue());
    }

    public int writeString(String str, int start, int len)
        throws IOException
    {
        byte[] b;

        // Skips the substring copy when the whole string is requested; a range outside the string
        // throws StringIndexOutOfBoundsException.
        if (start != 0 || str.length() != len)
        {
            str = str.substring(start, start + len);
        }

        if (encoding == null)
        {
            b = str.getBytes();
        }
        else
        {
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException.
            b = str.getBytes(encoding);
        }

        // Returns the number of encoded bytes, not characters, because multi-byte encodings make
        // the two differ.
        int data = b.length;
        write(b);
        return data;
    }

    public int writeString(String str)
        throws IOException
    {
        return writeString(str, 0, str.length());
    }

    public void writeStringPad(String str, int max, byte padByte)
        throws IOException
    {
        int loc = 0;
        int length = str.length();
        if (length > 0)
        {
            // The limit of max/2 characters assumes up to two bytes per character. For example,
            // with max 8, "ABCDEF" is cut to "ABCD" before it is encoded.
            if (length > max / 2)
            {
                StringBuffer buf;

                if(e1l.isDebug()) {
                    buf = new StringBuffer(286);
                    buf.append("RUNTIME BUG: String is too big, value will be truncated. String size is ").append(length).append(". Maximum size should be ").append(max).append(" bytes. Value sent from runtime:[").append(str).append("]");
                    e1l.debug(LogUtils.SYS_NET,buf.toString(),null,null,null);
                }
                str = str.substring(0, max / 2);
            }
            loc = writeString(str);
        }

        // An empty string writes nothing, so all max bytes become padding. If the encoded bytes
        // exceed max, loc goes negative and no padding is added.
        loc = max - loc;
        while (loc > 0)
        {
            writeByte(padByte);
            loc--;
        }
    }

    public void writeStringPad(String str, int max)
        throws IOException
    {
        writeStringPad(str, max , NullByte);
    }

    public void writeUnicodeStringPad(String str, int max, byte padByte)
        throws IOException
    {
        // max is given in characters here, so the field is max*2 bytes wide and the text is cut to
        // max characters.
        writeStringPad(str, max * 2, padByte);
    }

    public void writeUnicodeStringPad(String str, int max)
        throws IOException
    {
        writeStringPad(str, max * 2, NullByte);
    }

    public void writeUnicodeChar(char value)
        throws IOException
    {
        // should we be actually make this write out 2 bytes?
        writeString(new Character(value).toString());
    }

    public void writeMathNumeric(BigDecimal value)
        throws IOException
    {
        writeMathNumeric(new MathNumericImpl(value));
    }

    public void writeMathNumeric(MathNumeric value)
        throws IOException
    {
        // The numeric layout is produced by MathNumericImpl.write, which writes back through this
        // stream.
        MathNumericImpl.write(this, value);
    }

    public byte[] getBytes()
            throws IOException {
        // The buffer is reset after copying, so each call returns only the bytes written since the
        // previous call; bytesWritten is not reset.
        if (out instanceof ByteArrayOutputStream){
            ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
            baos.flush();
            byte[] ret =  baos.toByteArray();
            baos.reset();
            return ret;
        } else {
            throw new IOException("Underlaying stream not of type ByteArrayOutputStream");
        }
    }
    
    private String stripNonNumeric(String in)
    {
        int len = in.length();
        int count = 0;
        char[] srcBuf = new char[len];
        in.getChars(0, len, srcBuf, 0);
        char chr;
        // Keeps only ASCII digits and compacts them in place at the front of the buffer; for
        // example, "12-3a4" becomes "1234".
        for (int I = 0; I < len; ++I)
        {
            chr = srcBuf[I];
            if ((chr < '0') || (chr > '9'))
                continue;

            srcBuf[count] = chr;
            ++count;
        }
        return new String(srcBuf, 0, count);
    }

    public void writeMathNumeric(double value)
        throws IOException
    {
        // new BigDecimal(double) keeps the exact binary value, so 0.1 arrives as
        // 0.1000000000000000055511151231257827021181583404541015625.
        writeMathNumeric(new BigDecimal(value));
    }

    public void writeMathNumeric(Double value)
        throws IOException
    {
        writeMathNumeric(value.doubleValue());
    }

    public void writeDate(Date value)
        throws IOException
    {
        if (value == null)
        {
            // A null date is written as three zero shorts, which take the same six bytes as a real
            // date.
            writeShort(0);
            writeShort(0);
            writeShort(0);
        }
        else
        {
            // Created lazily on first use and then shared by later calls; it uses the default time
            // zone and locale.
            if (calendar == null)
                calendar = new GregorianCalendar();
            calendar.setTime(value);
            writeShort(calendar.get(Calendar.YEAR));
            // Calendar months count from 0, so January is written as 1.
            writeShort(calendar.get(Calendar.MONTH) + 1);
            writeShort(calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    public void writeUTime(JDECalendar value)
        throws IOException
    {
        if (value == null)
        {
            // A null value writes eight shorts of 0xffff, which appear as FF FF in either byte
            // order.
            writeShort(0xffff);
            writeShort(0xffff);
            writeShort(0xffff);
            writeShort(0xffff);
            writeShort(0xffff);
            writeShort(0xffff);
            writeShort(0xffff);
            writeShort(0xffff);
        }
        else
        {
            // every field is written bitwise inverted
            writeShort(-920);
            // For example, a day of 5 is inverted to -6, whose low 16 bits 0xFFFA are written as
            // FA FF in little-endian order.
            writeShort(~value.get(Calendar.DAY_OF_MONTH));
            writeShort(~value.get(Calendar.HOUR_OF_DAY));
            writeShort(~value.get(Calendar.MINUTE));
            writeShort(~(value.get(Calendar.MONTH) + 1));
            writeShort(~value.get(Calendar.SECOND));
            writeShort(~value.get(Calendar.YEAR));
            writeShort(~value.getDisplayOffset());
        }

    }

    public void writeNID(String value)
        throws IOException
    {
        // Writes a 22-byte field that holds at most 11 characters, with null padding.
        writeUnicodeStringPad(value, 11);
    }

    private void writeBoolean(boolean value)
        throws IOException
    {
        // true becomes the byte 1 and false becomes 0.
        out.write(value ? 1 : 0);
        incCount(1);
    }

    private void writeLong(long value)
        throws IOException
    {
        OutputStream os = out;
        // Writes the same pattern as writeInt, extended to eight bytes.
        if (byteOrder == 1)
        {
            os.write((int)(value >>> 56) & 0xFF);
            os.write((int)(value >>> 48) & 0xFF);
            os.write((int)(value >>> 40) & 0xFF);
            os.write((int)(value >>> 32) & 0xFF);
            os.write((int)(value >>> 24) & 0xFF);
            os.write((int)(value >>> 16) & 0xFF);
            os.write((int)(value >>>  8) & 0xFF);
            os.write((int)(value >>>  0) & 0xFF);
        }
        else
        {
            os.write((int)(value >>>  0) & 0xFF);
            os.write((int)(value >>>  8) & 0xFF);
            os.write((int)(value >>> 16) & 0xFF);
            os.write((int)(value >>> 24) & 0xFF);
            os.write((int)(value >>> 32) & 0xFF);
            os.write((int)(value >>> 40) & 0xFF);
            os.write((int)(value >>> 48) & 0xFF);
            os.write((int)(value >>> 56) & 0xFF);
        }
        incCount(8);
    }

    private void writeLong(Long value)
        throws IOException
    {
        writeLong(value.longValue());
    }

    private void writeFloat(float value)
        throws IOException
    {
        // Writes the raw IEEE 754 bit pattern through writeInt, so the result follows the
        // configured byte order.
        writeInt(Float.floatToIntBits(value));
    }

    private void writeFloat(Float value)
        throws IOException
    {
        writeFloat(value.floatValue());
    }

    private void writeDouble(double value)
        throws IOException
    {
        writeLong(Double.doubleToLongBits(value));
    }

    private void writeDouble(Double value)
        throws IOException
    {
        writeLong(Double.doubleToLongBits(value.doubleValue()));
    }

    private void fill(int count, byte b)
        throws IOException
    {
        if (b == NullByte)
        {
            int length = NULL_PAD.length;
            // For example, a count of 2500 null bytes is written as chunks of 1024, 1024 and 452.
            while (count >= length)
            {
                write(NULL_PAD, 0, length);
                count -= length;
            }
            if (count > 0)
            {
                write(NULL_PAD, 0, count);
            }
        }
        else
        {
            int I;
            for (I = 0; I < count; ++I)
            {
                // Other pad bytes are written one at a time.
                write(b);
            }
        }
    }


}
