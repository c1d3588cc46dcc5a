package com.brivoza.base.util.ftp;

/**
 * An FTP command failed; the message is the server's reply.
 */
public class FTPException extends Exception {

	public FTPException(String message) {
		super(message);
	}

	/**
	 * @param text text of the server's reply
	 * @param code code of the server's reply
	 */
	public FTPException(String text, int code) {
		// Code comes first: 550 with "No such file" gives "550 No such file".
		super(code + " " + text);
	}
}
