/*
 * An event rules variable that keeps its value in the object itself; state and row are ignored, so
 * all rows read and write one value.
 */
package com.brivoza.system.er.erobjects;

import com.brivoza.system.er.base.ExpressionException;
import com.brivoza.system.er.interfaces.IERStateBase;
import com.brivoza.system.er.interfaces.IExpression;

import java.io.Serializable;

/**
 * An event rules variable: its identifier, its data dictionary type and its value.
 */
public class ERObject implements IExpression, Serializable
{
	protected Object id;
	protected int dataType;
	protected Object value;

	public ERObject(Object id, int dataType)
	{
		this.id = id;
		this.dataType = dataType;
	}

	public Object getValue(IERStateBase state, int row) throws ExpressionException
	{
		return value;
	}

	public void setValue(IERStateBase state, int row, Object value) throws ExpressionException
	{
		this.value = value;
	}

	public int getDataType()
	{
		return dataType;
	}

	public Object getID()
	{
		return id;
	}

	public String toString()
	{
		// Prints the identifier, not the value; a null id prints as "null".
		return String.valueOf(id);
	}
}
