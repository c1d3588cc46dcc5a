package com.brivoza.base.gui.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <code>EmbeddedComponentSupport</code> is a support class that forwards embedded component
 * events to registered listeners.
 * 
 *
 * @see EmbeddedComponentListener
 * @see EmbeddedComponentEvent
 */
public class EmbeddedComponentSupport implements EmbeddedComponentListener
{
/**
 * Registered listeners that are interested in receiving notification of embedded explorer
 * component events.
 */
private List mListeners = new ArrayList();

/**
 * Source component of outgoing embedded explorer component events.
 */
private Object mSource;

/**
 * Constructs a new <code>EmbeddedComponentSupport</code>.
 * 
 * @param pParent parent component that "owns" this instance
 */
public EmbeddedComponentSupport(Object pParent)
{
	// Save the parent.
	mSource = pParent;
}

/**
 * Registers a new embedded explorer component listener.
 * 
 * @param pListener new listener to add to the list of listeners
 */
public void addEmbeddedComponentListener(EmbeddedComponentListener pListener)
{
	// No null check is made, and a null entry makes each later fire throw when it is reached.
	// Listeners must not be added or removed from inside a callback, because the fire loops
	// iterate this list directly and ArrayList's iterator would throw
	// ConcurrentModificationException.
	mListeners.add(pListener);
}

/*
 * @see EmbeddedComponentListener
 */
public void exceptionWasThrown(EmbeddedComponentEvent pEvent)
{
	// As a listener itself, this support can be registered on a nested component to relay its
	// events with mSource as the new source. Only the message is relayed, through the String
	// overload, so no second stack trace is printed.
	fireExceptionWasThrown(pEvent.getMessage());
}

/**
 * Notifies all registered listeners that an exception was thrown during the course of some
 * internal activity managed by the embedded explorer component.
 * 
 * @param pException exception thrown
 */
public void fireExceptionWasThrown(Exception pException)
{
	// Dump the stack trace.
	pException.printStackTrace(System.out);

	// Display the exception details.
	String message = pException.getMessage();

	// If no message, use the exception's class name.
	if (message == null)
	{
		// An exception without a message still yields visible status text, such as the fully
		// qualified class name. The stack trace above goes to System.out, not System.err.
		message = pException.getClass().getName();
	}

	// Fire an exception.
	fireExceptionWasThrown(message);
}

/**
 * Notifies all registered listeners that an exception condition has transpired during the course
 * of some internal activity managed by the embedded explorer component.
 * 
 * @param pText message describing the exception that was thrown
 */
public void fireExceptionWasThrown(String pText)
{
	// Construct the outgoing event.
	EmbeddedComponentEvent outgoingEvent = new EmbeddedComponentEvent(mSource, pText);

	// Forward the event to all registered listeners.
	for (Iterator i = mListeners.iterator(); i.hasNext();)
	{
		// Send the exception was thrown message to this listener.
		((EmbeddedComponentListener)i.next()).exceptionWasThrown(outgoingEvent);
	}
}

/**
 * Notifies all registered listeners that any previously active status message has reverted to
 * the "normal" state.
 */
public void fireStatusCleared()
{
	// Construct the outgoing event.
	EmbeddedComponentEvent outgoingEvent = new EmbeddedComponentEvent(mSource);

	// Forward the event to all registered listeners.
	for (Iterator i = mListeners.iterator(); i.hasNext();)
	{
		// Send the status cleared message to this listener.
		((EmbeddedComponentListener)i.next()).statusCleared(outgoingEvent);
	}
}

/**
 * Notifies all registered listeners of a change in the status of a particular component.
 * This may be something like "N record(s) found."
 * 
 * @param pText new status text
 */
public void fireStatusIssued(String pText)
{
	// Construct the outgoing event.
	EmbeddedComponentEvent outgoingEvent = new EmbeddedComponentEvent(mSource, pText);

	// Forward the event to all registered listeners.
	for (Iterator i = mListeners.iterator(); i.hasNext();)
	{
		// Send the status issued message to this listener.
		((EmbeddedComponentListener)i.next()).statusIssued(outgoingEvent);
	}
}

/**
 * Notifies all registered listeners that the embedded explorer component has detected a change
 * in its title detail.
 * 
 * @param pTitleDetail new title detail to assign to the embedding component
 */
public void fireTitleDetailChanged(String pTitleDetail)
{
	// Construct the outgoing event.
	EmbeddedComponentEvent outgoingEvent = new EmbeddedComponentEvent(mSource, pTitleDetail);

	// Forward the event to all registered listeners.
	for (Iterator i = mListeners.iterator(); i.hasNext();)
	{
		// Send the title detail changed message to this listener.
		((EmbeddedComponentListener)i.next()).titleDetailChanged(outgoingEvent);
	}
}

/**
 * Notifies all registered listeners that the embedded explorer component has started a
 * long-running process.
 */
public void fireWorkStarted()
{
	// Construct the outgoing event.
	EmbeddedComponentEvent outgoingEvent = new EmbeddedComponentEvent(mSource);

	// Forward the event to all registered listeners.
	for (Iterator i = mListeners.iterator(); i.hasNext();)
	{
		// Send the work started message to this listener.
		((EmbeddedComponentListener)i.next()).workStarted(outgoingEvent);
	}
}

/**
 * Notifies all registered listeners that the embedded explorer component has finished performing
 * a long-running job.
 */
public void fireWorkStopped()
{
	// Construct the outgoing event.
	EmbeddedComponentEvent outgoingEvent = new EmbeddedComponentEvent(mSource);

	// Forward the event to all registered listeners.
	for (Iterator i = mListeners.iterator(); i.hasNext();)
	{
		// Send the work stopped message to this listener.
		((EmbeddedComponentListener)i.next()).workStopped(outgoingEvent);
	}
}

/**
 * Unregisters an embedded explorer component listener.
 * 
 * @param pListener listener to remove from the list of listeners
 */
public void removeEmbeddedComponentListener(EmbeddedComponentListener pListener)
{
	// Only the first matching registration is removed.
	mListeners.remove(pListener);
}

/*
 * @see EmbeddedComponentListener
 */
public void statusCleared(EmbeddedComponentEvent pEvent)
{
	// The incoming event's source is discarded, and listeners see a new event whose source is
	// mSource.
	fireStatusCleared();
}

/*
 * @see EmbeddedComponentListener
 */
public void statusIssued(EmbeddedComponentEvent pEvent)
{
	fireStatusIssued(pEvent.getMessage());
}

public void titleDetailChanged(EmbeddedComponentEvent pEvent)
{
	// A null detail is passed on unchanged; ExplorerFrame shows only its base title in that case.
	fireTitleDetailChanged(pEvent.getMessage());
}

/*
 * @see EmbeddedComponentListener
 */
public void workStarted(EmbeddedComponentEvent pEvent)
{
	// Starts and stops are relayed one for one, so pairing from the inner component survives for
	// listeners that keep a cursor stack.
	fireWorkStarted();
}

/*
 * @see EmbeddedComponentListener
 */
public void workStopped(EmbeddedComponentEvent pEvent)
{
	fireWorkStopped();
}
}
