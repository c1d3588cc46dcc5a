package com.brivoza.base.gui.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Array;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Swing component that models an ordered selection of items in a list
 */
public class OrderedListComponent extends JComponent {
    // ************************************************************************
    // Private Constants
    // ************************************************************************
    
    /** Label for "Add" button */
    private static final String ADD = "<< Add";
    
    /** Label for "Remove" button */
    private static final String REMOVE = "Remove >>";
    
    /** Default List Visible Row Count */
    private static final int VISIBLE_ROW_COUNT = 5;
    
    // ************************************************************************
    // Private Member Variables
    // ************************************************************************

    /** "Add" button */
    private JButton mAddButton;
    
    /** Selected items component type */
    private Class mArrayComponentType;
    
    /** The items */
    private Object[] mItems;
    
    /** "Remove" button */
    private JButton mRemoveButton;
    
    /** Selected list (sequence of added items) */
    private JList mSelectedList;

    /** Model of selected list */
    private DefaultListModel mSelectedListModel = new DefaultListModel();

    /** "Addable" list (list of non-selected items) */
    private JList mNotSelectedList;

    /** Model of "not-selected" list */
    private DefaultListModel mNotSelectedListModel = new DefaultListModel();

    // ************************************************************************
    // Public Constructors
    // ************************************************************************

    /**
     * Construct a new OrderedListComponent
     * @param items the items
     */
    public OrderedListComponent(Object[] items) {
        this(items, null, null);
    }

    /**
     * Construct a new OrderedListComponent
     * @param selectedLabel the "selected" label, or <code>null</code>
     * @param notSelectedLabel the "not selected" label, or <code>null</code>
     */
    public OrderedListComponent(String selectedLabel, String notSelectedLabel) {
        this(new Object[0], selectedLabel, notSelectedLabel);
    }

    /**
     * Construct a new OrderedListComponent
     * @param items the items
     * @param selectedLabel the "selected" label, or <code>null</code>
     * @param notSelectedLabel the "not selected" label, or <code>null</code>
     */
    public OrderedListComponent(Object[] items, 
                                String selectedLabel, 
                                String notSelectedLabel) {
                                    
        // Runs before the lists are built so both models already hold the items when the JLists
        // are created over them; a null array throws before any component is made.
        setItems(items);

        // Construct the marked JList
        mSelectedList = new JList(mSelectedListModel);
        mSelectedList.setVisibleRowCount(VISIBLE_ROW_COUNT);
        JPanel selectedPanel = new JPanel();
        selectedPanel.setLayout(new BorderLayout());
        selectedPanel.add(BorderLayout.CENTER, new JScrollPane(mSelectedList));
        if (selectedLabel != null)
            selectedPanel.add(BorderLayout.NORTH, new JLabel(selectedLabel));

        // Construct the unmarked JList
        mNotSelectedList = new JList(mNotSelectedListModel);
        mNotSelectedList.setVisibleRowCount(VISIBLE_ROW_COUNT);
        JPanel notSelectedPanel = new JPanel();
        notSelectedPanel.setLayout(new BorderLayout());
        notSelectedPanel.add(BorderLayout.CENTER, new JScrollPane(mNotSelectedList));
        if (notSelectedLabel != null)
            notSelectedPanel.add(BorderLayout.NORTH, new JLabel(notSelectedLabel));

        // Construct the buttons
        mAddButton = new JButton(ADD);
        // Centre alignment keeps both buttons stacked on the same axis inside the vertical box.
        mAddButton.setAlignmentX(0.5f);
        // Both buttons start disabled because nothing is marked yet; the selection listeners below
        // turn them on.
        mAddButton.setEnabled(false);
        mRemoveButton = new JButton(REMOVE);
        mRemoveButton.setAlignmentX(0.5f);
        mRemoveButton.setEnabled(false);


        // Construct the button panel
        Box buttonPanel = Box.createVerticalBox();
        buttonPanel.add(Box.createVerticalGlue());
        buttonPanel.add(mAddButton);
        buttonPanel.add(Box.createVerticalStrut(5));
        buttonPanel.add(mRemoveButton);
        buttonPanel.add(Box.createVerticalGlue());

        // Construct the base group box
        Box box = Box.createHorizontalBox();
        box.add(selectedPanel);
        box.add(Box.createHorizontalStrut(5));
        box.add(buttonPanel);
        box.add(Box.createHorizontalStrut(5));
        box.add(notSelectedPanel);
        // Trailing glue takes up spare width so the two list panels keep their preferred size when
        // the component is widened.
        box.add(Box.createHorizontalGlue());
        
        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, box);
        
        // Add list and button listeners
        mSelectedList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Active the remove button if an item is marked.
                mRemoveButton.setEnabled(mSelectedList.getSelectedValue() != null);
            }
        });

        mNotSelectedList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Active the add button if an item is marked.
                mAddButton.setEnabled(mNotSelectedList.getSelectedValue() != null);
            }
        });
        
        // A double-click moves every marked item, the same as pressing the button.
        mSelectedList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // Double-click to unselect
                if (evt.getClickCount() >= 2)
                    remove();
            }
        });
        
        mNotSelectedList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // Double-click to select
                if (evt.getClickCount() >= 2)
                    add();
            }
        });

        mAddButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                add();
            }
        });

        mRemoveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                remove();
            }
        });

    }

    // ************************************************************************
    // Private Methods
    // ************************************************************************

    /** 
     * Add selected items to selected list
     */
    private void add() {
        // Items move in the order they were marked in the source list and are appended to the end
        // of the target, so the selected list keeps the order in which items were added.
        Object[] selectedItems = mNotSelectedList.getSelectedValues();
        for (int i = 0; i < selectedItems.length; i++) {
            // removeElement drops only the first equal element, so duplicate items in the array
            // move one at a time.
            mNotSelectedListModel.removeElement(selectedItems[i]);
            mSelectedListModel.addElement(selectedItems[i]);
        }
        // The marked items have just left this list, so nothing is left to add until the user
        // marks again.
        mAddButton.setEnabled(false);
    }
    
    /**
     * @return the original items
     */
    public Object[] getItems() {
        // Returns the array passed to setItems, not a copy, so later changes to it show here but
        // not in the lists.
        return mItems;
    }
    
    /**
     * @return the selected items
     */
    public Object[] getSelectedItems() {
        // Built with the component type of the array given to setItems; for example, a String[]
        // source gives a String[] result that callers can cast back. The result is empty when
        // nothing has been added.
        Object[] selectedItems = 
            (Object[]) Array.newInstance(mArrayComponentType, 
                                         mSelectedListModel.getSize());
        for (int i = 0; i < selectedItems.length; i++) {
            selectedItems[i] = mSelectedListModel.getElementAt(i);
        }
        return selectedItems;
    }
    
    /**
     * Remove selected items from selected list and add to non-selected list
     */
    private void remove() {
        // Removed items go to the end of the unselected list, not back to their original position.
        Object[] unselectedItems = mSelectedList.getSelectedValues();
        for (int i = 0; i < unselectedItems.length; i++) {
            mSelectedListModel.removeElement(unselectedItems[i]);
            mNotSelectedListModel.addElement(unselectedItems[i]);
        }
        mRemoveButton.setEnabled(false);
    }
    
    /**
     * Set the items
     * @param items the items
     */
    public void setItems(Object[] items) {
        // Checked up front so the models are never cleared for a null argument.
        if (items == null)
            throw new NullPointerException("items");
        mItems = items;
        // Recorded so getSelectedItems can return an array of the same runtime type as the input.
        mArrayComponentType = items.getClass().getComponentType();
        // Resets any earlier choice; every item starts out unselected, in array order.
        mSelectedListModel.clear();
        mNotSelectedListModel.clear();
        for (int i = 0; i < items.length; i++) {
            mNotSelectedListModel.addElement(items[i]);
        }
    }
}
