package com.brivoza.base.gui.explorer;

/**
 * This class provides no-op implementations for all <code>ExplorerListener</code> methods.
 * It exists as a convenience for classes that only care about a subset of these events.
 * 
 *
 * @see ExplorerEvent
 * @see ExplorerListener
 */
public class ExplorerAdapter implements ExplorerListener
{
/**
 * Every handler is empty, so a subclass overrides only the events it cares about.
 */
public void tabAdded(ExplorerEvent pEvent)
{
}

public void tabFocusChanged(ExplorerEvent pEvent)
{
}

public void tabRemoved(ExplorerEvent pEvent)
{
}
}
