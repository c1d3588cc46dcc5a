package com.brivoza.database.impl.trigger;

import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.base.spec.DDInfo;
import com.brivoza.base.spec.DSTemplate2;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;
import com.brivoza.system.kernel.DSFoundation;
import com.brivoza.system.lib.MathNumeric;
import com.brivoza.system.lib.MathNumericImpl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds trigger field values keyed by field name; a null value is stored as an empty string, so a
 * missing key and a null value can be told apart.
 */
class JDBTriggerFieldMap extends DSFoundation implements JDBFieldMap
{
	private static final String          EMPTY_STRING           = "";
	private static final BigDecimal      BIG_DECIMAL_ZERO       = new BigDecimal( 0.0 );
	private DSTemplate2                  mDataStructureTemplate;
	private JDBFieldMetaData             mFieldMetaData;
	private JDBCompositeTableDDInfo      mCompositeTableSpecs;
	private boolean                      mCurrency;
	private String                       mDateSeparator;
	private String                       mDateFormatString;
	private JDBField[]                   mJDBFieldArray;
	private Map                          mInternalRepresentation;

	public JDBTriggerFieldMap(DSTemplate2 dataStructureTemplate, JDBFieldMap jdbFieldMap, JDBCompositeTableDDInfo spec, boolean currencyEnvironment, JDBFieldMetaData fieldMetaData, JDBField[] jdbFields) throws JDBException
	{
		
		mDataStructureTemplate = dataStructureTemplate;
		mFieldMetaData         = fieldMetaData;
		mCompositeTableSpecs   = spec;
		mCurrency              = currencyEnvironment;
		mInternalRepresentation = new HashMap();
		mJDBFieldArray 		   = jdbFields;

		// Only the given fields are copied, in array order; that order sets the meaning of the
		// integer index used by getValue(int).
		int jdbFieldCount = mJDBFieldArray.length;
		
		for ( int i = 0; i < jdbFieldCount; i++ )
		{
			JDBField  jdbField  = mJDBFieldArray[i];
			String    fieldName = jdbField.getField();
			Object    value = jdbFieldMap.getValue( jdbField );
			
			if (value != null )
			{
				mInternalRepresentation.put( fieldName, value );
			}
			else
			{
				// Null values become empty strings, which scrubCurrencyValues leaves as they are.
				mInternalRepresentation.put( fieldName, EMPTY_STRING);
			}
		}
	}
    
	
	/**
	 * Sets the value of a data structure item. Items may not be addressed by
	 * DD name. Use setItemWithID if this behaviour is required.
	 * 
	 * @param index
	 *            A valid DataStructureItem index
	 * @param value
	 *            The value to set the item to; null is stored as an empty string
	 */
	public void setItem(int index, Object value) 
	{
		// The key here comes from the template's dictionary name, while getValue(int) indexes
		// mJDBFieldArray; the two lookups agree only when the names match the field names.
		String ddname = mDataStructureTemplate.dsItem[index].szDict;
		if (value == null)
		{
			mInternalRepresentation.put( ddname, EMPTY_STRING );
		}
		else
		{
			mInternalRepresentation.put( ddname,value);
		}
	}
    
	/**
	 * Gets the value of a data structure item. Items may not be addressed by
	 * DD name. Use getItemWithID if this behaviour is required.
	 * 
	 * @param index
	 *            A valid DataStructureItem index
	 */
	public Object getItem(int index)
	{
		String ddname = mDataStructureTemplate.dsItem[index].szDict;
		// Returns the stored object as is, with no conversion of MathNumericImpl values, unlike
		// getValue.
		return mInternalRepresentation.get( ddname );
    }
    
	/**
	 * Sets the value of a data structure item. Nothing is set if the ID is
	 * not in the DataStructureTemplate.
	 * 
	 * @param dataDictID
	 *            The data dictionary ID of an item in the DataStructureTemplate
	 * @param value
	 *            The value to set the value to.
	 */
	public void setItemWithID(int dataDictID, Object value) 
	{
		int index = mDataStructureTemplate.getIndex(dataDictID);
		// getIndex gives a negative value for an unknown ID, and the set is then skipped without
		// an error.
		if (index >= 0) 
		{
			setItem(index, value);
		}
	}
    
	/**
	 * Gets the value of a data structure item.
	 * 
	 * @param dataDictID
	 *            The data dictionary ID of an item in the DataStructureTemplate
	 * @return The value, or null if the ID is not in the DataStructureTemplate
	 */
	public Object getItemWithID(int dataDictID) 
	{
		int index = mDataStructureTemplate.getIndex(dataDictID);
		if (index >= 0)
		{
			return getItem(index);
		}
        
		return null;
	}

	/**
	 * Retrieves the format string of the data structure template.
	 * 
	 * @return A data structure format string
	 */
	public String getFormatString() 
	{
		return  mDataStructureTemplate.formatString;    	
	}
    
	/**
	 * Stores the date separator and date format preference.
	 * 
	 * @param sepDate
	 *            A String containing the date separator
	 * @param datePreference
	 *            The date format string
	 */
	public void setDatePreference(String sepDate, String datePreference) 
	{
		mDateSeparator    = sepDate;
		mDateFormatString = datePreference;
	}
	
	public String getDateSeparator() 
	{
		return mDateSeparator;
	}
	
	public String getDateFormatString()
	{
		return mDateFormatString;
	}

	/**
	 * Retrieves the meta data for the data structure template
	 * @return A JDBFieldMetaData object which contains information regarding
	 * 		   the data dictionary items in the data structure template
	 */
	public JDBFieldMetaData getFieldMetaData() throws JDBException 
	{
		return mFieldMetaData;
	}

    /**
	 * Gets the value of a data structure item as a String.
	 * 
	 * @param fieldIndex
	 *            The index of the field for which to retrieve the value
	 * 
	 * @return The value's string form, or null if there is no value
	 */
	public String getString(int fieldIndex) throws JDBException 
	{
		String result = null;
		Object valueObject = getValue(fieldIndex);
		if( valueObject != null )
		{
			result = valueObject.toString();
		}
		return result;
	}

	/**
	 * Gets the value of a data structure item as a String.
	 * 
	 * @param fieldName
	 *            The name of the field for which to get the value
	 *            
	 * @return The value's string form, or null if there is no value
	 */
	public String getString(String fieldName)
			throws JDBException 
	{

		String result = null;
		Object valueObject = getValue(fieldName);
		if( valueObject != null )
		{
			result = valueObject.toString();
		}
		return result;

	}

	/**
	 * Gets the value of a data structure item as a String.
	 * 
	 * @param field
	 *            The JDBField object representing the
	 *            field for which to get the value
	 *            
	 * @return The value's string form, or null if there is no value
	 */
	public String getString(JDBField field) throws JDBException 
	{

		String result = null;
		Object valueObject = getValue(field);
		if (valueObject != null)
		{
			result = valueObject.toString();
		}
		return result;
	}

	/**
	 * Gets the value of a data structure item.
	 * 
	 * @param fieldIndex
	 *            The index of the field for which to get the value
	 * 
	 * @return Object
	 */
	public Object getValue(int fieldIndex)
			throws JDBException 
	{

		// A bad index throws an unchecked IndexOutOfBoundsException, not a JDBException.
		if (fieldIndex < 0 || fieldIndex >= mJDBFieldArray.length)
		{
			throw new IndexOutOfBoundsException( "fieldIndex=" + Integer.toString(fieldIndex));
		}	

		JDBField jdbField = mJDBFieldArray[fieldIndex];		
		
		Object value = getValue(jdbField);
		// getValue(JDBField) has already done the conversion, so this second check only matters if
		// the stored value is still a MathNumericImpl.
		if(value instanceof MathNumericImpl && !mCurrency)
		{
			value = convertInternalMathNumeric((MathNumericImpl)value);
		}
		
		return value;
	}

	/**
	 * Gets the value of a data structure item.
	 * 
	 * @param fieldName
	 *            The name of the field for which to get the value
	 * 
	 * @return Object
	 */
	public Object getValue( String fieldName) throws JDBException 
	{

		Object value = mInternalRepresentation.get( fieldName );  
		// In a non-currency environment a MathNumericImpl is handed out as a new tagMathNumeric,
		// so changes to the returned object do not reach the map.
		if ( value instanceof MathNumericImpl && !mCurrency )
		{
			value = convertInternalMathNumeric( (MathNumericImpl)value);
		}
		
		return value;
	}

	/**
	 * Gets the value of a data structure item.
	 * 
	 * @param field
	 *            The JDBField object for which to get the
	 *            value
	 * 
	 * @return Object
	 */
	public Object getValue(JDBField field) throws JDBException
	{

		Object value = mInternalRepresentation.get(field.getField());  
		if ( value instanceof MathNumericImpl && !mCurrency )
		{
			value = convertInternalMathNumeric( (MathNumericImpl)value);
		}
		
		return value;
	}
	
	/**
	 * Builds a tagMathNumeric with the same amount, currency code and currency decimals, using the
	 * same constructor flag of 1 as the scrubbing code.
	 */
	private static tagMathNumeric convertInternalMathNumeric( MathNumericImpl mathNumeric )
	{
		tagMathNumeric currencyVendorMathNumeric = new tagMathNumeric(mathNumeric.asBigDecimal(), 1 );
		currencyVendorMathNumeric.setCurrencyDecimals(mathNumeric.getCurrencyDecimals());
		currencyVendorMathNumeric.setCurrencyCode(mathNumeric.getCurrencyCode());
		return currencyVendorMathNumeric;
	}
	
	/** 
	 *  Replaces currency amount values and MathNumericImpl values with tagMathNumeric objects
	 *  that carry the currency code and the currency decimal places.  When an amount has no
	 *  currency code, the dictionary display decimals are used.
	 *  
	 *  An empty string in a currency amount field is left as it is.
	 * 
	 *  @throws JDBException if a currency amount field holds a value of another type
	 */
	void scrubCurrencyValues ( boolean defaultDimensionsToDictionaryWhenUnspecifiedAndIsAmount, boolean arithmeticLibraryAvailable )
	                                     throws JDBException
	{
		int count = mJDBFieldArray.length;
		for ( int i = 0; i < count; i++ )
		{
			String 		fieldName = mJDBFieldArray[i].getField();
			DDInfo 		ddInfo    = mCompositeTableSpecs.getDDInfo( fieldName );
			int    		ddItemType = ddInfo.getType(); 
			Object 		fieldValue = mInternalRepresentation.get( fieldName );
	
			// type 9 is a math numeric, currency flag 1 marks a currency amount
			if ( ddItemType == 9 && ddInfo.getCurrency() == 1 )
			{
				String defaultCurrencyCode;
				int    defaultCurrencyDecimals;				
				BigDecimal amount;
				
				if ( fieldValue instanceof MathNumeric )
				{
					MathNumeric mathNumeric = ( MathNumeric ) fieldValue;
					defaultCurrencyCode     = mathNumeric.getCurrencyCode();
					defaultCurrencyDecimals = mathNumeric.getCurrencyDecimals();
					amount                  = mathNumeric.asBigDecimal();
				}
				else 
				if ( fieldValue instanceof tagMathNumeric )
				{
					tagMathNumeric currencyMathNumeric = ( tagMathNumeric ) fieldValue;
					defaultCurrencyCode     = currencyMathNumeric.getCurrencyCode();
					defaultCurrencyDecimals = currencyMathNumeric.getCurrencyDecimals();
					
					amount                  = currencyMathNumeric.asBigDecimal();
				}
				else 
				if ( fieldValue instanceof String && ((String)(fieldValue)).equals( EMPTY_STRING ) )
				{
					// An empty amount is skipped; the fields after it are still scrubbed.
					continue;
				}
				else
				{
					throw new JDBException( JDBErrorCode.TRIGGER_OUTPUT_DATA_TYPE_MISMATCH, fieldValue, ddInfo.getAlias() );
				}
				
				// With no currency code, the item's display decimals replace the value's own
				// decimals, e.g. a display decimal count of 2 gives 2 places.
				if ( defaultCurrencyCode == null || defaultCurrencyCode.trim().length() == 0 )
				{
					defaultCurrencyDecimals = ddInfo.getDispDecimals();
				}
				// An unscaled non-zero amount of a field without dictionary decimals is shifted
				// to the currency decimal places
				if ( defaultDimensionsToDictionaryWhenUnspecifiedAndIsAmount &&
				     ddInfo.getDecimals() == 0 && defaultCurrencyDecimals != 0 && 
				     amount.compareTo( BIG_DECIMAL_ZERO ) != 0 &&
				     arithmeticLibraryAvailable
				)
				{
					// For example, 12345 with 2 currency decimals becomes 123.45. A zero amount is
					// left alone, and nothing is shifted when the dictionary already gives
					// decimals.
					amount = amount.movePointLeft( defaultCurrencyDecimals );
				}
				// The amount is only ever reduced to the currency decimals, rounding half up, e.g.
				// 1.235 at 2 places becomes 1.24; an amount with fewer places keeps its scale.
				if ( arithmeticLibraryAvailable && defaultCurrencyDecimals < amount.scale() )
				{
					amount = amount.setScale(defaultCurrencyDecimals, BigDecimal.ROUND_HALF_UP );
				}
				
				tagMathNumeric currencyMathNumeric = new tagMathNumeric( amount, 1 );
				currencyMathNumeric.setCurrencyCode(defaultCurrencyCode);
				currencyMathNumeric.setCurrencyDecimals(defaultCurrencyDecimals);
				mInternalRepresentation.put( fieldName, currencyMathNumeric );
			}
			else if( fieldValue instanceof MathNumericImpl )
			{
				MathNumericImpl mathNumeric = ( MathNumericImpl)fieldValue;
				String 		    defaultCurrencyCode     = mathNumeric.getCurrencyCode();
				int    		    defaultCurrencyDecimals = mathNumeric.getCurrencyDecimals();
				BigDecimal      amount                  = mathNumeric.asBigDecimal();
				tagMathNumeric  currencyMathNumeric = new tagMathNumeric( amount, 1);
				currencyMathNumeric.setCurrencyCode(defaultCurrencyCode);
				currencyMathNumeric.setCurrencyDecimals(defaultCurrencyDecimals);
				mInternalRepresentation.put( fieldName, currencyMathNumeric );
			} 
		}
	}
}
