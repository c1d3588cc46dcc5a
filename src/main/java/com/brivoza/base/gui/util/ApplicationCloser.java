package com.brivoza.base.gui.util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * <code>ApplicationCloser</code> is a <code>WindowListener</code> that keeps count of all open
 * windows that it has witnessed (i.e. opened but not yet closed).  When the number of open windows
 * drops to zero, the application is shutdown
 *
 * @see WindowListener
 */
public class ApplicationCloser extends WindowAdapter
{
/*
 * Current frame count.
 */
private int frameCount = 0;

/*
 * @see WindowAdapter
 */
public void windowOpened(WindowEvent pEvent)
{
	// The frame count increases each time a window opens.
	frameCount++;
}

/*
 * @see WindowAdapter
 */
public void windowClosed(WindowEvent pEvent)
{
	// The frame count drops whenever a window closes.
	frameCount--;

	// Exit the application when no windows remain open.
	if (frameCount == 0)
	{
		// Only windows this adapter is registered on are counted. windowClosed fires on dispose,
		// so the last disposed registered window ends the JVM.
		System.exit(0);
	}
}
}
