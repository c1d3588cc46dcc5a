package com.brivoza.base.gui.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

/**
 * <code>DialogHyperlink</code> is a <code>JComponent</code> that can be used in place of a 
 * <code>JLabel</code> hyperlink that triggers a listener.
 * 
 */
public class DialogHyperlink extends JComponent 
{
/**
 * The click count that indicates an action event should be fired.
 */
private int mClickCount;

/**
 * This component is used to implement almost all functionality for this component.
 */
private JLabel mDelegate;

/**
 * These listeners are interested in receiving notification of hyperlink activation.
 */
private List mListeners = new ArrayList();

/**
 * Constructs a new <code>DialogHyperlink</code>.
 */
public DialogHyperlink()
{
	// By default a single click fires the action.
	this(1);
}

/**
 * Constructs a new <code>DialogHyperlink</code>.
 * 
 * @param pClickCount any pending action events will be triggered only when the user clicks the
 * mouse the number of times dictated by this value
 */
public DialogHyperlink(int pClickCount)
{
	// Clicks must match exactly, not at least. With 2, a double-click fires on its second click, a
	// triple-click fires once, and a single click never fires. A value of zero or less never
	// fires.
	mClickCount = pClickCount;

	// Construct and initialize the delegate implementation.
	mDelegate = new JLabel();
	{
		// Set the default border.
		mDelegate.setBorder(new LineBorder(Color.gray, 1));

		// Add a mouse listener to the delegate.
		mDelegate.addMouseListener(new MouseAdapter()
		{
			/*
			 * @see MouseListener
			 */
			public void mouseClicked(MouseEvent pEvent)
			{
				// When a valid count of clicks occurred, fire an action.
				if (pEvent.getClickCount() == mClickCount)
				{
					// Fire an action event.
					fireActionPerformed();
				}
			}
		});
	}

	// Add the delegate to this component.
	setLayout(new BorderLayout());
	// The label fills this component and owns the mouse listener, so a click anywhere inside the
	// border counts.
	add(BorderLayout.CENTER, mDelegate);
}

/**
 * Constructs a new <code>DialogHyperlink</code>.
 * 
 * @param pText bookmark text
 */
public DialogHyperlink(String pText)
{
	this();

	// Set the text.
	setText(pText);
}

/**
 * Constructs a new <code>DialogHyperlink</code>.
 * 
 * @param pText bookmark text
 * @param pClickCount any pending action events will be triggered only when the user clicks the
 * mouse the number of times dictated by this value
 */
public DialogHyperlink(String pText, int pClickCount)
{
	this(pClickCount);

	// Set the text.
	setText(pText);
}

/**
 * Registers an <code>ActionListener</code> that wishes to be notified of hyperlink activation.
 * 
 * @param pActionListener action listener to register
 * @throws NullPointerException when supplied with a null action listener
 */
public void addActionListener(ActionListener pActionListener)
{
	if (pActionListener == null)
	{
		// Rejecting null here keeps fireActionPerformed from failing partway through notifying the
		// listeners.
		throw new NullPointerException("listener"); // NON-NLS-1
	}

	// Duplicates are kept: a listener added twice is called twice per activation. Listeners are
	// called in registration order.
	mListeners.add(pActionListener);
}

/**
 * Fires a new action event that represents hyperlink activation.
 */
private void fireActionPerformed()
{
	// Construct a new action event to send to all registered listeners.
	ActionEvent actionEvent = new ActionEvent(this, -1, getText());

	// Send the action event to all registered listeners.
	for (Iterator i = mListeners.iterator(); i.hasNext();)
	{
		// Forward the action event.
		((ActionListener)i.next()).actionPerformed(actionEvent);
	}
}

/**
 * Returns the text currently presented as this component's hyperlink.
 * 
 * @return this hyperlink component's text
 */
public String getText()
{
	// This text is also the action command of each fired event, whose id is -1.
	return mDelegate.getText();
}

/**
 * Removes a previously registered <code>ActionListener</code>.
 * 
 * @param pActionListener action listener to remove
 * @throws NullPointerException when supplied with a null action listener
 */
public void removeActionListener(ActionListener pActionListener)
{
	if (pActionListener == null)
	{
		throw new NullPointerException("listener"); // NON-NLS-1
	}

	// Only the first matching registration is removed, so a listener added twice stays registered
	// once.
	mListeners.remove(pActionListener);
}

/**
 * Sets the text to show as this component's hyperlink text.
 * 
 * @param pText bookmark text
 */
public void setText(String pText)
{
	mDelegate.setText(pText);
}
}
