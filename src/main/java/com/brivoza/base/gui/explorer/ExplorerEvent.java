package com.brivoza.base.gui.explorer;

import java.util.EventObject;

/**
 * An event about an explorer component, e.g. a tab to add.
 * 
 * @see ExplorerListener
 */
public class ExplorerEvent extends EventObject
{
/**
 * @param pExplorerComponent the explorer component the event is about
 */
public ExplorerEvent(ExplorerComponent pExplorerComponent)
{
	// EventObject rejects a null source with IllegalArgumentException, so every event has a
	// component.
	super(pExplorerComponent);
}

/**
 * The cast holds because the only constructor takes an ExplorerComponent as the source.
 */
public ExplorerComponent getExplorerComponent()
{
	return (ExplorerComponent) getSource();
}
}
