package com.brivoza.base.gui.explorer;

import com.brivoza.base.gui.util.ApplicationCloser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * <code>
 * ExplorerFrame</code> is a <code>javax.swing.JFrame</code>-based top-level viewer for
 * the <code>com.brivoza.base.gui.explorer</code> component architecture.
 * 
 *
 * @see ExplorerComponent
 * @see ExplorerEvent
 * @see ExplorerListener
 */
public class ExplorerFrame extends JFrame
{
/**
 * Used to clear the status message.
 */
private static final String EMPTY_STATUS = " "; // NON-NLS-1

/**
 * Used as the foreground color for error messages.
 */
private static final Color ERROR_STATUS_COLOR = Color.red;

/**
 * <code>
 * Cursor</code> used when working.
 */
private static final Cursor WAIT_CURSOR = new Cursor(Cursor.WAIT_CURSOR);

/**
 * Top-level closer used by this frame.
 */
private ApplicationCloser mApplicationCloser;

/**
 * Stack used to store the user's current <code>Cursor</code> so that it can be restored when
 * the long-running process completes.
 */
private Stack mCursors = new Stack();

/**
 * Handles gui updates for all <code>ExplorerComponent</code>s.
 */
private com.brivoza.base.gui.util.EmbeddedComponentListener mEmbeddedComponentListener = new MyEmbeddedComponentListener();

/**
 * Handles gui updates for all <code>ExplorerComponent</code>s.
 */
private ExplorerListener mExplorerListener = new MyExplorerListener();

/**
 * The default foreground color used for the status bar.
 */
private Color mNormalStatusColor;

/**
 * Displays status messages.
 */
private JLabel mStatusBar;

/**
 * Hosts tabbed panes for all <code>ExplorerComponent</code> instances associated with this 
 * explorer frame.
 */
private JTabbedPane mTabbedPane;

/**
 * Template for this explorer frame.
 */
private ExplorerFrameTemplate mTemplate;

/**
 * This menu contains explorer tools.
 */
private JMenu mToolsMenu;

/**
 * Constructs a new <code>ExplorerFrame</code>.
 * 
 * @param pTemplate template for this explorer frame
 */
public ExplorerFrame(ExplorerFrameTemplate pTemplate)
{
	// With no closer, no window listener is added, so closing this frame never ends the
	// application. Frames opened from File > New inherit the same null closer.
	this(pTemplate, null);
}

/**
 * Constructs a new <code>ExplorerFrame</code>.
 * 
 * @param pTemplate template for this explorer frame
 * @param pApplicationCloser top-level witness that exits when the last open frame is closed
 */
public ExplorerFrame(ExplorerFrameTemplate pTemplate, ApplicationCloser pApplicationCloser)
{
	// Call the super.
	super(pTemplate.getBaseTitle());

	// Save our template
	mTemplate = pTemplate;

	// Save the application closer.
	mApplicationCloser = pApplicationCloser;

	// We'll use 'DISPOSE_ON_CLOSE'
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);

	// Add the window closer that manages application shutdown.
	if (pApplicationCloser != null)
	{
		// The closer counts every frame it is registered on, including those created through
		// 'New', which pass on the same closer. DISPOSE_ON_CLOSE above is what makes windowClosed
		// fire, so the count can reach zero and exit.
		addWindowListener(pApplicationCloser);
	}

	// Construct and initialize the tabbed pane.
	{
		// Construct the tabbed pane.
		mTabbedPane = new JTabbedPane();

		// Add a change listener to the tabbed pane that notifies any newly displayed component 
		// that it has appeared.
		mTabbedPane.addChangeListener(new ChangeListener()
		{
			/*
			 * @see ChangeListener
			 */
			public void stateChanged(ChangeEvent pEvent)
			{
				// Get the selected component.
				ExplorerComponent selectedComponent = (ExplorerComponent) mTabbedPane.getSelectedComponent();

				// Notify the explorer component that is has been activated.
				if (selectedComponent != null)
				{
					// The cast assumes every tab is an ExplorerComponent, which holds because tabs
					// are only added through addExplorerTab. The selection also changes when tabs
					// are added or removed and in show(), so notifyRefresh can run several times
					// before the frame appears.
					selectedComponent.notifyRefresh();
				}
			}
		});

		// Add a key listener to the tabbed pane that 'defaults' the tab when enter is pressed.
		mTabbedPane.addKeyListener(new KeyAdapter()
		{
			/*
			 * @see KeyListener
			 */
			public void keyPressed(KeyEvent pEvent)
			{
				// Default the selected component when enter is pressed.
				if (pEvent.getKeyCode() == KeyEvent.VK_ENTER)
				{
					// Get the selected component.
					ExplorerComponent selectedComponent = (ExplorerComponent) mTabbedPane.getSelectedComponent();

					// Notify the explorer component that is has been activated.
					if (selectedComponent != null)
					{
						// Enter reaches this listener only while the tabbed pane itself has
						// keyboard focus. It does not fire while focus is on a control inside a
						// tab.
						selectedComponent.notifyDefault();
					}
				}
			}
		});
	}

	// Construct and initialize the status bar.
	mStatusBar = new JLabel(EMPTY_STATUS);

	// Get the status bar's normal foreground.
	mNormalStatusColor = mStatusBar.getForeground();

	// Add the tabbed pane and the status bar.
	getContentPane().setLayout(new BorderLayout());
	// The tabs take all extra space, while the status label keeps its preferred height at the
	// bottom.
	getContentPane().add(BorderLayout.CENTER, mTabbedPane);
	// The status label starts as a single space rather than empty text. An empty label would
	// shrink to zero height, so this keeps one line reserved even when there is no message.
	getContentPane().add(BorderLayout.SOUTH, mStatusBar);

	// Construct and initialize the 'New' menu item.
	JMenuItem newItem = new JMenuItem("New"); // NON-NLS-1
	{
		// When a new frame is requested, construct a new frame and make it visible.
		newItem.addActionListener(new ActionListener()
		{
			/*
			 * @see ActionListener
			 */
			public void actionPerformed(ActionEvent pEvent)
			{
				// Construct a new frame.
				ExplorerFrame explorerFrame = new ExplorerFrame(mTemplate.newInstance(), mApplicationCloser);

				// Show the new frame.
				explorerFrame.show();
			}
		});
	}

	// Construct and initialize the 'Close' menu item.
	JMenuItem closeItem = new JMenuItem("Close"); // NON-NLS-1
	{
		// When 'Close' is clicked, just dispose of the frame.
		closeItem.addActionListener(new ActionListener()
		{
			/*
			 * @see ActionListener
			 */
			public void actionPerformed(ActionEvent pEvent)
			{
				// Just dispose of the frame.
				dispose();
			}
		});
	}

	// Construct and initialize the 'Exit' menu item.
	JMenuItem exitItem = new JMenuItem("Exit"); // NON-NLS-1
	{
		// When Exit is clicked, just exit the program.
		exitItem.addActionListener(new ActionListener()
		{
			/*
			 * @see ActionListener
			 */
			public void actionPerformed(ActionEvent pEvent)
			{
				// Exit the program.
				System.exit(0);
			}
		});
	}

	// Construct the file menu and add the menu items: New, -, Close, Exit
	JMenu fileMenu = new JMenu("File"); // NON-NLS-1
	{
		// The menu order is New, separator, Close, Exit. Close disposes only this frame, which the
		// closer then counts. Exit ends the JVM even when other frames are still open.
		fileMenu.add(newItem);
		fileMenu.addSeparator();
		fileMenu.add(closeItem);
		fileMenu.add(exitItem);
	}

	// Construct the tools menu, but leave it empty since tools can be added dynamically.
	mToolsMenu = new JMenu("Tools"); // NON-NLS-1
	{
		// Refresh the enabled state of the tools whenever the menu is selected.
		mToolsMenu.addMenuListener(new MenuListener()
		{
			/*
			 * @see MenuListener
			 */
			public void menuCanceled(MenuEvent pEvent)
			{
			}

			/*
			 * @see MenuListener
			 */
			public void menuDeselected(MenuEvent pEvent)
			{
			}

			/*
			 * @see MenuListener
			 */
			public void menuSelected(MenuEvent pEvent)
			{
				// Get all components for the tools menu.
				Component[] menuComponents = mToolsMenu.getMenuComponents();

				// Force the components to refresh their enabled state.
				for (int index = 0; index < menuComponents.length; index++)
				{
					// Only refresh tool menu items.
					if (menuComponents[index] instanceof ToolMenuItem)
					{
						((ToolMenuItem)menuComponents[index]).refreshEnabledState();
					}
				}
			}
		});
	}

	// Construct the menu bar and all its menus.
	JMenuBar menuBar = new JMenuBar();
	{
		// File comes before Tools. Tools stays empty unless the template supplies tools.
		menuBar.add(fileMenu);
		menuBar.add(mToolsMenu);
	}

	// Add the menu bar to the frame.
	setJMenuBar(menuBar);

	// Don't configure when supplied with a null template.
	if (pTemplate != null)
	{
		// Handle the tabs.
		{
			// Add each explorer tab.
			ExplorerComponent[] explorerTabs = pTemplate.getExplorerTabs();

			// Add each explorer tab.
			if (explorerTabs != null)
			{
				// Add each explorer tab.
				for (int index = 0; index < explorerTabs.length; index++)
				{
					// Add the explorer tab.
					addExplorerTab(explorerTabs[index]);
				}
			}
		}

		// Handle the tools.
		{
			// Add each explorer tool.
			ExplorerComponent[] explorerTools = pTemplate.getExplorerTools();

			// Add each explorer tool.
			if (explorerTools != null)
			{
				// Add each explorer tool.
				for (int index = 0; index < explorerTools.length; index++)
				{
					// Add the explorer tool.
					addExplorerTool(explorerTools[index]);
				}
			}
		}
	}

	// Pack the window.
	pack();

	// Get the screen size.
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

	// Initialize the initial size to 1/2 the screen size.
	setSize(screenSize.width / 2, screenSize.height / 2);
}

/**
 * Adds an <code>ExplorerComponent</code> as a tab for this explorer frame.
 * 
 * @param pExplorerComponent explorer component to add
 */
private void addExplorerTab(ExplorerComponent pExplorerComponent)
{
	// Register the embedded component listener.
	pExplorerComponent.addEmbeddedComponentListener(mEmbeddedComponentListener);

	// Register the explorer listener.
	pExplorerComponent.addExplorerListener(mExplorerListener);

	// Add the component to the tabbed pane.
	mTabbedPane.addTab(pExplorerComponent.getTitle(), pExplorerComponent);

	// Make the newly added component selected.
	mTabbedPane.setSelectedComponent(pExplorerComponent);
}

/**
 * Adds an <code>ExplorerComponent</code> as an item for the tools menu.
 * 
 * @param pExplorerComponent explorer component to add
 * @throws NullPointerException when supplied with a null explorer component
 */
private void addExplorerTool(ExplorerComponent pExplorerComponent)
{
	// Register the embedded component listener.
	pExplorerComponent.addEmbeddedComponentListener(mEmbeddedComponentListener);

	// Register the explorer listener.
	pExplorerComponent.addExplorerListener(mExplorerListener);

	// Construct and initialize the tool item.
	JMenuItem toolItem = new ToolMenuItem(pExplorerComponent);
	{
		// Open the explorer component in a dialog box when the menu item is selected.
		toolItem.addActionListener(new ToolDialogOpener(pExplorerComponent));
	}

	// Add the tool item.
	mToolsMenu.add(toolItem);
}

/**
 * Makes the supplied <code>ExplorerComponent</code> the selected tab component.
 * 
 * @param pExplorerComponent explorer component to select
 */
private void changeTabFocus(ExplorerComponent pExplorerComponent)
{
	// Make the newly selected component the selected component.
	mTabbedPane.setSelectedComponent(pExplorerComponent);
}

/**
 * Computes the new title for this explorer frame using the supplied base and detail.
 * 
 * @param pBaseTitle base title text
 * @param pTitleDetail title detail text
 */
private static String newTitle(String pBaseTitle, String pTitleDetail)
{
	// Construct the new title using the supplied details.
	StringBuffer newTitle = new StringBuffer();

	// Use the detail when available.
	if (pTitleDetail != null)
	{
		// Prefix the details.
		newTitle.append(pTitleDetail);

		// Add a hyphen between the detail and the base title.
		newTitle.append(" - "); // NON-NLS-1
	}

	// Add the base title.
	newTitle.append(pBaseTitle);

	// Return the title.
	return newTitle.toString();
}

/**
 * Removes the supplied <code>ExplorerComponent</code> from the list of visible tabs.
 * 
 * @param pExplorerComponent explorer component to remove
 * @throws NullPointerException when supplied with a null explorer component
 */
private void removeExplorerTab(ExplorerComponent pExplorerComponent)
{
	// Remove the tab.
	mTabbedPane.remove(pExplorerComponent);

	// Un-register the embedded component listener.
	pExplorerComponent.removeEmbeddedComponentListener(mEmbeddedComponentListener);

	// Un-register the explorer listener.
	pExplorerComponent.removeExplorerListener(mExplorerListener);
}

/**
 * Detail text for the title relative to the template's base title.
 * 
 * @param pTitleDetail title detail text
 */
private void setTitleDetail(String pTitleDetail)
{
	// Set the detail through the super class setTitle() method.
	setTitle(newTitle(mTemplate.getBaseTitle(), pTitleDetail));
}

/**
 * Ensures that the first tab is forward before proceeding with a normal show implementation.
 */
public void show()
{
	// Show the first tab by default.
	if (mTabbedPane.getTabCount() > 0)
	{
		// This overrides the last tab selected by addExplorerTab. The change listener calls
		// notifyRefresh on the first tab only if the selection actually moves.
		mTabbedPane.setSelectedIndex(0);
	}

	// Call the super implementation.
	super.show();
}

/**
 * <code>ToolDialogOpener</code> is an <code>ActionListener</code> that is used to manufacture
 * dialogs for explorer tools.
 * 
 *
 */
private class ToolDialogOpener implements ActionListener
{
/**
 * Tool used to construct each dialog.
 */
private ExplorerComponent mExplorerTool;

/**
 * Constructs a new <code>ToolDialogOpener</code>.
 * 
 * @param pExplorerTool component used to construct the dialogs
 */
ToolDialogOpener(ExplorerComponent pExplorerTool)
{
	// Save the explorer tool.
	mExplorerTool = pExplorerTool;
}

/**
 * When invoked, constructs a <code>JDialog</code> and pops it up.
 * 
 * @param pEvent event that indicates a tool has been invoked
 */
public void actionPerformed(ActionEvent pEvent)
{
	// Construct a dialog box with parent as this frame.
	final JDialog toolDialog = new JDialog(ExplorerFrame.this, 
		newTitle(mTemplate.getBaseTitle(), mExplorerTool.getTitle()));

	// Construct and initialize the OK button.
	JButton okButton = new JButton("OK"); // NON-NLS-1
	{
		// When clicked, closes the dialog box and defaults the associated explorer tool.
		okButton.addActionListener(new ActionListener()
		{
			/*
			 * @see ActionListener
			 */
			public void actionPerformed(ActionEvent pActionEvent)
			{
				// Always dispose of the tool dialog.
				toolDialog.dispose();

				// Default the associated explorer tool.
				mExplorerTool.notifyDefault();
			}
		});
	}

	// Construct and initialize the Cancel button.
	JButton cancelButton = new JButton("Cancel"); // NON-NLS-1
	{
		// When clicked, closes the dialog box only.
		cancelButton.addActionListener(new ActionListener()
		{
			/*
			 * @see ActionListener
			 */
			public void actionPerformed(ActionEvent pActionEvent)
			{
				// Just dispose of the tool dialog.
				toolDialog.dispose();
			}
		});
	}

	// Construct and initialize the button panel.
	JPanel buttonPanel = new JPanel();
	{
		// Put the OK and Cancel button into the panel.
		buttonPanel.add(okButton);
		// OK and Enter both dispose the dialog first and then call notifyDefault. Cancel only
		// disposes, so the tool is never defaulted.
		buttonPanel.add(cancelButton);
	}

	// Add a key listener to the dialog that 'defaults' the tool.
	toolDialog.addKeyListener(new KeyAdapter()
	{
		/*
		 * @see KeyListener
		 */
		public void keyPressed(KeyEvent pEvent)
		{
			// Default the selected component when enter is pressed by closing the dialog box
			// and defaulting the associated explorer tool.
			if (pEvent.getKeyCode() == KeyEvent.VK_ENTER)
			{
				// Always dispose of the tool dialog.
				toolDialog.dispose();

				// Default the associated explorer tool.
				mExplorerTool.notifyDefault();
			}
		}
	});

	// Make the container use a border layout.
	toolDialog.getContentPane().setLayout(new BorderLayout());

	// Add the tool and the button panel.
	toolDialog.getContentPane().add(BorderLayout.CENTER, mExplorerTool);
	// The same tool instance is placed in every new dialog. Swing removes a component from its
	// previous parent when it is added elsewhere, so only the most recently opened dialog shows
	// the tool.
	toolDialog.getContentPane().add(BorderLayout.SOUTH, buttonPanel);

	// Notify the explorer component that is has been activated.
	mExplorerTool.notifyRefresh();

	// Pack the dialog box.
	toolDialog.pack();

	// Make the dlg box visible.
	toolDialog.show();
}
}

/**
 * <code>MyExplorerListener</code> handles explorer events received from managed explorer
 * components.
 */
private class MyExplorerListener implements com.brivoza.base.gui.explorer.ExplorerListener
{
/*
 * @see com.brivoza.base.gui.explorer.ExplorerListener
 */
public void tabAdded(com.brivoza.base.gui.explorer.ExplorerEvent pEvent)
{
	// A component can announce a new tab at runtime. It gets the same listeners as template tabs
	// and becomes selected, so it can in turn add further tabs.
	addExplorerTab(pEvent.getExplorerComponent());
}

/*
 * @see com.brivoza.base.gui.explorer.ExplorerListener
 */
public void tabFocusChanged(com.brivoza.base.gui.explorer.ExplorerEvent pEvent)
{
	// setSelectedComponent throws IllegalArgumentException if the component is not already a tab
	// in this pane.
	changeTabFocus(pEvent.getExplorerComponent());
}

/*
 * @see com.brivoza.base.gui.explorer.ExplorerListener
 */
public void tabRemoved(com.brivoza.base.gui.explorer.ExplorerEvent pEvent)
{
	// Both listeners are dropped along with the tab, so the removed component no longer drives
	// this frame's status bar, title or cursor.
	removeExplorerTab(pEvent.getExplorerComponent());
}
}

/**
 * <code>MyEmbeddedComponentListener</code> handles the various events an embedded explorer
 * component sends when wishing to keep the user informed.
 */
private class MyEmbeddedComponentListener implements com.brivoza.base.gui.util.EmbeddedComponentListener
{
/*
 * @see com.brivoza.base.gui.util.EmbeddedComponentListener
 */
public void exceptionWasThrown(com.brivoza.base.gui.util.EmbeddedComponentEvent pEvent)
{
	// Display the exception.
	mStatusBar.setText(pEvent.getMessage());

	// Make an exception stand out with a red status bar.
	mStatusBar.setForeground(ERROR_STATUS_COLOR);
}

/*
 * @see com.brivoza.base.gui.util.EmbeddedComponentListener
 */
public void statusCleared(com.brivoza.base.gui.util.EmbeddedComponentEvent pEvent)
{
	// Clear the status.
	mStatusBar.setText(EMPTY_STATUS);

	// Always use the normal foreground.
	mStatusBar.setForeground(mNormalStatusColor);
}

/*
 * @see com.brivoza.base.gui.util.EmbeddedComponentListener
 */
public void statusIssued(com.brivoza.base.gui.util.EmbeddedComponentEvent pEvent)
{
	// Display the status.
	mStatusBar.setText(pEvent.getMessage());

	// Always use the normal foreground.
	mStatusBar.setForeground(mNormalStatusColor);
}

/**
 * A null message removes the detail and leaves only the base title. Otherwise the title reads
 * detail, hyphen, base, e.g. detail "Orders" and base "Explorer" give "Orders - Explorer".
 */
public void titleDetailChanged(com.brivoza.base.gui.util.EmbeddedComponentEvent pEvent)
{
	// Change the detail.
	setTitleDetail(pEvent.getMessage());
}

/*
 * @see com.brivoza.base.gui.util.EmbeddedComponentListener
 */
public void workStarted(com.brivoza.base.gui.util.EmbeddedComponentEvent pEvent)
{
	// Store the current cursor and then change it to the wait cursor.
	mCursors.push(getCursor());
	// Every workStarted must be paired with one workStopped. For nested work, the cursor from
	// before the outermost start comes back last. A stop with no matching start makes pop throw
	// EmptyStackException.
	setCursor(WAIT_CURSOR);
}

/*
 * @see com.brivoza.base.gui.util.EmbeddedComponentListener
 */
public void workStopped(com.brivoza.base.gui.util.EmbeddedComponentEvent pEvent)
{
	// Restore the current cursor to the previous cursor.
	setCursor((Cursor)mCursors.pop());
}
}

/**
 * <code>
 * ToolMenuItem</code> is a menu item that represents an explorer tool.
 * 
 *
 */
private class ToolMenuItem extends JMenuItem
{
/**
 * Explorer tool represented by this menu item.
 */
private ExplorerComponent mExplorerTool;

/**
 * Constructs a new <code>ToolMenuItem</code>
 * 
 * @param pExplorerTool tool this tool menu item represents
 * @throws NullPointerException when supplied with a null explorer tool
 */
ToolMenuItem(ExplorerComponent pExplorerTool)
{
	// Call the super implementation.
	super(pExplorerTool.getTitle() + "..."); // NON-NLS-1

	// Save the explorer tool.
	mExplorerTool = pExplorerTool;
}

/**
 * Refreshes the enabled state of this component to match that of its embedded explorer tool.
 */
void refreshEnabledState()
{
	// Enable this item when its tool is enabled.
	setEnabled(mExplorerTool.isEnabled());
}
}
}
