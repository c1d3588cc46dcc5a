package com.brivoza.base.gui.explorer;

import java.util.EventListener;

/**
 * Receives the requests of explorer components to add, focus or remove tabs.
 * 
 * @see ExplorerEvent
 * @see ExplorerAdapter
 */
public interface ExplorerListener extends EventListener
{
/**
 * Each method receives an event whose source is the component concerned.
 */
public void tabAdded(ExplorerEvent pEvent);

public void tabFocusChanged(ExplorerEvent pEvent);

public void tabRemoved(ExplorerEvent pEvent);
}
