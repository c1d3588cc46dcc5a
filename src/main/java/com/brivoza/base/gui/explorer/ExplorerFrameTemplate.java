package com.brivoza.base.gui.explorer;

/**
 * Describes what an ExplorerFrame shows: its title, tabs and tools.
 * 
 * @see ExplorerFrame
 */
public interface ExplorerFrameTemplate
{
public String getBaseTitle();

/**
 * These components are shown as tabs, and those of getExplorerTools as tool dialogs.
 */
public ExplorerComponent[] getExplorerTabs();

public ExplorerComponent[] getExplorerTools();

/**
 * @return a new template for another frame, with new components
 */
public ExplorerFrameTemplate newInstance();
}
