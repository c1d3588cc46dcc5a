package com.brivoza.base.gui.util;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.JTextComponent;

/**
 * <code>AutoSelectAllAdapter</code> is a <code>FocusAdapter</code> that automatically selects all
 * text whenever a registered <code>JTextComponent</code> gains focus.
 * 
 *
 * @see FocusAdapter
 */
public class AutoSelectAllAdapter extends FocusAdapter
{
/**
 * Component that has "automatic select all" capabilities when focus is gained.
 */
private JTextComponent mTextComponent;

/**
 * Constructs a new <code>AutoSelectAllAdapter</code> that "listens" to the specified field.
 * 
 * @param pTextComponent component that will auto-select all text upon focus gained
 */
public AutoSelectAllAdapter(JTextComponent pTextComponent)
{
	// This adapter must be added as a focus listener on this same component. Everything is then
	// reselected on every focus gain, including when focus returns from another window.
	mTextComponent = pTextComponent;
}

/*
 * @see FocusAdapter
 */
public void focusGained(FocusEvent pEvent)
{
	// Always select the entire contents of the field.
	mTextComponent.selectAll();
}
}
