/*
 * Represents one business function call in event rules: the function name, its data structure
 * template, and maps from Long item ids to input and output expressions. execute services
 * GetErrorCount from the state's counters; for any other function it calls executeInline.
 * executeInline builds the inputs with prepareDSHash, wraps them in BSFNData, and finds source
 * file and author through getBlcSpec. It then runs the call through a CallObject. processErrors
 * converts the reported errors, and processData writes outputs back through mapBSFNResult and
 * stores the returned error code in Error_Status.
 */
package com.brivoza.system.er;

import com.brivoza.base.ErrorItem;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.BSFNBLCSpec;
import com.brivoza.base.spec.BSFNBLCSpecForJavaTrigger;
import com.brivoza.base.spec.DSTemplate2;
import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.base.util.Statics;
import com.brivoza.system.bsfn.IUserSession;
import com.brivoza.system.er.base.ERException;
import com.brivoza.system.er.base.ExpressionException;
import com.brivoza.system.er.base.Util;
import com.brivoza.system.er.erobjects.ERObject;
import com.brivoza.system.er.interfaces.IERStateBase;
import com.brivoza.system.er.interfaces.IExpression;
import com.brivoza.system.kernel.BSFNData;
import com.brivoza.system.kernel.CallObject;
import com.brivoza.system.kernel.CallObjectErrorItem;
import com.brivoza.system.kernel.CallObjectErrorList;
import com.brivoza.system.kernel.CallObjectException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class BusFunctionStatement extends ERStatement implements Serializable
{

    private static E1Logger sE1Logger       =   JdeLog.getE1Logger(BusFunctionStatement.class.getName());
    
	private String function; // the function to call
	private String				dsName;
	/**
	 * Supplies the item ids, lengths and data types that both prepareDSHash and mapBSFNResult
	 * iterate over.
	 */
	private DSTemplate2			dsTempl;
	/**
	 * Keys are Long item ids from dsTempl; only IExpression values are evaluated, and other values
	 * are printed to standard output.
	 */
	private HashMap				inparams; // holds all in params
	/**
	 * Keys are Long item ids; an IExpression value receives the matching output item after the
	 * call.
	 */
	private HashMap				outparams; // holds all out params
	/**
	 * Read only by print; execute does not consult it when running the call.
	 */
	private boolean				runAsync = false; // flag if running @asynchronously-> default is false
	/**
	 * Exposed through isIncludedInTransaction and shown by print; not consulted when running the
	 * call.
	 */
	private boolean				includeInParent = false; // flag if included in parent maintained internally
	private String				event;

	public BusFunctionStatement(int aLineNumber, String aFunction,
								String aDSName, DSTemplate2 aDSTemplate,
								HashMap aInHash, HashMap aOutHash,
								String aEvent)
							
	{
		//call super
		super();

		//set members
		erLineNumber		= aLineNumber;
		function			= aFunction;
		dsName				= aDSName;
		inparams			= aInHash;
		outparams			= aOutHash;
        dsTempl				= aDSTemplate;
        event				= aEvent;
	}

	public void setAsyncFlag(boolean aFlag)
	{
		runAsync = aFlag;
	}

	public void setIncludeInParent(boolean aFlag)
	{
		includeInParent = aFlag;
	}
	
	/**
	 * Executes the function
	 */
	public int execute(IERStateBase anERStateBase, Object aWindow, int aTC, int aRowIndex) throws ERException {
		// GetErrorCount copies the state's error and warning counts into out items 1 and 2 and
		// resets Error_Status to 0. It does not run the function inline.
		if ("GetErrorCount".equals(function)) {
			setErrorCount(anERStateBase, aRowIndex);
			anERStateBase.setSVValue(com.brivoza.base.util.Constants.Error_Status, 
				com.brivoza.base.util.IntegerPool.getInteger(0));
			return aRowIndex;
		}
		// Every function other than GetErrorCount goes through executeInline; the row index is
		// returned unchanged either way.
		executeInline(anERStateBase, aRowIndex, aTC); // Always running inline
		return aRowIndex;
	}

	private void executeInline(IERStateBase anERStateBase, int aRowIndex, int aTC) throws ERException
	{		
		if(sE1Logger.isApp())
		{			
		    StringBuffer sb = new StringBuffer(286);
			sb.append("Executing ").append(function);
			sb.append(" inline : Line = ").append(erLineNumber);
			sE1Logger.app(LogUtils.SYS_RUNTIME, sb.toString(), null, null, null);
			sE1Logger.app(LogUtils.SYS_RUNTIME, "    Inputs - idItem:Value", null, null, null);
		}
		
		// Initialize the data structure with input parameters.
		Hashtable params;
		// Inputs are evaluated before any spec lookup or call, so expression errors surface first.
		params = prepareDSHash(anERStateBase, aRowIndex);
		try 
		{			
		    BSFNData data1 = new BSFNData(dsTempl, params);
			String dateFormat =
			    anERStateBase.getUserPreference().getDateFormat();
			String dateSeparator =
			    anERStateBase.getUserPreference().getDateSeparator();

			// Empty preferences fall back to format "MDE" and separator "/", so BSFNData never
			// receives an empty format or separator.
			if (dateFormat.equals(""))
			{
				dateFormat = "MDE";
			}

			if (dateSeparator.equals(""))
			{
				dateSeparator = "/";
			}

			data1.setDatePreference(dateSeparator, dateFormat);
			BSFNBLCSpecForJavaTrigger blcSpec = null;

			try
			{
				// A missing spec is reported as an ERException naming the function instead of
				// propagating the SpecException.
				blcSpec = getBlcSpec(anERStateBase, function);
			}
			catch (SpecException se)
			{
				throw new ERException(erLineNumber,"failed to find BLC spec: " + function);
			}

			//prepare CallObject			
			CallObject callObj = new CallObject(anERStateBase.getUserEnv(), 
												anERStateBase.getManualTrxnContext(),
												function, 
												blcSpec.sourceFile, 
												blcSpec.author, 
												data1, 
												anERStateBase.getAutoTrxnContext()
												);
		
			// The call runs in the state's scope with its spec map and language preference, and
			// "2" is passed as the BSFN type.
			callObj.setRunScopeID(anERStateBase.getScopeID());		
			// Need to pass specmap along too
			callObj.setSpecMap(anERStateBase.getSpecMap());
			callObj.setCodePage(anERStateBase.getUserPreference().getLanguagePreference());
			callObj.setBSFNtype("2");			

			// Execute and process errors
			CallObjectErrorList errors = callObj.execute();
			
			ErrorItem [] aErrorItemList = null;            
			// aErrorItemList stays null when the call reports no error; processData then maps
			// outputs and sets Error_Status only.
			if (errors.hasError())
			{
				aErrorItemList = processErrors(errors);
			}

			processData(anERStateBase, aRowIndex, data1, aErrorItemList, errors.getBSFNErrorCode());

		} 
		
		catch (CallObjectException coException) 
		{		    
		    // A failed call sets Error_Status to 2 before throwing. The message combines the
		    // localised JH_CALLOBJFAIL_PROBLEM text, or its built-in fallback, with the function
		    // name and the exception message.
		    anERStateBase.setSVValue(com.brivoza.base.util.Constants.Error_Status, com.brivoza.base.util.IntegerPool.getInteger(2));
            String errorString = new String();
            errorString = com.brivoza.system.er.base.Util.getBundleString(anERStateBase.getUserPreference().getMessageResourceBundle(), 
            		"JH_CALLOBJFAIL_PROBLEM", "There was a problem with the sever while running the business function");
		    errorString = new StringBuffer().append(errorString).append(" ").append(function).append(" - ").append(coException.getMessage()).append(".\\n").toString();
			throw new ERException(erLineNumber, errorString, "JH_CALLOBJFAIL_PROBLEM");
		}
	}

	/**
	 * Copies each CallObjectErrorItem into an ErrorItem in the same order. Carriage returns are
	 * removed from the description and glossary text, and the file name and line number are kept.
	 * Returns null for a null or empty list.
	 */
	private com.brivoza.base.ErrorItem[] processErrors(CallObjectErrorList errors)
	{
    	ErrorItem [] errorListC = null;
		if (errors != null && errors.length() > 0)
		{
		    List<ErrorItem> errorList = new ArrayList<ErrorItem>(errors.length());
			int listLength = errors.length();
			
			for (int i = 0; i < listLength; i++)
			{
			    CallObjectErrorItem item = errors.getItem(i);			    

			    ErrorItem ei = new ErrorItem(
			        item.getErrorLevel(), item.getErrorID(), item.getDDItem(), 
			        item.getSubText(), 
                    Statics.replace(item.getAlphaDescription(),"\r",""),
                    Statics.replace(item.getGlossaryText(), "\r", ""));
                
                ei.setFileName(item.getFileName());			
                ei.setLineNumber(item.getLineNumber());
			    errorList.add(ei);
			}			
			errorListC = errorList.toArray(new ErrorItem[errorList.size()]);
		}
		return errorListC;
	}
	
		private void processData(IERStateBase anERStateBase, int aRowIndex, BSFNData data, 
							  ErrorItem[] errors, int errorCode)throws ERException
	{			
            // Outputs are written back before Error_Status is set. The status comes from the
            // function's returned error code, not from the error items.
            mapBSFNResult(anERStateBase, aRowIndex, data);            
            anERStateBase.setSVValue(com.brivoza.base.util.Constants.Error_Status, 
                com.brivoza.base.util.IntegerPool.getInteger(errorCode));
            // Set the @NERError to the last error instance
            if (errors != null && (anERStateBase instanceof NERModel || anERStateBase instanceof TERModel))
            {
                // Other state types receive only Error_Status; for NER and TER models each item is
                // passed in list order.
                for (int i=0; i<errors.length; i++)
                {
                    ErrorItem ei = errors[i];
                    if (anERStateBase instanceof NERModel)
                        ((NERModel)anERStateBase).setNERError(ei);
                    else
                        ((TERModel)anERStateBase).setTERError(ei);
                }
            }
	}
		
	private void mapBSFNResult(IERStateBase anERStateBase, int aRowIndex, BSFNData aBSFNResult_p) throws ERException
	{
        
        if(sE1Logger.isApp()) {
                sE1Logger.app(LogUtils.SYS_RUNTIME,"   Outputs - idItem:Value",null, null, null);
        }
	
		// Nothing is written when there are no out params; for each template item, only ids
		// present in outparams with an IExpression value are mapped.
		if (aBSFNResult_p != null && outparams != null)
		{
			Object value = null;

			for (int i=0; i < dsTempl.size; i++)
			{
				Long idItem = com.brivoza.base.util.LongPool.getLong(dsTempl.dsItem[i].idItem);

				// Looking at out parameter
				if (outparams.containsKey(idItem))
				{
					Object inObj = outparams.get(idItem);
					if (inObj instanceof IExpression)
					{
						value = aBSFNResult_p.getItemWithID(dsTempl.dsItem[i].idItem);

						// A null result item leaves the target expression's current value
						// untouched.
						if (value != null)
						{
							try
							{
							    ((IExpression)inObj).setValue(anERStateBase, aRowIndex, value);
							}
							catch (ExpressionException eException)
							{
								// When exceptions are hidden, a failed setValue is ignored
								// silently and the loop continues with the next item.
								if (anERStateBase.showExceptions())
									throw new ERException(erLineNumber,eException);
							}
							// Trace
                            if(sE1Logger.isApp()) {
                                StringBuffer b = new StringBuffer(286);
                                b.append("             ").append(idItem);
                                b.append(":\"").append(value).append("\"");
                                sE1Logger.app(LogUtils.SYS_RUNTIME, b.toString(), null, null, null);
                            }
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a string representation of ER Statement
	 */
	public String toString()
	{
		return print(0);
	}

    public String print(int aTabCount)
	{
		String tabs = Util.createPad('\t',aTabCount);
		
		StringBuffer anERStmtStr = new StringBuffer(120);

		// Output form: tabs, then "BSFN: name | async | included | dsName", followed by the IN and
		// OUT parameter listings from Statics.printParams.
		anERStmtStr.append(tabs).append("BSFN: ").append(function).append(" | ");
		anERStmtStr.append(runAsync).append(" | ").append(includeInParent).append(" | ");
		anERStmtStr.append(dsName);

		anERStmtStr.append(Statics.printParams(inparams,"IN",tabs));
		anERStmtStr.append(Statics.printParams(outparams,"OUT",tabs));

		return anERStmtStr.toString();
	}

	/**
	 * Builds the input table by walking every template item. An item with an input expression gets
	 * that expression's current value; an item with no input entry gets a default only for data
	 * types 1 and 2.
	 */
	private Hashtable prepareDSHash(IERStateBase anERStateBase, int aRowIndex) throws ERException
	{
		Hashtable cParams = new Hashtable();
		Object paramValue = null;

		for (int i = 0; i < dsTempl.size; i++)
		{
			paramValue = null;

			Long idItem = com.brivoza.base.util.LongPool.getLong(dsTempl.dsItem[i].idItem);

			if (inparams.containsKey(idItem))
			{
				Object inObj = inparams.get(idItem);

				if (inObj instanceof IExpression)
				{
					IExpression exp = (IExpression)inObj;
					try
					{
						paramValue = exp.getValue(anERStateBase, aRowIndex);

						// A Vector value is reduced to its first element; Vector.firstElement
						// throws NoSuchElementException if the vector is empty.
						if (paramValue instanceof Vector)
							paramValue = ((Vector)paramValue).firstElement();

						// truncate strings to fit the data structure item
						if (paramValue instanceof String && exp.getDataType() == 2)
						{
							int size = dsTempl.dsItem[i].length;

							// Applies only to data type 2 expressions and keeps at most size-1
							// characters: with an item length of 10, a 12-character string becomes
							// its first 9 characters.
							if (paramValue.toString().length() > (size - 1))
								paramValue = paramValue.toString().substring(0,size -1);
						}
					}
					catch (ExpressionException eException)
					{
						// When exceptions are hidden, the failure is printed and logged as severe.
						// paramValue stays null, so the item is left out of the table.
						if (anERStateBase.showExceptions())
							throw new ERException(erLineNumber,eException);
						else
							eException.printStackTrace();
						sE1Logger.severe(LogUtils.SYS_RUNTIME, "BusFunctionStatement.prepareDSHash caught an exception at ERLine:"+erLineNumber, null, null, eException);			
											
					}
				}
				else
				{
					System.out.println("\n\n\n++++++++++++++++++++++++++++++++++++++++");
					if (inObj != null)
					{
						System.out.println("item = " + inObj + ", class = " + inObj.getClass());
					}
					else
						System.out.println("item is null");
				}
			}
			else
			{
				// Preparing the data structure,
				//    if not initialized, these defaults are improves the backward compatibility
				int dataType = dsTempl.dsItem[i].dataType;
				// Items of these types with no input expression are sent as a single space; items
				// of other types are left out of the table.
				if (dataType == 2 || dataType == 1 || dataType == 2)
				{
					paramValue = " ";
				}
			}

			// Null values are skipped because Hashtable rejects null values with a
			// NullPointerException.
			if (paramValue != null)
				cParams.put(idItem, paramValue);

			// Trace
            if(sE1Logger.isApp()) {
                StringBuffer b = new StringBuffer(286);
                b.append("             ").append(idItem);
                b.append(":\"").append(paramValue).append("\"");
                sE1Logger.app(LogUtils.SYS_RUNTIME, b.toString(), null, null, null);
            }

        }

		return cParams;
	}

	/**
	 * Out items with ids 1 and 2 receive the state's error and warning counts, but only when they
	 * are ERObject instances; a missing entry or another type is skipped.
	 */
	private void setErrorCount(IERStateBase anERStateBase, int aRowIndex) throws ERException {
		if (outparams != null) {
			// determine first if there's an erErrorCount in the out params
			Object obj = outparams.get(Long.valueOf("1"));
			Object obj2 = outparams.get(Long.valueOf("2"));
			
			try {
				Integer cnt = null;
				// if obj is not null and is of type
				if (obj != null && obj instanceof ERObject) {
					cnt  = com.brivoza.base.util.IntegerPool.getInteger(anERStateBase.getErrorCount());
					((ERObject) obj).setValue(anERStateBase, aRowIndex, cnt);
				}
				if (obj2 != null && obj2 instanceof ERObject) {
					cnt = com.brivoza.base.util.IntegerPool.getInteger(anERStateBase.getWarningCount());
					((ERObject)obj2).setValue(anERStateBase, aRowIndex, cnt);
				}
			}
			catch(ExpressionException eException)
			{
				if (anERStateBase.showExceptions())
					throw new ERException(erLineNumber,eException);
			}
		}
			
	}

	public boolean isIncludedInTransaction() {
		return includeInParent;
	}
	
	private BSFNBLCSpecForJavaTrigger getBlcSpec(IERStateBase anERStateBase, String aBlcName) throws SpecException
	{
	    BSFNBLCSpecForJavaTrigger blcSpecJavaTrigger = null;
		IUserSession userSession = anERStateBase.getUserEnv().getSessionHandle();

		// Without a session spec map, the spec is fetched on each call and not cached. With one,
		// the first lookup for a name stores its result, and later calls reuse it.
		if (userSession.getBSFNBLCSpecMap() == null)
		{
			return getBSFNBlcSpecForJavaTrigger(anERStateBase, aBlcName);
		}

		if (userSession.getBSFNBLCSpecMap().containsKey(aBlcName))
		{
			blcSpecJavaTrigger = (BSFNBLCSpecForJavaTrigger) userSession.getBSFNBLCSpecMap().get(aBlcName);
		}
		else
		{
			blcSpecJavaTrigger = getBSFNBlcSpecForJavaTrigger(anERStateBase, aBlcName);
			userSession.getBSFNBLCSpecMap().put(aBlcName, blcSpecJavaTrigger);
		}
		
		return blcSpecJavaTrigger;
	}
    
	private BSFNBLCSpecForJavaTrigger getBSFNBlcSpecForJavaTrigger(IERStateBase anERStateBase, String aBlcName) throws SpecException
	{
	    BSFNBLCSpecForJavaTrigger bsfnBlcSpecForJavaTrigger = null;

		// Looks up the BLC spec by name in the state's spec map and copies only its source file
		// and author into the form used to build the CallObject.
		SpecReference ref = new SpecReference( aBlcName, SpecType.BLC);
		
		BSFNBLCSpec blcSpec = (BSFNBLCSpec)anERStateBase.getSpecMap().getSpec(ref);
		
		bsfnBlcSpecForJavaTrigger = new BSFNBLCSpecForJavaTrigger(blcSpec.sourceFile, blcSpec.author);

		return bsfnBlcSpecForJavaTrigger;
	}
    

}
