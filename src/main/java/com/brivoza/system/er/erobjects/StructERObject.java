package com.brivoza.system.er.erobjects;

import com.brivoza.system.er.base.ExpressionException;
import com.brivoza.system.er.interfaces.IERStateBase;
import com.brivoza.system.er.interfaces.IExpression;

/**
 * An event rules structure; its value is the array of its members.
 */
public class StructERObject extends ERObject
{
	private IExpression[] members;

	public StructERObject(Object id, int dataType, IExpression[] members)
	{
		super(id, dataType);
		this.members = members;
	}

	/**
	 * Returns the members array itself and ignores the inherited value field, so setValue has no
	 * effect on what is read here.
	 */
	public Object getValue(IERStateBase state, int row) throws ExpressionException
	{
		return members;
	}
}
