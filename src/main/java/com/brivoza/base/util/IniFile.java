/*
 * Reads INI-style text into a map from section name to an unmodifiable map of key to value, then
 * serves typed look-ups and can print the data back out. The constructor runs parse once, and
 * every getter reads the resulting maps. Keys that come before any section header go into the
 * section named by the empty string, which is stored even when it holds nothing.
 */
package com.brivoza.base.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IniFile
	{
	/**
	 * Maps each section name to an unmodifiable Map of String keys to String values; it is filled
	 * only by parse.
	 */
	private Map sections;


	public IniFile (Reader r) throws IOException
		{
		sections = new HashMap();
		parse (r);
		}
		
	
	public Map getSection (String sectionName)
		{
		if (sectionName == null) throw new NullPointerException ("sectionName");
		return (Map) sections.get (sectionName);
		}


	/**
		Returns a Map containing all sections from the ini file.  Each section name is
		mapped to a Map containing the values within that section.
	*/
	public Map getAllSections ()
		{
		return sections;
		}

	
	public boolean sectionExists (String sectionName)
		{
		if (sectionName == null) throw new NullPointerException ("sectionName");
		return sections.containsKey (sectionName);
		}


	public void write (PrintStream ps)
		{
		// Output follows HashMap iteration order, so sections and keys need not appear in file
		// order, and comment lines are not reproduced.
		Set set = sections.keySet ();
		Iterator i = set.iterator ();
		String sect;
		Map map;
		String key;
		while (i.hasNext ())
			{
			sect = (String) i.next ();
			ps.println ("[" + sect + "]");
			map = (Map) sections.get (sect);
			Set set2 = map.keySet ();
			Iterator i2 = set2.iterator ();
			while (i2.hasNext ())
				{
				key = (String) i2.next ();
				ps.println (key + '=' + map.get (key));
				}
			ps.println ();
			}
		}


	public String getValue (String sectionName, String key)
		{
		return getValue (sectionName, key, null);
		}


	public String getValue (String sectionName, String key, String defVal)
		{
		if (sectionName == null) throw new NullPointerException ("sectionName");
		if (key == null) throw new NullPointerException ("key");
		
		Map m = getSection (sectionName);
		String val = defVal;
		if (m != null)
			{
			String tmp = (String) m.get (key);
			if (tmp != null) val = tmp;
			}
		
		return val;
		}

	
	public int getIntValue (String sectionName, String key)
		{
		return getIntValue (sectionName, key, 0);
		}


	public int getIntValue (String sectionName, String key, int defVal)
		{
		String val = getValue (sectionName, key);
		int retVal = defVal;
		// The default applies only when the key is missing; a value like "abc" makes
		// Integer.parseInt throw NumberFormatException.
		if (val != null) retVal = Integer.parseInt (val);
		return retVal;
		}


	public boolean getBooleanValue (String sectionName, String key)
		{
		return getBooleanValue (sectionName, key, false);
		}


	public boolean getBooleanValue (String sectionName, String key, boolean defVal)
		{
		String val = getValue (sectionName, key);
		boolean retVal = defVal;
		if (val != null) retVal = com.brivoza.base.util.StringUtils.stringToBoolean (val);
		return retVal;
		}



public static void main (String[] args)
	{
	if (args.length != 1)
		{
		System.out.println ("Usage:  java " + IniFile.class.getName () + " <filename>");
		System.exit (1);
		}
	
	try
		{
		FileReader fr = new FileReader (args[0]);
		IniFile ini = new IniFile (fr);
		ini.write (System.out);
		}
	catch (Exception e)
		{
		e.printStackTrace ();
		}
	}



private void parse (Reader r) throws IOException
	{
	String sectName = ""; // default section...
	Map curSection = new HashMap ();
	
	BufferedReader br = new BufferedReader (r);
	String buf = br.readLine ();
	while (buf != null)
		{
		buf = buf.trim ();
		if (buf.startsWith ("["))
			{
			// Stores the section built so far before switching, so a repeated section name
			// replaces the earlier one rather than merging with it.
			sections.put (sectName, Collections.unmodifiableMap (curSection));
			int bracket = buf.indexOf ("]");
			// Without a closing bracket the name runs to the end of the line, so "[db" yields
			// "db".
			if (bracket < 0) bracket = buf.length ();
			sectName = buf.substring (1, bracket);
			curSection = new HashMap ();
			}
		else if (buf.startsWith (";") || buf.startsWith ("#") || buf.length () == 0)
			{
			// skip comments and blank lines
			}
		else
			{
			int eq = buf.indexOf ("=");
			// Lines with no '=' or starting with '=' are dropped. Only the whole line was trimmed,
			// so "host = x" stores key "host " and value " x"; a later duplicate key overwrites
			// the earlier one.
			if (eq > 0)
				{
				String key = buf.substring (0, eq);
				String val = "";
				if (eq < (buf.length () - 1)) val = buf.substring (eq + 1);
				curSection.put (key, val);
				}
			}
		buf = br.readLine ();
		}
	
	// add final section to our list
	sections.put (sectName, Collections.unmodifiableMap (curSection));
	}


}
