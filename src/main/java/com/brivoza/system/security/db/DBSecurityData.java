package com.brivoza.system.security.db;

import com.brivoza.system.security.SecurityEntry;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;

/**
 * One security record of the security table (F98OWSEC) as read by SecurityServerDBImpl, or the
 * password blob of a system user (F98OWPU).
 * <p>
 * Stand-in for the password blobs: a blob holds the passwords as plain UTF-8 text, one per line,
 * the current password first and the earlier ones after it.
 */
public class DBSecurityData extends SecurityEntry
{
	public int scsecfrq;
	public Date scseclst;
	public String scsectpe;
	public String scugrp;
	public String scsecf1;
	public String scsecf2;
	public String scsecf3;
	public String scsecv1;
	public String scsecv2;
	public String scsecv3;
	public String scsecv4;
	/** The password blob: byte[], String or java.sql.Blob as the database returned it. */
	public Object scsecblob;
	public String sceuser;
	public int scattempts;
	public int scretry;

	public DBSecurityData(String scuser, String scowpwd, int scsecfrq, Date scseclst,
			String scsecusr, String scsecpwd, String scsectpe, String scugrp,
			String scsecf1, String scsecf2, String scsecf3, String scsecv1,
			String scsecv2, String scsecv3, String scsecv4, Object scsecblob,
			String sceuser, int scattempts, int scretry)
	{
		this.scuser = scuser;
		this.scowpwd = scowpwd;
		this.scsecfrq = scsecfrq;
		this.scseclst = scseclst;
		this.scsecusr = scsecusr;
		this.scsecpwd = scsecpwd;
		this.scsectpe = scsectpe;
		this.scugrp = scugrp;
		this.scsecf1 = scsecf1;
		this.scsecf2 = scsecf2;
		this.scsecf3 = scsecf3;
		this.scsecv1 = scsecv1;
		this.scsecv2 = scsecv2;
		this.scsecv3 = scsecv3;
		this.scsecv4 = scsecv4;
		this.scsecblob = scsecblob;
		this.sceuser = sceuser;
		this.scattempts = scattempts;
		this.scretry = scretry;
	}

	/**
	 * Wraps a system user's password blob; getSecurityPassword returns the password it holds.
	 */
	public DBSecurityData(Object passwordBlob)
	{
		this.scsecblob = passwordBlob;
		// Derived once here; replacing scsecblob later leaves scsecpwd as it was.
		this.scsecpwd = getOneWorldPassword();
	}

	/**
	 * The current password held in the blob, or null when there is no blob.
	 */
	public String getOneWorldPassword()
	{
		String[] passwords = getPasswords();
		// For example, a blob "b\na" gives "b".
		return (passwords.length == 0) ? null : passwords[0];
	}

	/**
	 * Tells whether the new password differs from the current and the earlier passwords.
	 */
	public boolean checkPreviousPwd(String newPassword)
	{
		String[] passwords = getPasswords();
		// The candidate is trimmed but stored passwords are compared as they are. A null new
		// password compares as "".
		String candidate = (newPassword == null) ? "" : newPassword.trim();
		for (int i = 0; i < passwords.length; i++)
		{
			if (passwords[i].equals(candidate))
				return false;
		}
		return true;
	}

	/**
	 * Builds the blob that makes the new password current and keeps the ones before it; the
	 * record itself keeps the new blob.
	 */
	public byte[] setChangePassword(String newPassword)
	{
		// newPassword must not be null, since StringBuffer rejects it. For example, blob "b\na"
		// and new password "c" give "c\nb\na". Every earlier password is kept, so the blob grows
		// by one line per change.
		StringBuffer text = new StringBuffer(newPassword);
		String[] passwords = getPasswords();
		for (int i = 0; i < passwords.length; i++)
			text.append('\n').append(passwords[i]);
		byte[] blob = text.toString().getBytes(StandardCharsets.UTF_8);
		scsecblob = blob;
		return blob;
	}

	private String[] getPasswords()
	{
		byte[] bytes = null;
		if (scsecblob instanceof byte[])
		{
			bytes = (byte[]) scsecblob;
		}
		else if (scsecblob instanceof Blob)
		{
			try
			{
				Blob blob = (Blob) scsecblob;
				// Blob positions start at 1. The length is narrowed to int, so at most
				// Integer.MAX_VALUE bytes are read.
				bytes = blob.getBytes(1, (int) blob.length());
			}
			catch (SQLException e)
			{
				// A blob that cannot be read counts as holding no passwords, like an absent one.
				bytes = null;
			}
		}
		else if (scsecblob != null)
		{
			bytes = scsecblob.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (bytes == null || bytes.length == 0)
			return new String[0];
		// split drops trailing empty strings, so a trailing newline adds no password. A blank line
		// in the middle yields "".
		return new String(bytes, StandardCharsets.UTF_8).split("\n");
	}
}
