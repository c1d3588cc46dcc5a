package com.brivoza.base.gui.util;

import java.util.EventObject;

/**
 * An event from an embedded component, with an optional message (status text, exception text
 * or title detail).
 * 
 * @see EmbeddedComponentListener
 */
public class EmbeddedComponentEvent extends EventObject
{
private String mMessage;

public EmbeddedComponentEvent(Object pSource)
{
	// Events built this way carry no message, so getMessage returns null for them.
	this(pSource, null);
}

public EmbeddedComponentEvent(Object pSource, String pMessage)
{
	super(pSource);
	mMessage = pMessage;
}

/**
 * @return the message of this event, or null
 */
public String getMessage()
{
	return mMessage;
}
}
