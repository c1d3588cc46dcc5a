package com.brivoza.base.util.encryption;

/**
 * Turns an encrypted string back into its text.
 */
public interface Decryptable {
	
	/**
	 * Null handling and failure behaviour are left to each implementation.
	 */
	public String decrypt(String str);
}
