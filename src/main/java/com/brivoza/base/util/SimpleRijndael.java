package com.brivoza.base.util;

import Rijndael.Rijndael_Algorithm;

import java.security.InvalidKeyException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class creates an interface for using AES (Advanced Encryption Standard)
 * code.  This accepts the key and to be encrypted text and returns the encrypted text.
 * The encrypted text is returned from the encryption function as a comatized numeric
 * string, ie: 10,21,34, etc.
 * 
 */
public class SimpleRijndael {

	/**
	 * Encrypt will accept an encryption key and text and will return
	 * the encrypted string as a comma delimited series of numbers
	 * 
	 * @param key
	 * @param plainText
	 * @return the encrypted text, or an empty string on error
	 */
	public static String jdeEncrypt(String key, String plainText) {
		
		String result = "";
		
		try {
			// Create a new key for the AES
			Object keySchedule = Rijndael_Algorithm.makeKey(convertToKey(key));
			
			// Convert the text to be encrypted to an array of blocks
			// The method loads the array with spaces (char 32)
			byte[] blocks = convertToBlocks(plainText,false);
			
			// Encrypt each 16 byte block of text and return string
			for (int i=0; i < blocks.length; i+=Rijndael_Algorithm.blockSize()) {
				// Each call encrypts one block starting at offset i; its bytes are written as
				// signed decimal numbers, each followed by a comma, so the result ends with a
				// comma. A 20-byte text gives two blocks and 32 numbers.
				byte[] b = Rijndael_Algorithm.blockEncrypt(blocks,i,keySchedule);
				String s = convertToString(b,true);
				result = result + s;		// build the return string for each 16 bytes
			}
		} catch(InvalidKeyException ke) {
			// Failures are printed and reported only as an empty string, the same result as
			// encrypting an empty text.
			ke.printStackTrace();
			result = "";
		} catch(Exception e) {
			e.printStackTrace();
			result = "";
		}

		return result;
	}
	
	/**
	 * Decrypt will accept an encryption key string and encrypted text as a
	 * comma delimited series of numbers, and will return the decrypted value
	 * 
	 * @param key
	 * @param encodedText
	 * @return the decrypted text, or an empty string on error
	 */
	public static String jdeDecrypt(String key, String encodedText) {
		String result = "";

		try {
			// Create a new key for the AES
			Object keySchedule = Rijndael_Algorithm.makeKey(convertToKey(key));

			// Convert the comma delimited encrypted text to a byte array
			byte[] blocks = convertToBlocks(encodedText,true);

			// Input made by jdeEncrypt always holds a whole number of blocks, so each offset i
			// starts a full block.
			byte[] plain = new byte[blocks.length];
			// Decrypt the entire string and return string
			for (int i=0; i<blocks.length; i+=Rijndael_Algorithm.blockSize()) {
				byte[] b = Rijndael_Algorithm.blockDecrypt(blocks,i,keySchedule);
				System.arraycopy(b,0,plain,i,b.length);
			}
			result = convertToString(plain,false);
			
			// Trim spaces from the result.
			result = result.trim();
		} catch(InvalidKeyException ke) {
			ke.printStackTrace();
			result = "";
		} catch(Exception e) {
			e.printStackTrace();
			result = "";
		}

		return result;
	}
	
	
	/**
	 * This method will convert key from a string to a
	 * a 16 byte array.  If the key is more than 16 bytes
	 * it will truncate.  If the key is less than 16 bytes
	 * then it will pad each remaining byte with its index.
	 * 
	 * @param key
	 * @return The key array of bytes
	 */
	private static byte[] convertToKey(String key) {
		
		int pad = 16;			// The key is always 16 bytes (128 bit) aes.
		// getBytes uses the platform default charset, so a key with non-ASCII characters can give
		// different key bytes on differently configured machines.
		byte[] b = key.getBytes();	// Get the byte array of the string
		int j = b.length;	// Get the length of the key bytes
		int i;					// Counter for string to byte array
		
		// Create the new padded byte array
		byte[] keyInBytes = new byte[pad];

		// If the key is longer than the pad length, the load of the
		// key array will truncate automatically, if shorter then there
		// will be padding.  Each empty byte has the ordinate value of the
		// array as the filler.
		for (i=0;i<j;i++) {
			// Make sure not to overun the pad array
			if (i<pad) {
				keyInBytes[i] = b[i];
			} else {
				break;
			}
		}
		
		// Pad the rest of the key array
		for (;i<pad;i++) {
			// A 10-byte key keeps its bytes at positions 0 to 9 and fills positions 10 to 15 with
			// the values 10 to 15; bytes past 16 are ignored.
			keyInBytes[i]=(byte)i;		// Padding with the ordinal index value
		}
		
		return keyInBytes;
		
	}
	
	/**
	 * Convert to Blocks will convert a string to 
	 * block array.
	 * 
	 * @param source
	 * @return blocks
	 */
	private static byte[] convertToBlocks(String source, boolean encoded) {
		
		byte[] result = null;
		
		byte[] blockTerminator = new String(" ").getBytes();
		
		int resultSize = 0;
		
		if (encoded == true) {
			// Empty tokens are skipped, so the trailing comma written by jdeEncrypt adds no
			// element.
			StringTokenizer st = new StringTokenizer(source,",",false);
			resultSize = st.countTokens();
			result = new byte[resultSize];
			
			try {
				for (int i=0; i<resultSize; i++) {
					String bvalue = st.nextToken();
					// Byte.valueOf accepts -128 to 127, matching the signed values convertToString
					// writes; anything else throws and the caller returns an empty string.
					Byte barray = Byte.valueOf(bvalue);
					result[i] = barray.byteValue(); 
				}
			} catch (NoSuchElementException ne){
				System.out.println(ne);
			}
		} else {
			// Get the string of the source...
			byte[] separateChar = source.getBytes();
			// Rounds the length up to whole blocks: 20 bytes with a 16-byte block gives 32. An
			// empty text gives 0 blocks and encrypts to an empty string.
			resultSize = (int)(Math.ceil((double)separateChar.length / (double)Rijndael_Algorithm.blockSize()) * Rijndael_Algorithm.blockSize());
			result = new byte[resultSize];
			
			// Load the new byte buffer with the encoded text
			int i;
			for (i=0; i<separateChar.length; i++) {
				if ( i < resultSize ) {
					result[i] = separateChar[i];
				} else {
					break;
				}
			}
			
			// Load the rest of the buffer with spaces
			for ( ; i<resultSize; i++) {
				result[i] = blockTerminator[0];
			}
		}

		return result;

	}
	
	/**
	 * This method will convert a byte array into a 
	 * regular string (if encoded false) or a comma
	 * delimited string of number values
	 *  
	 * @param source
	 * @param encoded
	 * @return A regular string or a comma delimited string
	 * depending on if encoding is true or false
	 */
	private static String convertToString(byte[] source, boolean encoded) {
		
		String output = "";
		
		if ( encoded == true ) {
			for ( int i=0; i<source.length; i++) {
				output = output + source[i] + ",";
			}
		} else {
			output = new String(source);
		}
		return output;
		
	}

}
