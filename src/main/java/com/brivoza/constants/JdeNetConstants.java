package com.brivoza.constants;

/**
 * JdeNetConstants.java - JdeNet Constants Class
 * 
 * This class defines the List Of Strings and Characters for JdeNet
 * 
 */
public class JdeNetConstants {
	
	
	/**
	 * Encodes UTF16 With Little Endian
	 */
	public static final String ENCODE_UTF16LE = "UTF-16LE";
	
	/**
	 * Encodes UTF16 with Big Endian
	 */
	public static final String ENCODE_UTF16BE = "UTF-16BE";
	
	/**
	 * Encodes UTF16
	 */
	public static final String ENCODE_UTF16 = "UTF-16";
	
	/**
	 * Encodes UTF8
	 */
	public static final String ENCODE_UTF8 = "UTF-8";
}
