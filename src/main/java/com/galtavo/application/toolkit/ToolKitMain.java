package com.galtavo.application.toolkit;

import com.galtavo.application.toolkit.database.license.ToolKitLicenseDatabase;

public abstract class ToolKitMain {
	/**
	 * Requests JavaFX software rendering (the {@code prism.order=sw} property).
	 *
	 * <p>The property is applied <em>only</em> when the user has not set
	 * {@code prism.order} already, so an explicit {@code -Dprism.order=...}
	 * always wins.
	 */
	public static void useSoftwareRendering() {
		if (System.getProperty("prism.order") == null) {
			System.setProperty("prism.order", "sw");
		}
	}

	/**
	 * Processes the command line arguments.
	 *
	 * <p>Software rendering is requested via the {@code prism.order} system
	 * property (see {@link #useSoftwareRendering()}).
	 *
	 * @param args    Program arguments
	 * @return        {@code true} if the GUI should be started, {@code false}
	 *                if it should exit
	 */
	public static boolean processArguments(String[] args) {
		// Runs before the argument check, so every launch path, including the -u update, gets the
		// rendering property set.
		useSoftwareRendering();
		boolean run = false;
		
		// No arguments means the GUI starts; every other shape prints usage or updates the URL and
		// returns false, so the program exits.
		if (args == null || args.length <= 0) // running native application
			run = true;
		
		else if (args.length == 2) {
			// Only the exact form "-u <url>" is accepted; any other two arguments fall through to
			// the usage text.
			if (args[0].equals("-u"))
				processUrlUpdate(args[1]);
			else
				showUsage();
			
		} else
			showUsage();
		
		
		return run;
	}
	
	/**
	 * Displays the command line argument usage
	 */
	private static void showUsage() {
		System.out.println("CAT Tool Kit Usage");		
		System.out.println("    1. Run without parameters, GUI user interface");
		System.out.println("    2. Run with -u <url> to update the license web service");
		System.out.println("       e.g. <executable> -u http://localhost/restApi");
	}
	
	/**
	 * Failures are printed rather than rethrown, so a bad URL or unreadable database still ends
	 * with a normal exit.
	 */
	private static void processUrlUpdate(String url) {
		try {
			ToolKitLicenseDatabase.updateLicenseUrl(url);

		} catch (Exception ex) {
			System.out.println("Unable to update License URL");
			ex.printStackTrace();
		}
	}
}
