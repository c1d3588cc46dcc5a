package com.brivoza.system.er.base;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helpers shared by the event rules statements.
 */
public class Util
{
	private Util()
	{
	}

	/**
	 * Returns count copies of the pad character, e.g. tabs to indent a printed statement.
	 */
	public static String createPad(char pad, int count)
	{
		// Math.max keeps the capacity from going negative, which would throw. A zero or negative
		// count yields an empty string.
		StringBuffer sb = new StringBuffer(Math.max(count, 0));
		for (int i = 0; i < count; i++)
			sb.append(pad);
		return sb.toString();
	}

	/**
	 * Returns the text for the key from the bundle, or the default text when there is no bundle
	 * or no such key.
	 */
	public static String getBundleString(ResourceBundle bundle, String key, String defaultText)
	{
		if (bundle == null)
			return defaultText;
		try
		{
			// Only a missing key falls back to the default; a key whose value is not a String
			// still throws ClassCastException.
			return bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			return defaultText;
		}
	}
}
