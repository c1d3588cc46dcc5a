package com.brivoza.database.impl.trigger;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.DSTemplate2;
import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;
import com.brivoza.services.objectlookup.DatabaseDataSource;

/**
 * Finds the trigger for a table and operation, as named by the table's trigger setting, and builds
 * a JDBTrigger bound to the shared trigger context.
 */
class JDBTriggerLookup
{
	private static final  String    JDBTRG1    = "JDBTRG1";
	private static final  String    JDBTRG2    = "JDBTRG2";
	private static final  String    JDBTRG3    = "JDBTRG3";
	private static final  String    JDBTRG4    = "JDBTRG4";
	/**
	 * Indexed by the second character of the table name read as a digit 0 to 9, e.g. F4211 uses
	 * index 4, which is JDBTRG3; the array must keep exactly ten entries.
	 */
	private static final  String[]  TRIGGER_LIBRARY_NAMES =
	{ 
			JDBTRG1,JDBTRG1,JDBTRG2, JDBTRG2,JDBTRG3, JDBTRG3,JDBTRG3,JDBTRG3,JDBTRG3, JDBTRG4
	};
	static Class sJDBTriggerLookupClass;
	private static E1Logger sE1Logger = JdeLog.getE1Logger(sJDBTriggerLookupClass == null ? sJDBTriggerLookupClass = loadClass("com.brivoza.database.impl.trigger.JDBTriggerLookup") : sJDBTriggerLookupClass);
	private SpecMap             mSpecMap;
	private JDBTriggerContext   mContext;
	private boolean             mCurrencyEnvironment;	
	private DatabaseDataSource  mDataSource;


	JDBTriggerLookup( SpecMap specMap, boolean isCurrencyEnvironment, JDBTriggerContext context, DatabaseDataSource dataSource ) throws JDBException
	{
		mSpecMap     = specMap;
		mContext     = context;		
		mCurrencyEnvironment = isCurrencyEnvironment;
		mDataSource  = dataSource;
	}
	
	
	/**
	 * The search looks for a trigger that is associated with the table name
	 * and the operation in question - if found, a JDBTrigger object is
	 * returned.
	 * 
	 * @param table
	 *            The table associated with the trigger
	 * @param triggerOption
	 *            The JDBTriggerOption enumeration for which to lookup a
	 *            trigger
	 * @param compositeTableSpecs
	 *            The table specifications
	 * @return A JDBTrigger object that can be executed, null if the trigger
	 *         cannot be found
	 * @exception JDBException
	 */
	JDBTrigger lookup( JDBTable table, JDBTriggerOption triggerOption, JDBCompositeTableDDInfo compositeTableSpecs ) throws JDBException
	{
		return lookup( table, triggerOption, compositeTableSpecs, mDataSource);
	}
    
	/**
	 * The search looks for a trigger that is associated with the table name
	 * and the operation in question - if found, a JDBTrigger object is
	 * returned.
	 * 
	 * @param table
	 *            The table associated with the trigger
	 * @param triggerOption
	 *            The JDBTriggerOption enumeration for which to lookup a
	 *            trigger
	 * @param compositeTableSpecs
	 *            The table specifications
	 * @param dataSource
	 *            The DatabaseDataSource passed to the trigger
	 * @return A JDBTrigger object that can be executed, null if the trigger
	 *         cannot be found
	 * @exception JDBException
	 */
	JDBTrigger lookup( JDBTable table, JDBTriggerOption triggerOption, 
			           JDBCompositeTableDDInfo compositeTableSpecs, DatabaseDataSource dataSource
			         ) throws JDBException
	{
		JDBTrigger result = null;
		
		// Currency triggers are never looked up outside a currency environment, whatever the table
		// setting says.
		if ( triggerOption == JDBTriggerOption.CURRENCY && !mCurrencyEnvironment ) return null; 
		
		String tableName         = table.getName();
		TableInfo tableSpecs     = compositeTableSpecs.getTableInfo(); 
		
		JDBTriggerSetting trigSetting = new JDBTriggerSetting( tableSpecs.getTriggerOption());
		// A trigger is built only when the table's trigger option includes this operation;
		// otherwise null is returned.
		if ( trigSetting.contains( triggerOption ) ) 
		{
			
			
			// A table name shorter than two characters gives a null library, and the trigger is
			// still built with that null.
			String triggerLibrary    = getTriggerLibrary( tableName );
			String triggerName       = getTriggerName( tableName, triggerOption );
			DSTemplate2 dsTemplate;
			try
			{
				// A spec lookup failure is wrapped in a JDBException so callers handle only one
				// exception type.
				dsTemplate = (DSTemplate2)mSpecMap.getSpec(new SpecReference( tableName, SpecType.TABLE_DSTR ));
			}
			catch (SpecException specexception)
			{
				throw new JDBException(specexception);
			}
			
			if ( sE1Logger.isDebug() )
			{
			    StringBuffer message = new StringBuffer( 286 );
                message.append("Table Name is ");
                message.append(tableName);
                message.append("; Trigger Libary Name is ");
                message.append(triggerLibrary);
                message.append(";  Trigger Name is ");
                message.append(triggerName);
				sE1Logger.debug( LogUtils.SYS_JDBJ, message.toString(), null, null, null );
			}
			
			// The last argument marks the trigger as the currency trigger.
			result = new JDBTrigger(triggerLibrary, triggerName, dsTemplate, tableName, mContext, compositeTableSpecs, dataSource, triggerOption == JDBTriggerOption.CURRENCY );
			
					
		}
		return result;
	}

	
	/**
	 * The trigger name is the table name, "_" and the suffix of the trigger
	 * option.
	 * 
	 * @return A String representing the trigger and trigger operation
	 */
	private static String getTriggerName(String tableName, JDBTriggerOption triggerOption)
	{
		// For example, table F0101 with suffix X gives F0101_X.
		StringBuffer triggerName = new StringBuffer(tableName);
		triggerName.append('_');
		triggerName.append( triggerOption.getSuffix());
		return triggerName.toString(); 
	}
	
	/**
	 * The trigger library is chosen by the second character of the table name;
	 * a non-digit is treated as 9.
	 */
	private static String getTriggerLibrary( String tableName) throws JDBException
	{
		String libraryName = null;
		
		if ( tableName.length() >= 2 ) 
		{
			int secondCharValue = Character.digit(tableName.charAt(1),10);
			// Character.digit returns -1 for a non-digit, which maps to index 9, JDBTRG4, and
			// keeps the array index in range.
			if ( secondCharValue < 0 ) 
				secondCharValue = 9;
			
			libraryName =  TRIGGER_LIBRARY_NAMES[secondCharValue];
		}
		else
		{
			if ( sE1Logger.isDebug() )
			{
			    StringBuffer message = new StringBuffer( 286 );
				message.append( "Table name ");
				message.append(tableName);
				message.append(" does not satisfy any of the trigger library naming convention.");
				sE1Logger.debug( LogUtils.SYS_JDBJ, message.toString(), null, null, null );
			}
		}
		return libraryName;
	}

	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
		}
	}
}
