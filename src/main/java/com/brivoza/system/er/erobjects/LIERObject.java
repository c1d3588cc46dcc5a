package com.brivoza.system.er.erobjects;

import com.brivoza.system.er.interfaces.IERStateBase;

/**
 * An event rules literal. A literal of a dictionary item (type 37) also names the item.
 */
public class LIERObject extends ERObject
{
	private String dict;

	public LIERObject(Object id, int dataType, String dict, Object value)
	{
		super(id, dataType);
		this.dict = dict;
		// Set at construction, whereas ERObject leaves the value null until setValue is called.
		this.value = value;
	}

	public String getDict()
	{
		return dict;
	}

	/**
	 * A literal takes any value given to it.
	 */
	public void setValue(IERStateBase state, int row, Object value)
	{
		this.value = value;
	}
}
