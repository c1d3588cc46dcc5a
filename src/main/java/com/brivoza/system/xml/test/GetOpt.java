package com.brivoza.system.xml.test;

/**
 * Command line option parser in the style of the C library getopt, used by
 * XMLStressTest. The option string lists the option letters; a letter followed
 * by ':' takes an argument, given either in the same word ("-hhost") or in the
 * next one ("-h host"). Options may be grouped ("-lv"). Parsing stops at the
 * first word that is not an option, or after "--".
 */
public class GetOpt
{
	/** Whether errors are reported on System.err. */
	public boolean optErr = false;

	private String[] args;
	private String optString;
	private int optIndex = 0;
	private String optArg = null;
	// position inside the current word when options are grouped; 0 means a new word
	private int charIndex = 0;

	public GetOpt(String[] args, String optString)
	{
		this.args = args;
		this.optString = optString;
	}

	/**
	 * Returns the next option letter, '?' for an unknown option or a missing
	 * argument, and -1 when there are no more options.
	 */
	public int getopt()
	{
		optArg = null;
		if (charIndex == 0)
		{
			if (optIndex >= args.length)
				return -1;
			String word = args[optIndex];
			// A lone "-" or a word without a leading '-' ends parsing and is not consumed, so
			// optIndexGet points at it.
			if (word.length() < 2 || word.charAt(0) != '-')
				return -1;
			if (word.equals("--"))
			{
				// Unlike other words that end parsing, "--" is consumed.
				optIndex++;
				return -1;
			}
			charIndex = 1;
		}

		String word = args[optIndex];
		char c = word.charAt(charIndex++);
		// ':' is refused as an option letter even though optString contains colons.
		int pos = (c == ':') ? -1 : optString.indexOf(c);
		boolean endOfWord = (charIndex >= word.length());

		if (pos < 0)
		{
			if (optErr)
				System.err.println("illegal option -- " + c);
			if (endOfWord)
				nextWord();
			return '?';
		}

		if (pos + 1 < optString.length() && optString.charAt(pos + 1) == ':')
		{
			if (!endOfWord)
			{
				optArg = word.substring(charIndex);
				nextWord();
			}
			else
			{
				// With "-h host" the next word is taken whole, even when it starts with '-'.
				nextWord();
				if (optIndex >= args.length)
				{
					if (optErr)
						System.err.println("option requires an argument -- " + c);
					// optIndex is already past the end here, so the next call returns -1.
					return '?';
				}
				optArg = args[optIndex++];
			}
		}
		else if (endOfWord)
		{
			nextWord();
		}
		return c;
	}

	private void nextWord()
	{
		optIndex++;
		charIndex = 0;
	}

	/** The argument of the option last returned by getopt, or null. */
	public String optArgGet()
	{
		return optArg;
	}

	/** Index in the argument array of the first word not yet parsed. */
	public int optIndexGet()
	{
		return optIndex;
	}

	/**
	 * Parses an option argument as a number; an argument that is not a number
	 * leaves the given value as it is.
	 */
	public int processArg(String arg, int n)
	{
		try
		{
			// A null argument also ends in the catch, since trim throws inside the try.
			return Integer.parseInt(arg.trim());
		}
		catch (Exception e)
		{
			if (optErr)
				System.err.println("Invalid argument '" + arg + "', " + n + " is used");
			return n;
		}
	}
}
