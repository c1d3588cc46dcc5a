package com.brivoza.database.services.datadictionary;

/**
 * Display and edit settings for a single data dictionary item.
 */
public interface IDataDictionaryItem
{

	/**
	 * Return number of decimal places to display a control in an editable form.
	 * 
	 * @return Editable decimal places.
	 */
	public int getDisplayDecimals();

	/**
	 * Return default value for the field.
	 * 
	 * @return Default value.
	 */
	public String getDefaultValue();

	/**
	 * Returns the AS400EditParm1
	 */
	public String getAS400EditParm1();

	/**
	 * Returns the AS400EditParm2
	 */
	public String getAS400EditParm2();

	/**
	 * Returns the AS400EditRule
	 */
	public String getAS400EditRule();
}
