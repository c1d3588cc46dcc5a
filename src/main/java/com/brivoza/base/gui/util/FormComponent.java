package com.brivoza.base.gui.util;

import com.brivoza.base.util.CachedArrayList;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <code>
 * FormComponent</code> is a two-column form implementation with labels on the left and data
 * on the right.
 * 
 *
 */
public class FormComponent extends JComponent
{
/**
 * The left side of the form.
 */
private Box leftBox = Box.createVerticalBox();

/**
 * The right side of the form.
 */
private Box rightBox = Box.createVerticalBox();

/**
 * Constructs a new <code>FormComponent</code>
 */
public FormComponent()
{
	// Construct the outer box.
	Box outerBox = Box.createHorizontalBox();
	{
		outerBox.add(leftBox);
		// A fixed 10-pixel gap separates the label column from the data column.
		outerBox.add(Box.createRigidArea(new Dimension(10, 0)));
		outerBox.add(rightBox);
		outerBox.add(Box.createHorizontalGlue());
	}

	// Left justify the outer box.
	setLayout(new FlowLayout(FlowLayout.LEFT));

	// FlowLayout gives the box its preferred size at the top left, so the form does not stretch
	// with the window.
	add(outerBox);
}

/**
 * Adds a new line to the form.
 * 
 * @param pString1 label
 * @param pString2 data
 */
public void addLine(String pString1, String pString2)
{
	// Delegate to the core implementation.
	addLine(newComponent(pString1), newComponent(pString2));
}

/**
 * Adds a new line to the form.
 * 
 * @param pString label
 * @param pComponent data
 */
public void addLine(String pString, JComponent pComponent)
{
	// Delegate to the core implementation.
	addLine(newComponent(pString), pComponent);
}

/**
 * Adds a new line to the form.
 * 
 * @param pComponent label
 * @param pString data
 */
public void addLine(JComponent pComponent, String pString)
{
	// Delegate to the core implementation.
	addLine(pComponent, newComponent(pString));
}

/**
 * Adds a new line to the form.
 * 
 * @param pComponent1 label
 * @param pComponent2 data
 */
public void addLine(JComponent pComponent1, JComponent pComponent2)
{
	// Determine the heights of each column.
	int leftHeight = 0;
	// A null side counts as height zero. Whichever column is shorter gets padded so every label
	// stays level with its data. For example, a 16-pixel label beside a 22-pixel field gets a
	// 6-pixel strut below the label.
	int rightHeight = 0;

	// Add the left component and get its height.
	if (pComponent1 != null)
	{
		leftBox.add(pComponent1);

		// Heights are read only when the row is added. If a component's preferred size changes
		// later, the rows that follow will be out of line.
		leftHeight = pComponent1.getPreferredSize().height;
	}

	// Add the right component and get its height.
	if (pComponent2 != null)
	{
		// Left-justify the right side.
		pComponent2.setAlignmentX(JComponent.LEFT_ALIGNMENT);

		rightBox.add(pComponent2);

		rightHeight = pComponent2.getPreferredSize().height;
	}

	// Even things out.
	if (leftHeight > rightHeight)
	{
		rightBox.add(Box.createVerticalStrut(leftHeight - rightHeight));
	}
	else
	{
		// Equal heights still add a zero-height strut to the left column, which takes no space.
		leftBox.add(Box.createVerticalStrut(rightHeight - leftHeight));
	}
}

/**
 * Adds a collection of new lines to the form.
 * 
 * @param pString label associated with the collection of form lines
 * @param pEntries array of entries that control the number of lines to add
 */
public void addLines(String pString, String[] pEntries)
{
	// Handle the simple case of no entries being supplied.
	if (pEntries.length == 0)
	{
		// No entries still gives one labelled row with an empty data cell. A null array throws
		// NullPointerException on length.
		addLine(pString, (JComponent)null);
	}
	else
	{
		// Only add the label to the first entry.
		for (int index = 0; index < pEntries.length; index++)
		{
			// Add the first field with the label for this line.
			if (index == 0)
			{
				// Only the first row carries the label. Later rows have an empty left cell, padded
				// to the data height.
				addLine(pString, pEntries[index]);
			}
			else
			{
				// Form the additional lines without a label.
				addLine((JComponent)null, pEntries[index]);
			}
		}
	}
}

/**
 * Adds a collection of new lines to the form.
 * 
 * @param pString label associated with the collection of form lines
 * @param pEntries array of entries that control the number of lines to add
 */
public void addLines(String pString, JComponent[] pEntries)
{
	// Handle the simple case of no entries being supplied.
	if (pEntries.length == 0)
	{
		// Same rule as the String version: one labelled, empty row when there are no components.
		addLine(pString, (JComponent)null);
	}
	else
	{
		// Only add the label to the first entry.
		for (int index = 0; index < pEntries.length; index++)
		{
			// Add the first field with the label for this line.
			if (index == 0)
			{
				addLine(pString, pEntries[index]);
			}
			else
			{
				// Form the additional lines without a label.
				addLine((JComponent)null, pEntries[index]);
			}
		}
	}
}

/**
 * Adds one or more new lines to the form.
 * 
 * @param pString label associated with the new form line
 * @param pEntries string values to present of on the form
 * @param pMaxPerColumn number of fields allowed per column (warning: if the column widths are too
 * big, they may not fit in the allocated space)
 */
public void addLines(String pString, String[] pEntries, int pMaxPerColumn)
{
	// Get storage for the composite lines to present.
	CachedArrayList lines = new CachedArrayList(String.class);

	// Get storage for the values for each composite line.
	StringBuffer line = new StringBuffer();

	// Process each incoming entry and either add it to the growing string or a new component.
	for (int index = 0, offset = 1; index < pEntries.length; index++, offset++)
	{
		// Add each field to the current line.
		line.append(pEntries[index]);

		// Add a comma between fields.
		if (offset < pEntries.length)
		{
			// A separator follows every entry except the last, even across a row break. Entries A,
			// B, C at 2 per column give the rows "A, B, " and "C". pMaxPerColumn must be positive,
			// since zero makes the modulo throw ArithmeticException.
			line.append(", ");
		}

		// Add a new component when the maximum line length has been achieved.
		if (offset % pMaxPerColumn == 0)
		{
			// Lines are separated via strings.
			lines.add(line.toString());

			// Start a new line.
			line = new StringBuffer();
		}
	}

	// Flush any remaining fields.
	if (line.length() > 0)
	{
		// Nothing is flushed when the entry count divides evenly, so no empty trailing row is
		// added.
		lines.add(line.toString());
	}

	// Delegate to the primary addLines() implementation.
	addLines(pString, (String[])lines.getCachedArray());
}

/**
 * Adds one or more new lines to the form.
 * 
 * @param pString label associated with the new form line
 * @param pComponents components to present of on the form
 * @param pMaxPerColumn number of fields allowed per column (warning: if the column widths are too
 * big, they may not fit in the allocated space)
 */
public void addLines(String pString, JComponent[] pComponents, int pMaxPerColumn)
{
	// Get storage for the composite lines to present.
	CachedArrayList lines = new CachedArrayList(JComponent.class);

	// Panels (shells) are used to represent each line.
	JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

	// Process each incoming entry and either add it to the growing panel or a new panel.
	int fieldCount = 0;
	// pMaxPerColumn must be positive. For example, five components at two per row give panels
	// holding 2, 2 and 1. Each component moves into its panel, leaving any earlier parent.
	for (int index = 0, offset = 1; index < pComponents.length; index++, offset++)
	{
		// Add each component to the panel.
		panel.add(pComponents[index]);

		// Track the number of fields added to the panel.
		fieldCount++;

		// Add a new component when the maximum line length has been achieved.
		if (offset % pMaxPerColumn == 0)
		{
			// Lines are separated via panels.
			lines.add(panel);

			// Start a new line.
			panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

			// Reset the field count.
			fieldCount = 0;
		}
	}

	// Flush any remaining fields.
	if (fieldCount > 0)
	{
		// fieldCount stops an empty trailing panel from being added when the count divides evenly.
		lines.add(panel);
	}

	// Delegate to the primary addLines() implementation.
	addLines(pString, (JComponent[])lines.getCachedArray());
}

/**
 * Adds a separator line to the form.
 */
public void addSeparator()
{
	// Both columns get the same 10-pixel gap so the rows below stay level.
	leftBox.add(Box.createRigidArea(new Dimension(0, 10)));
	rightBox.add(Box.createRigidArea(new Dimension(0, 10)));
}

/**
 * Useful method for pushing the form against the top of the containing window.
 */
public void markDone()
{
	// Push everything to the top of their respective columns.
	leftBox.add(Box.createVerticalGlue());
	// Call this once, after the last line. The glue takes all extra height so rows stay packed at
	// the top. Lines added after it end up below the glue.
	rightBox.add(Box.createVerticalGlue());
}

/**
 * Constructs a <code>JLabel</code> using the supplied string, or returns null for a null string.
 * 
 * @param pString label text
 */
private JLabel newComponent(String pString)
{
	// A null label yields null, which addLine treats as an empty cell padded to the height of the
	// other side.
	return (pString == null ? null : new JLabel(pString));
}
}
