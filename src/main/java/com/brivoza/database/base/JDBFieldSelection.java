/*
 * Marks a selection that targets one JDBField, exposed by getField.
 */
package com.brivoza.database.base;

public interface JDBFieldSelection extends JDBSelection
{
	public JDBField getField();
}
