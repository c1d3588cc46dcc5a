package com.brivoza.system.er;

import com.brivoza.base.ErrorItem;
import com.brivoza.base.resource.UserPreference;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.system.er.base.ERException;
import com.brivoza.system.er.base.StopProcessingException;
import com.brivoza.system.er.interfaces.IERStateBase;
import com.brivoza.system.kernel.CallObjectRequest;
import com.brivoza.system.kernel.RemoteTranContext;
import com.brivoza.system.kernel.UserEnv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named event rules (NER): the spec of a business function written in event rules, and the state
 * of one run of it. The spec part (name and statements) is serialized; the run state is set from
 * the call by prepare and lives only while the rules run.
 */
public class NERModel implements IERStateBase, Serializable
{
	private String name;
	private StatementBlock statements;

	private transient UserEnv userEnv;
	private transient SpecMap specMap;
	private transient RemoteTranContext manualTrxnContext;
	private transient RemoteTranContext autoTrxnContext;
	private transient int scopeID;
	private transient UserPreference userPreference;
	private transient Map svValues;
	private transient List errors;

	public NERModel(String name, StatementBlock statements)
	{
		this.name = name;
		this.statements = statements;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns a copy of this spec bound to the call, ready to run.
	 */
	NERModel prepare(CallObjectRequest request)
	{
		// The spec instance holds no run state. Each call gets a new object that shares the same
		// StatementBlock, so the statements themselves are shared across runs.
		NERModel run = new NERModel(name, statements);
		run.userEnv = request.getUserEnv();
		run.specMap = request.getSpecMap();
		run.manualTrxnContext = request.getTranContext();
		run.autoTrxnContext = request.getAutoTranContext();
		run.scopeID = request.getRunScopeID();
		// The preference is built blank here instead of being taken from the request.
		run.userPreference = new UserPreference();
		run.userPreference.setDateFormat("");
		run.userPreference.setDateSeparator("");
		run.userPreference.setLanguagePreference("");
		run.svValues = new HashMap();
		run.errors = new ArrayList();
		return run;
	}

	/**
	 * Runs the statements; a StopProcessingException ends the run normally.
	 */
	void run() throws ERException
	{
		try
		{
			// Run with no forms object, row 0 and caller 0.
			statements.execute(this, null, 0, 0);
		}
		catch (StopProcessingException e)
		{
			// the rules asked to stop
		}
	}

	/**
	 * Records an error raised by a business function the rules called.
	 */
	public void setNERError(ErrorItem error)
	{
		// Works only on an instance made by prepare, the only place errors is set.
		errors.add(error);
	}

	/**
	 * The errors recorded in this run, in order.
	 */
	public List getNERErrors()
	{
		// Returns the live list, not a copy.
		return errors;
	}

	public UserEnv getUserEnv()
	{
		return userEnv;
	}

	public UserPreference getUserPreference()
	{
		return userPreference;
	}

	public SpecMap getSpecMap()
	{
		return specMap;
	}

	public RemoteTranContext getManualTrxnContext()
	{
		return manualTrxnContext;
	}

	public RemoteTranContext getAutoTrxnContext()
	{
		return autoTrxnContext;
	}

	public int getScopeID()
	{
		return scopeID;
	}

	public int getCenturyCutOff()
	{
		// Fixed, not read from the user's settings.
		return 50;
	}

	public int getErrorCount()
	{
		// A level counts only on an exact match, so items of any other level are in neither count.
		return count(ErrorItem.ERROR_LEVEL_ERROR);
	}

	public int getWarningCount()
	{
		return count(ErrorItem.ERROR_LEVEL_WARNING);
	}

	private int count(int level)
	{
		int n = 0;
		for (int i = 0; i < errors.size(); i++)
		{
			if (((ErrorItem) errors.get(i)).getErrorLevel() == level)
				n++;
		}
		return n;
	}

	public void setSVValue(Object systemVariable, Object value)
	{
		svValues.put(systemVariable, value);
	}

	public String getExceptionText(String key)
	{
		// The key itself is returned as the text; nothing is looked up.
		return key;
	}

	public boolean showExceptions()
	{
		return true;
	}
}
