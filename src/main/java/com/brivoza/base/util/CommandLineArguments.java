/*
 * Parses a command-line array into a multimap keyed by lowercased dash-prefixed tokens, attaching
 * each following non-dash argument to the most recent token; callers then read values with
 * getArray or getString and check needsUsage for a help request.
 */
package com.brivoza.base.util;

import java.util.Iterator;
import java.util.List;

public class CommandLineArguments {
	private MultiMap argsMap;
	private boolean needsUsage;

	public CommandLineArguments(String[] args) {
		argsMap = new HashMultiMap();
		needsUsage = false;

		// Arguments before the first dash token are stored under the empty-string key; empty
		// arguments are skipped.
		String curToken = "";
		for (int i = 0; i < args.length; i++) {
			if (args[i].length() > 0) {
				if (args[i].startsWith("-")) {
					curToken = args[i].toLowerCase();

					// The help check compares the original, un-lowercased argument, so -H or -HELP
					// does not set needsUsage.
					if (args[i].equals("-?") || args[i].equals("-h")
							|| args[i].equals("-help")) {
						needsUsage = true;
					}

					argsMap.put(curToken);
				} else {
					argsMap.put(curToken, args[i]);
				}
			}
		}
	}

	public String[] getArray(String token) {
		List values = argsMap.get(token.toLowerCase());
		if (values != null) {
			return (String[]) values.toArray(new String[values.size()]);
		}

		return null;
	}

	public String getString(String token) {
		List values = argsMap.get(token.toLowerCase());
		if (values != null) {
			StringBuffer result = new StringBuffer();
			boolean firstInList = true;

			Iterator iter = values.iterator();
			while (iter.hasNext()) {
				if (firstInList == false) {
					result.append(' ');
				} else {
					firstInList = false;
				}

				result.append(iter.next());
			}

			return result.toString();
		}

		return null;
	}

	public boolean needsUsage() {
		return needsUsage;
	}
}
