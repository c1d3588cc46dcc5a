package com.brivoza.system.net;

import com.brivoza.base.datatypes.JDECalendar;
import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.MathNumeric;
import com.brivoza.system.lib.MathNumericImpl;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * This class enhances the InputStream class with some methods to simply
 * access data from a JDE Input stream.
 */
public class JdeNetInputStream extends FilterInputStream implements JdeInputStream{

	/**
	 * E1Logger used for JSL Logging
	 */
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JdeNetInputStream.class.getName());
    
	/**
	 * Returned for a read whose first byte is zero, so callers get this one shared instance
	 * instead of a fresh empty string.
	 */
	public static final String EMPTY_STRING = new String();

	short byteOrder;
	String encoding;
	/**
	 * Scratch buffer reused by readString for lengths up to 1024 bytes; longer reads allocate
	 * their own array. Being shared, it makes instances unusable from more than one thread at
	 * once.
	 */
	private byte[] interalBuffer = new byte[1024];
	/**
	 * Counts bytes consumed through this class's own read methods; incCount caps it at
	 * Integer.MAX_VALUE rather than letting it wrap negative.
	 */
	protected int bytesRead;
	/**
	 * Class Constructor - Creates a JDE data input stream based on the 
	 * basic java.io.InputStream class.
	 * @param input the basic InputStream
	 */
	public JdeNetInputStream(InputStream input) {
		this(input,null);
		// Repeats what the two-argument constructor already did; the default is 0, low byte first.
		setByteOrder(0);
	}
	
	/**
	 * Class Constructor - Creates a JDE data input stream based on the 
	 * basic java.io.InputStream class.
	 * The encoding of internal java String is set to the specified value.
	 * @param input into the JDE input stream
	 * @param enc the name of a supported character encoding
	 */
	public JdeNetInputStream(InputStream input, String enc) {  
		super(input);
		encoding = enc;
		setByteOrder(0);
	}

	/**
	 * Class Constructor - Creates a JDE data input stream from a byte array.
	 * 
	 * @param data - bytes of data to read from
	 */
	public JdeNetInputStream(byte[] data) {
		this(new ByteArrayInputStream(data));
	}
	
	/**
	 * Class Constructor - Creates a JDE data input stream from a byte[] 
	 * using the specified internal java string encoding.
 	 * 
 	 * @param data - bytes of data to read from
	 * @param enc the name of a supported character encoding
	 */
	public JdeNetInputStream(byte[] data, String enc) {
		this(new ByteArrayInputStream(data),enc);
	}
	
	/**
	 *  set the byte order
	 * @param order 0 or 1; with 1 the high byte is read first
	 */	
	public void setByteOrder(int order) {
		if ( order == 1 || order == 0 )
		{
			byteOrder = (short)order;
		}else{
			// Any value other than 0 or 1 is rejected with an Error, not an exception, so ordinary
			// catch (Exception) blocks will not catch it.
			throw new Error("Specified byte order not supported");
		}
	}
	
	/**
	 *  get current Byte Order
	 *  @return 0 or 1
	 */	
	public int getByteOrder() {
		return (byteOrder);
	}
	
	/**
	 * Get total bytes read from this stream
	 * @return total bytes read
	 */
	public long getBytesRead()  {
		return bytesRead ;
	}
	
	/**
	 * Saturating add: when bytesRead + value overflows to a negative int, the count sticks at
	 * Integer.MAX_VALUE.
	 */
	private final void incCount(int value) {
		int temp = bytesRead + value;
		if (temp < 0) {
			temp = Integer.MAX_VALUE;
		}
		bytesRead = temp;
	}
	
	
	/**
	 * Routed through read(byte[], int, int) so the byte counter is updated.
	 */
	public final int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}

	public final int read(byte b[], int off, int len) throws IOException {
		int result = in.read(b,off,len);
		// A result of -1 at end of stream or 0 leaves the counter unchanged.
		if (result > 0) {
			incCount(result);
		}
		return result;
	}
	
	public void readFully(byte[] b) throws IOException {
		readFully(b,0,b.length);
	}

	/**
	 * Equivalent to read(), but copies result into b.  This method blocks until 
	 * the requested number of bytes are available.
	 */
	public void readFully(byte b[], int off, int len) throws IOException {
		// Loops because a single read may return fewer bytes than asked; only end of stream before
		// len bytes raises EOFException.
		int n = 0;
		while (n < len) {
			int count = read(b, off + n, len - n);
			if (count < 0) {
				throw new EOFException();
			}
			n += count;
		}
	}
	
	public final int skipBytes(int n) throws IOException {
		int total = 0;
		int cur = 0;
		InputStream in = this.in;
		// Stops early when skip returns 0 or less, so the result can be below n; the counter grows
		// by what was actually skipped.
		while ((total<n) && ((cur = (int) in.skip(n-total)) > 0)) {
			total += cur;
		}
		incCount(total);
		return total;
		
	}

	/**
	 * read a 8 bits data
	 * @return 8 bits data
	 */	
	public byte readByte() throws IOException {
		// Reads straight from the wrapped stream and then counts the byte itself.
		int next = in.read();
		if (next < 0) { 
			throw new EOFException();
		}
		incCount(1);
		return (byte) next;
	}
	
	public final int readUnsignedByte() throws IOException {
		int next = in.read();
		if (next < 0) { 
			throw new EOFException();
		}
		incCount(1);
		return next;
	}
	
	/**
	 * read a 16 bits data into a short
	 * @return 16 bits short data
	 */	
	public final short readShort() throws IOException {
		int readIn  = 0;
		int readIn2 = 0;
		short data = 0;
		InputStream in = this.in;
		readIn  = in.read();
		readIn2 = in.read();
		// OR-ing the two results is negative exactly when either read hit end of stream (-1).
		if ( ( readIn | readIn2 ) < 0 )
			throw new EOFException();
		// With byte order 1 the first byte is high: bytes 0x12 0x34 give 0x1234. With order 0 they
		// give 0x3412.
		if ( byteOrder == 1 ){
			// The cast to short keeps the low 16 bits, so 0xFF 0xFE in order 1 gives -2.
			data = (short) ((readIn << 8) +
			        (readIn2 << 0));
		} else {
			data = (short) ((readIn << 0) +
			        (readIn2 << 8));
		}
		incCount(2);
		return data;
	}   

	/**
	 * read a 16 bits data into an int
	 * @return 16 bits int data
	 */	
	public final int readUnsignedShort() throws IOException {
		int readIn  = 0;
		int readIn2 = 0;
		int data = 0;
		InputStream in = this.in;
		readIn  = in.read();
		readIn2 = in.read();
		if ( ( readIn | readIn2 ) < 0 )
			throw new EOFException();
		// No cast here, so the result stays within 0..65535.
		if ( byteOrder == 1 ){
			data = ((readIn << 8) +
			        (readIn2 << 0));
		} else {
			data = ((readIn << 0) +
			        (readIn2 << 8));
		}
		incCount(2);
		return data;
	} 

	/**
	 * read a 32 bits data into an int
	 * @return 32 bits int data
	 */	
	public final int readInt() throws IOException {
		int readIn  = 0;
		int readIn2 = 0;
		int readIn3 = 0;
		int readIn4 = 0;
		int data = 0;
		InputStream in = this.in;
		readIn = in.read();
		readIn2 = in.read();
		readIn3 = in.read();
		readIn4 = in.read();
		if ((readIn | readIn2 | readIn3 | readIn4) < 0) {
		    throw new EOFException();
		}
		if ( byteOrder == 1 ){
			// A high first byte of 0x80 or more makes the int negative; the value stays a signed
			// 32-bit result.
			data = ((readIn << 24) +
			        (readIn2 << 16) +
			        (readIn3 << 8) +
			        (readIn4 << 0));
		}
		else{
			data = ((readIn << 0) +
			        (readIn2 << 8) +
			        (readIn3 << 16) +
			        (readIn4 << 24));
		}
		incCount(4);
		return data;
	}
	
	public long readUnsignedInt() throws IOException {
		
		long readIn  = 0;
		long readIn2 = 0;
		long readIn3 = 0;
		long readIn4 = 0;
		long data = 0;
		InputStream in = this.in;
		readIn = in.read();
		readIn2 = in.read();
		readIn3 = in.read();
		readIn4 = in.read();
		// All four bytes are checked for end of stream before any of them goes into the sum.
		if (( readIn | readIn2 | readIn3 | readIn4) < 0 ) {
		    throw new EOFException();
		}
		if ( byteOrder == 1 ) {
			// Built in long arithmetic, so 0xFF 0xFF 0xFF 0xFF in order 1 gives 4294967295, not
			// -1.
			data = ((readIn << 24) +
			        (readIn2 << 16) +
			        (readIn3 << 8) +
			        (readIn4 << 0));
		}
		else{
			data = ((readIn << 0) +
			        (readIn2 << 8) +
			        (readIn3 << 16) +
			        (readIn4 << 24));
		}
		incCount(4);
		return data;
	}

	/**
	 * read number of unicode bytes and convert to java character.
	 * @return a java char
	 */
	public char readUnicodeChar() throws IOException {
		String temp;
		// A char is taken as two bytes decoded through readString, so the stream encoding decides
		// the result.
		temp = readString(2);
		if(temp != null)
		{
			if(temp.length() > 0)
				return temp.charAt(0);									
			// Returns char 0 when the two bytes decode to an empty string, for example when the
			// first byte is a zero.
			return 0;
		}			
		else
			return 0;
	}
	
	/**
	 * read a ISO8859/UTF-8 String.  The string is read up to the first null byte, or 
	 * length bytes, whichever occurs first. 
	 * @param length is the number of bytes to read 
	 * @return a java String
	 */
	public String readString(int length) throws IOException {
		int nullat = 0;
		byte[] stemp;
		// Longer reads get their own array so the shared 1024-byte buffer is never overrun.
		if(length > interalBuffer.length)
			stemp = new byte[length];
		else
			stemp = interalBuffer;
		// The full length is always consumed, even when a zero byte ends the string early, so the
		// stream stays aligned with the next field.
		readFully(stemp,0,length);
		if(encoding!=null)
		{
			// With an encoding set, the whole field is decoded first and then cut at the first NUL
			// character, not the first zero byte.
			String resp = new String(stemp,0,length,encoding);
			nullat = resp.indexOf(0);
			if(nullat >= 0)//truncate the nulls
				resp =  resp.substring(0,nullat);
			return resp;
		}
		else
		{
			// Without an encoding, the cut is at the first zero byte and the text before it is
			// read as ISO-8859-1.
			for(nullat=0;nullat<length;nullat++)
			{
				if(stemp[nullat] == 0)
					break;
			}
			if(nullat==0)
				return EMPTY_STRING;
			return new String(stemp,0,nullat,"ISO8859_1");
		}
	}
	
	/**
	 * read number of unicode bytes and convert to java String
	 * @param numChars is the number of unicode characters to read
	 * @return a java String
	 */
	public String readUnicodeString(int numChars) throws IOException {
		// Each character is taken as two bytes, so 11 characters read 22 bytes.
		return readString(numChars*2);
	}
	
	/**
	 * read MathNumeric data and convert into MathNumericImpl
	 * @return data of MathNumericImpl
	 */	
	public MathNumeric readMathNumeric() throws IOException {
		// MathNumericImpl reads its own fields from this stream, so the stream position moves past
		// the value.
		return new MathNumericImpl(this);
	}


	/**
	 * read MathNumeric data and convert into MathNumericImpl
	 * @param name is the name of this MathNumeric.
	 * @return data of MathNumericImpl
	 */	
	public MathNumeric readMathNumeric(String name) throws IOException {
		return new MathNumericImpl(this,name);
	}

	/**
	 * read a date stored as three 2 byte values
	 * @return java date, or null if any value is zero
	 */
	public Date readDate() throws IOException {
		// All three shorts are read even when the date ends up null, so the stream advances six
		// bytes either way.
		short year = readShort();
		short month = readShort();
		short day = readShort();
		
		if (year!=0 && month != 0 && day != 0)
			return new SqlDate(year,month,day);
		return null;
	}
	
	/*!
	 * 	\brief TIMESTAMP read
	 *  @return java timestamp
	 */
	public JDECalendar readUTime() throws IOException  {
	    // Every field is stored as the bitwise complement of a short; ~ undoes it. Stored -1
	    // becomes 0 and stored -2025 becomes 2024. The fields come in the fixed order shown, not
	    // as year, month, day.
	    int mSeconds = ~readShort();
	    int day = ~readShort();
		int hours = ~readShort();
		int minutes = ~readShort();
		int month = ~readShort();
		int seconds = ~readShort();
		int year = ~readShort();
		// This field is always consumed to keep the stream aligned, even though its value is not
		// used below.
		boolean isDaylightSavings = (~readShort() == 0)?false:true;
		
		try {
		    if (year!=0 && month != 0 && day != 0)
				return new JDECalendar(year,month-1,day,
								   		hours,minutes,seconds);	    
		} catch (Exception e) {
			StringBuffer logText = new StringBuffer (200);

			logText.append("JdeNetInputStream.readUTime: ");
			logText.append("JDECALENDAR throws exception" );
			logText.append(" - " );
			logText.append("Year(" + year + ")");
			logText.append(" Month(" + month + ")");
			logText.append(" Day(" + day + ")");				
			logText.append(" Hours(" + hours + ")");
			logText.append(" Minutes(" + minutes + ")");
			logText.append(" Seconds(" + seconds + ")");
			logText.append(" ");

			// Only in debug mode is the exception attached to the log entry; otherwise just the
			// text is logged.
			if (sE1Logger.isDebug()){
				sE1Logger.debug(LogUtils.SYS_NET,logText.toString(),null,null,e);
			}else {
				sE1Logger.severe(LogUtils.SYS_NET,logText.toString(),null,null,null);
			}
		}	

		// Returns null both for a zero year, month or day and when JDECalendar fails.
		return null; 
	}

	public String readNID() throws IOException {
		// Always 11 two-byte characters, 22 bytes.
		return readUnicodeString(11);
	}
	
	public String getEncoding() {
		return encoding;
	}

	/** 
	 * read 64 bits data into an long	
	 * @return 64 bits data into a long
	 */	
	private final long readLong() throws IOException {
		// Masking stops a negative int from sign-extending into the upper 32 bits of the long.
		// Both halves use readInt, so the byte order applies within each half, and the first int
		// always forms the high half.
		long h = readInt() & 0xffffffffL;
		long l = readInt() & 0xffffffffL;
		
		return (h<<32) + l;
	}
	
	private float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}
	
	private double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}
	
	/**
	 * Unlike readShort this is always high byte first, whatever the byte order setting.
	 */
	private char readChar() throws IOException {
		InputStream in = this.in;	
		int ch1 = in.read();
    	int ch2 = in.read();
    	if ((ch1 | ch2) < 0)
    		throw new EOFException();
		incCount(2);
		return (char) ((ch1 << 8) + (ch2 << 0));
	}
	
	private boolean readBoolean() throws IOException {
    	int ch = in.read();
    	if (ch < 0)
    		throw new EOFException();
		incCount(1);
    	return (ch != 0);
    }

	/**
	 * Passed straight to the wrapped stream; bytesRead is not rewound, so after a reset it
	 * overcounts.
	 */
	public void reset() throws IOException {
		in.reset();
	}
	
	public boolean markSupported() {
		return in.markSupported();
	}
	
	public void mark(int readlimit) {
		in.mark(readlimit);
	}

}
