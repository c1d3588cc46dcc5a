/*
 * Holds one remote directory entry: its name, parent path, the server's path separator, a type
 * flag, date and length. It joins the path and name into a full path.
 */
package com.brivoza.base.util.ftp;

import java.util.Date;

public class FTPFile
{
	String filename;
	String pathname;
	char separator;
	int type;
	Date date;
	long length;

	public static final int TYPE_FILE = 1;
	public static final int TYPE_DIR = 2;
	public static final int TYPE_SYMLINK = 4;

	protected FTPFile(String filename, String pathname, char separator, int type, Date date, long length) {
		this.filename = filename;
		this.pathname = pathname;
		this.separator = separator;
		this.type = type;
		this.date = date;
		this.length = length;
	}

	public String getName() {
		return(filename);
	}

	public String getPath() {
		return(pathname);
	}

	public String getAbsolutePath() {
		// Adds the separator only when the path lacks a trailing one. For example, path /home/
		// with name a.txt gives /home/a.txt, and path /home gives the same.
		if (pathname.charAt(pathname.length()-1) == separator) {
			return(pathname + filename);
		}
		else {
			return(pathname + separator + filename);
		}
	}

	public boolean isFile() {
		return(this.type == TYPE_FILE);
	}

	public boolean isDirectory() {
		return(this.type == TYPE_DIR);
	}

	public boolean isLink() {
		return(this.type == TYPE_SYMLINK);
	}

	public int getType() {
		return(this.type);
	}

	public String toString() {
		return(getAbsolutePath());
	}

	public Date getDate() {
		return(date);
	}

	public long getLength() {
		return(length);
	}
}
