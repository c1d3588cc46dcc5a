package com.brivoza.base.gui.util;

import java.util.EventListener;

/**
 * Receives the events an embedded component sends to keep the user informed.
 * 
 * @see EmbeddedComponentEvent
 * @see EmbeddedComponentSupport
 */
public interface EmbeddedComponentListener extends EventListener
{
/**
 * The event message holds the exception text. It may be null, since events can be built without a
 * message.
 */
public void exceptionWasThrown(EmbeddedComponentEvent pEvent);

public void statusCleared(EmbeddedComponentEvent pEvent);

public void statusIssued(EmbeddedComponentEvent pEvent);

public void titleDetailChanged(EmbeddedComponentEvent pEvent);

public void workStarted(EmbeddedComponentEvent pEvent);

public void workStopped(EmbeddedComponentEvent pEvent);
}
