/*
 * Passes the string's default-charset bytes to JdeNetUtil.encrypt and builds the result from that
 * same array.
 */
package com.brivoza.base.util.encryption;

import com.brivoza.system.net.JdeNetUtil;

public class XORDecoder implements Decryptable {
	
	public String decrypt(String str) {
		byte[] buf = str.getBytes();
		JdeNetUtil.encrypt(buf);
		return new String(buf);
	}
}
