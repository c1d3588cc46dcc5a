package com.brivoza.base.gui.explorer;

import com.brivoza.base.gui.util.EmbeddedComponentListener;

import javax.swing.JPanel;

/**
 * A component shown by an ExplorerFrame as a tab or as a tool dialog.
 * 
 * @see ExplorerFrame
 */
public abstract class ExplorerComponent extends JPanel
{
/**
 * @return the title of the tab, menu item or dialog
 */
public abstract String getTitle();

/**
 * Performs the default action, e.g. when the user presses Enter or OK.
 */
public abstract void notifyDefault();

/**
 * Refreshes the component when it is shown.
 */
public abstract void notifyRefresh();

/**
 * Listeners registered here receive the status, work, exception and title detail events this
 * component sends.
 */
public abstract void addEmbeddedComponentListener(EmbeddedComponentListener pListener);

public abstract void removeEmbeddedComponentListener(EmbeddedComponentListener pListener);

/**
 * Listeners registered here receive this component's requests to add, focus or remove tabs.
 */
public abstract void addExplorerListener(ExplorerListener pListener);

public abstract void removeExplorerListener(ExplorerListener pListener);
}
