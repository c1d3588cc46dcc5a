package com.brivoza.database.impl.datavalidation;

import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.base.spec.DDInfo;
import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessDelegate;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;

import java.math.BigDecimal;

/**
 * Checks assigned values against data dictionary lengths before passing inserts and updates on to
 * the wrapped access.
 */
public class JDBDataValidateAccess extends JDBPhysicalAccessDelegate implements JDBPhysicalAccess {
	private static tagMathNumeric sMaxValue[] = new tagMathNumeric[33];
	private static tagMathNumeric sMinValue[] = new tagMathNumeric[33];
	private SpecMap mSpecMap;
	public JDBDataValidateAccess(
		JDBCondensedAccessHandle accessHandle,
		JDBPhysicalAccess dbAccess,
		SpecMap specMap)
		throws JDBException {
		super(accessHandle, dbAccess);
		mSpecMap = specMap;
	}
	/**
	 * @see com.brivoza.database.impl.condensed.JDBPhysicalAccess#insert(JDBInsertParameters)
	 */
	@Override
	public long insert(JDBInsertParameters params) throws JDBException {
		// Validation runs first, so a rejected value never reaches the delegate.
		validateData(params);
		return super.insert(params);
	}
	/**
	 * @see com.brivoza.database.impl.condensed.JDBPhysicalAccess#update(JDBUpdateParameters)
	 */
	@Override
	public long update(JDBUpdateParameters params) throws JDBException {
		validateData(params);
		return super.update(params);
	}
	
	static {
		double maxNumber;
		for(int idx = 1; idx <= 32; ++idx)
		{
			// For idx = 3 this gives 999 and -999, the widest values a numeric field of length 3
			// can hold; index 0 stays null.
			maxNumber = Math.pow(10, idx) - 1;
			sMaxValue[idx] = new tagMathNumeric(tagMathNumeric.bigDecimalToString(new BigDecimal(maxNumber/* Max value for a NN field of the length specified*/)),0);
			sMinValue[idx] = new tagMathNumeric(tagMathNumeric.bigDecimalToString(new BigDecimal(-1 * maxNumber/* Min value for a NN field of the length specified*/)),0);
		}
	} // end static block
	/**
	*Validate the data by checking if the length of the dataItem is greater than the length
	*as specified in the table def for this field. If is is greater, throw an exception.
	*
	*/
	private void validateData(JDBInsertParameters insertParams)
		throws JDBException {
		// With a subquery the rows come from the query itself, so there are no assigned values to
		// check.
		if (insertParams.getSubquery() == null /* No data is getting inserted if a Sub Query exists*/
		) {
			JDBCompositeTableDDInfo cdi =
				insertParams.getCompositeTableSpecs(mSpecMap);
			TableInfo ti = cdi.getTableInfo();
			//Get the Field assignments
			JDBFieldMap[] fieldMap = insertParams.getFieldAssignment();
			for (int ct = 0; ct < fieldMap.length; ++ct) {
				JDBFieldMetaData metaData = fieldMap[ct].getFieldMetaData();
				int fieldCount = metaData.getFieldCount();
				for (int idx = 0; idx < fieldCount; ++idx) {
					// Insert looks up dictionary info through the composite table specs, while
					// update reads it straight from the spec map.
					DDInfo dd = cdi.getDDInfo(metaData.getField(idx).getField());
					verifyLogicalFormat(fieldMap[ct].getValue(idx), ti, dd);
				}
			}
		}
	}
	/**
   *Validate the data by checking if the length of the dataItem is greater than the length
   *as specified in the table def for this field. If is is greater, throw an exception.
   *
   */
	private void validateData(JDBUpdateParameters updateParams)
		throws JDBException {
			TableInfo ti = updateParams.getCompositeTableSpecs(mSpecMap).getTableInfo();
		 /**Get the Field assignments*/
		JDBFieldMap fieldMap = updateParams.getFieldAssignment();
		JDBFieldMetaData metaData = fieldMap.getFieldMetaData();
		int fieldCount = metaData.getFieldCount();
		for (int idx = 0; idx < fieldCount; ++idx) {
			JDBField field = metaData.getField(idx);
			DDInfo dd = null;
			try {
				// Spec lookup failures are rethrown as JDBException so callers see one exception
				// type.
				dd = (DDInfo) mSpecMap.getSpec(new SpecReference(field.getField(), SpecType.DICT));
			}
			catch (SpecException se) {
				throw new JDBException(se);
			}
			verifyLogicalFormat(fieldMap.getValue(idx), ti, dd);
		}
	}
	/**
	*
	*validate the length of the field passed
	*
	*/
	private void verifyLogicalFormat(Object val, TableInfo ti, DDInfo dd)
		throws JDBException {
		if (dd != null) {
			switch (dd.getType()) {
				case 1 :
				case 2 :
				case 20 :
				case 21 :
				case 22 :
				case 54 :
					/**
					 * The above conversion , the value could be null
					 */
					if (val != null && val.toString().length() > dd.getLength())
						throw new JDBException(JDBErrorCode.INCORRECT_CONVERSION_TO_PHYSICAL_FORMAT,val,dd.getAlias(),new Integer(dd.getLength()));
					break;
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 7 :
				case 11 :
				case 13 :
				case 14 :
				case 15 :
				case 17 :
				case 18 :
				case 19 :
				// These types are accepted without any check.
				case 55 :
					break;
				case 9 : {
					// Type 9 expects a tagMathNumeric value or null; any other object fails the
					// cast here.
					tagMathNumeric mathVal = (tagMathNumeric)val;
					// dd.getLength() indexes the bound tables directly, so only lengths 1 to 32
					// are usable; 0 hits a null bound and anything above 32 is out of range.
					if (mathVal != null && ((mathVal.compareTo(sMinValue[dd.getLength()]) < 0) ||
					   (mathVal.compareTo(sMaxValue[dd.getLength()]) > 0))) {
						throw new JDBException(JDBErrorCode.INCORRECT_CONVERSION_TO_PHYSICAL_FORMAT, val.toString(), dd.getAlias(),new Integer (dd.getLength()));
					}
					break;
				}
				default:
					// Any type not listed above fails the whole insert or update, so a newly
					// supported type must be added to one of the groups.
					throw new JDBException(JDBErrorCode.EVEREST_TYPE_NOT_SUPPORTED);
			} /** end of switch*/
		} // end of null dd test
	}

}
