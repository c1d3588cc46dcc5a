/*
 * Static helpers for reading, writing, removing and encrypting servlet cookies. Lookup scans the
 * request's cookie array by exact name. The decrypt path wraps a found cookie in EncryptedCookie,
 * sets the pass key only when one is given, and decrypts it, returning null when no cookie
 * matches. The add paths mark non-empty cookies HttpOnly before adding them to the response.
 */
package com.brivoza.base.util;

import com.brivoza.base.beans.EncryptedCookie;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieUtility {
	public static void removeCookie(HttpServletResponse response, String name) {
		Cookie cookie = new Cookie(name, ""); // NULL OUT COOKIE
		// A max age of zero tells the client to delete the cookie with this name.
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

	public static Cookie getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		return getCookie(cookies, name);
	}

	public static Cookie getCookie(Cookie[] cookies, String name) {
		// getCookies may return null when the request carries no cookies, hence the guard; the
		// first cookie whose name matches wins.
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equals(name)) {
					return cookies[i];
				}
			}
		}

		return null;
	}

	public static Cookie getCookieAndDecrypt(HttpServletRequest request,
			String cookieName) {
		return getCookieAndDecrypt(request, cookieName, null);
	}

	public static Cookie getCookieAndDecrypt(HttpServletRequest request,
			String cookieName, String passKey) {
		Cookie cookie = getCookie(request, cookieName);
		EncryptedCookie encryptedCookie = null;

		if (cookie != null) {
			encryptedCookie = new EncryptedCookie(cookie);
			if (passKey != null) {
				encryptedCookie.setPassKey(passKey);
			}

			encryptedCookie.decrypt();
		}

		return encryptedCookie;
	}

	public static void addCookie(HttpServletResponse response, Cookie cookie) {
		String cookieValue = cookie.getValue();
		// HttpOnly is appended to the value text itself here, not set as an attribute, unless the
		// value already contains it; empty values get nothing appended.
		if (!"".equals(cookieValue)) {
			if (cookieValue.indexOf("HttpOnly") == -1) {
				cookie.setValue(cookieValue + "; HttpOnly");
			}
		}

		response.addCookie(cookie); // SET COOKIE
	}

	public static void addCookieAndEncrypt(HttpServletResponse response,
			EncryptedCookie cookie) {
		String cookieValue = cookie.getValue();
		if (!"".equals(cookieValue)) {
			if (cookieValue.indexOf("HttpOnly") == -1) {
				cookie.setHttpOnly(true);
			}
		}

		// HttpOnly is set as a cookie attribute, so it is not part of the encrypted
		// value.
		cookie.encrypt(); // ENCRYPT COOKIE VALUE
		response.addCookie(cookie); // SET COOKIE
	}

}
