package com.brivoza.base.beans;

import com.brivoza.base.util.SimpleRijndael;

import javax.servlet.http.Cookie;

/**
 * A cookie whose value is encrypted with SimpleRijndael before it is sent and decrypted after
 * it is read. Without a pass key of its own it uses the default one: the system property
 * cookie_pass_key, or EncryptedCookie while that is unset.
 */
public class EncryptedCookie extends Cookie {

	private static final String PASS_KEY_PROPERTY = "cookie_pass_key";

	private static final String DEFAULT_PASS_KEY = "EncryptedCookie";

	private String passKey = System.getProperty(PASS_KEY_PROPERTY, DEFAULT_PASS_KEY);

	/**
	 * Copies name, value and attributes of the given cookie.
	 */
	public EncryptedCookie(Cookie cookie) {
		super(cookie.getName(), cookie.getValue());
		setMaxAge(cookie.getMaxAge());
		setSecure(cookie.getSecure());
		setVersion(cookie.getVersion());
		if (cookie.getPath() != null) {
			setPath(cookie.getPath());
		}
		if (cookie.getDomain() != null) {
			setDomain(cookie.getDomain());
		}
		if (cookie.getComment() != null) {
			setComment(cookie.getComment());
		}
	}

	public void setPassKey(String passKey) {
		this.passKey = passKey;
	}

	/**
	 * Replaces the value by its encrypted form.
	 */
	public void encrypt() {
		setValue(SimpleRijndael.jdeEncrypt(passKey, getValue()));
	}

	/**
	 * Replaces the encrypted value by its text.
	 */
	public void decrypt() {
		setValue(SimpleRijndael.jdeDecrypt(passKey, getValue()));
	}
}
