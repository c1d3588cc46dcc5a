/*
 * Thread that polls one file's modification time and calls configure on the shared manager when it
 * changes. setValues must run before the first change, and the static name it sets, not the
 * watched file, is what gets reloaded. The loop never exits.
 */
package com.brivoza.base.logging.log4j;

import java.io.File;

/**
 * class used to monitor changes in the property file
 *
 */
public class PropertyFileWatch extends Thread {

	private static JdeLogManagerImpl logMgr;
	private static String fname = null;
	private long delay = 60 * 1000;
	private long lastModifiedTime = 0;
	File file;
	boolean interupted = false;

	public static void setValues(JdeLogManagerImpl logmgr, String fileName)
	{
		logMgr = logmgr;
		fname = fileName;
	}

	protected PropertyFileWatch(String filename) {
	super("FileWatch-" + filename);
	file = new File(filename);
	}
	
	protected void doOnChange() {
		logMgr.configure(fname);
	}
	
	/**
	 * Sets the polling interval in seconds, at least 60.
	 *
	 * @param   seconds
	 *
	 */
	public void setDelay(long seconds) {
		if(seconds < 60)
			seconds = 60;
		delay = seconds * 1000;
	}
	
	public void run() {
		while(true) {
			try {
				Thread.sleep(delay);
			}
			catch(InterruptedException ie) {}
			// lastModifiedTime starts at 0, so an existing file triggers configure on the first
			// poll; a missing file reports 0 and does not.
			if(lastModifiedTime != file.lastModified()) {
				lastModifiedTime = file.lastModified();
				doOnChange();
			}
		}
	}
}
