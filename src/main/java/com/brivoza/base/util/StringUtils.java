package com.brivoza.base.util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * String utilities that are not included in the java.lang.String class.
 */
public class StringUtils
{
	private StringUtils()
	{
	}

	public static String dumpBytes( byte[] bytes )
	{
		return dumpBytes( bytes, -1, 16 );
	}
	public static String dumpBytes( byte[] bytes, int maxlength )
	{
		return dumpBytes( bytes, maxlength, -1 );
	}
	public static String dumpBytes( byte[] bytes, int maxlength, int maxoffset )
	{
		// A negative maxlength dumps every byte.
		int max = maxlength < 0 ? bytes.length : Math.min( bytes.length, maxlength );
		
		StringBuffer buffer = new StringBuffer( 15 * max );

		for ( int i = 0; i < max; ++i )
		{
            // A newline is written before every group of maxoffset bytes, including the first.
            if ( maxoffset > 0 && (i % maxoffset) == 0 )
				buffer.append('\n');
			
			buffer.append( '[' );
			
            // A negative byte sign-extends to sixteen hex digits, so only the last two are kept:
            // -1 gives "ff", 10 gives "0a".
            String hexString = "00" + Long.toHexString( bytes[i] );
            buffer.append( hexString.substring( hexString.length() -2  ) );                    
			buffer.append( ']' );

		}
        
        // Marks truncation; the reported length is always the full array length.
        if (bytes.length > max) {
                buffer.append( "..." );
        }

		buffer.append( " (length=" );
		buffer.append( bytes.length );
		buffer.append( ')' );

		return buffer.toString();
	}

	public static String pad( String base, int number, char charToPad )
	{
		int len = base.length();
		
		if ( len == number )
			return base;
		
		if ( len > number )
			return base.substring( 0, number );
		
		StringBuffer buffer = new StringBuffer( base );
		
		for ( int i = len; i < number; ++i ) {
			buffer.append( charToPad );
		}

		return buffer.toString();
	}

	public static String pad( String base, int number )
	{
		return pad( base, number, ' ' );
	}

	public static String pad( String base, int number, String encoding, char charToPad ) throws UnsupportedEncodingException
	{
		int len = base.getBytes( encoding ).length;
		
		if ( len == number )
			return base;
		
		if ( len > number )
		{
			StringBuffer buffer = new StringBuffer( base );
			int idx = buffer.length();
			// Lengths are in encoded bytes; dropping one character may remove several, so len can
			// end below number and padding then runs.
			while ( len > number )
			{
				--idx;
				buffer.deleteCharAt( idx );
				base = buffer.toString();
				len = base.getBytes( encoding ).length;
			}
		}

		if ( len < number )
		{
			int space = number - len;

			int size = new Character(charToPad).toString().getBytes(encoding).length;
			// Only whole pad characters fit, so a 2-byte pad into 3 spare bytes adds one and
			// leaves the result a byte short.
			int count = space / size;

			StringBuffer buffer = new StringBuffer( base );
			
			for ( int i = 0; i < count; ++i ) {
				buffer.append( charToPad );
			}

			return buffer.toString();
		}
		
		return base;
	}

	public static String pad( String base, int number, String encoding ) throws UnsupportedEncodingException
	{
		return pad( base, number, encoding, ' ' );
	}
	
    private static final String SINGLE_QUOTE = "'";
	private static final String BLANK_STRING = " ";

    public static boolean stringToBoolean( String valueString )
    {
        // Matching is case-insensitive but not trimmed, so " yes" is false.
        return BOOLEAN_TRUE_VALUES.contains( valueString.toLowerCase() );
    }
    
    /**
     * This method is used for removing the single quotes placed around values.
     */
    public static String stripSingleQuotes( String value ) {
		String trimmed = value.trim();
    	if(trimmed.startsWith(SINGLE_QUOTE)) {
			if(trimmed.endsWith(SINGLE_QUOTE)) {
				return trimmed.substring(1, trimmed.length() - 1);
			}
    	}
    	// The untrimmed original is returned when the trimmed value is not quoted at both ends.
    	return value;
     }
    
    private static final Set BOOLEAN_TRUE_VALUES = new HashSet( Arrays.asList( new String[]{
        "y", "yes", "t", "true", "1"} ) );

	/**
	 *  Prepends the given number of characters to the value.
	 *  
	 * @param valueString The actual value of the attribute.
	 * @param numberOfSpaces number of leading spaces to add.
	 * @param charToPrepend The character to prepend.
	 * @return  The string to which the specified characters have been prepended.
	 */
	public static String prepend( String valueString, int numberOfSpaces, char charToPrepend )
	{
		if (valueString == null)
			return null;
		if (numberOfSpaces <= 0)
			return valueString;
		
		char[] spaceChars = new char[numberOfSpaces];
		for (int i = 0; i < numberOfSpaces; i++)
			spaceChars[i] = charToPrepend;
		
		return new String(spaceChars).concat(valueString);
	}

	/**
	 * Trim the string from the trailing side (right)
	 * @param str -- the string
	 * @return the right trimmed string (all characters <= 0x20 are trimmed),
	 *  or a single blank if the string holds only such characters
	 */
	public static String rtrim( String str )
	{
		int start = 0;
		if( str == null || ( start = str.length() ) == 0 )
		{
			return str;
		}
		if( str.charAt( start - 1 ) > 0x20 )
		{
			return str;
		}
		while( --start >= 0  &&  str.charAt( start ) <= 0x20 )
		{
		}
		if( start < 0 )
		{
			// An all-whitespace string becomes a single blank, not an empty string.
			return BLANK_STRING;
		}
		// Incrementing turns the last kept index into the exclusive end: "ab  " gives substring(0,
		// 2).
		return str.substring( 0, ++start );
	}
	/**
	 * Trim the string from the trailing side (right)
	 * @param str -- the string
	 * @param check -- if true, a string holding only characters <= 0x20 is returned unchanged
	 * @return the right trimmed string (all characters <= 0x20 are trimmed)
	 */
	public static String rtrim( String str, boolean check )
	{
		int start = 0;
		if( str == null || ( start = str.length() ) == 0 )
		{
			return str;
		}
		if( str.charAt( start - 1 ) > 0x20 )
		{
			return str;
		}
		while( --start >= 0  &&  str.charAt( start ) <= 0x20 )
		{
		}
		if( start < 0 )
		{
			return check ? str :	BLANK_STRING;
		}
		return str.substring( 0, ++start );
	}

	public static String removeBlanks( String src )
	{
		StringBuffer buf = new StringBuffer( src.length() );
		char[] chars = src.toCharArray();
		
		for ( int i = 0; i < chars.length; ++i )
		{
			// Only the space character is removed; tabs and other whitespace stay.
			if ( chars[i] != ' ' )
				buf.append( chars[i] );
		}
		return buf.toString();
	}

	/**
	 * Lowercase then uppercase digits; masking the index with 0x0f maps both cases alike, e.g. 'F'
	 * at 31 gives 15.
	 */
	private static final String HEXINDEX = "0123456789abcdef0123456789ABCDEF";
	
	public static byte[] hexToByte( String hexString ) throws UnsupportedEncodingException
	{
		
		// An odd-length string ignores its last character.
		int size = hexString.length() / 2;		
		byte[] _byte = new byte[size];
			
		for ( int i = 0, j = 0; i < size; ++i )
		{			
			char c = hexString.charAt( j++ );
			int l = HEXINDEX.indexOf( c );
			
			if ( l == -1 )
				throw new UnsupportedEncodingException( c + " is not valid Hex byte format!" );
			
			int b = (l & 0x0f) << 4;
			c = hexString.charAt( j++ );
			l = HEXINDEX.indexOf( c );
			b += (l & 0x0f);			
			
			_byte[i] = (byte)b;			
		}		
		
		return _byte;
		
	}
}
