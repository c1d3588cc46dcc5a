package com.brivoza.system.er.interfaces;

import com.brivoza.base.resource.UserPreference;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.system.kernel.RemoteTranContext;
import com.brivoza.system.kernel.UserEnv;

/**
 * The state of running event rules, as the statements see it: the user and their preferences,
 * the specs, the transactions and the system variables.
 */
public interface IERStateBase
{
	/**
	 * WorkflowUtil reads the token, environment name and role from this for every request, so it
	 * must not return null there.
	 */
	public UserEnv getUserEnv();

	public UserPreference getUserPreference();

	public SpecMap getSpecMap();

	/**
	 * The transaction business functions called from these event rules join.
	 */
	public RemoteTranContext getManualTrxnContext();

	public RemoteTranContext getAutoTrxnContext();

	public int getScopeID();

	/**
	 * Two-digit years below this value belong to the 21st century.
	 */
	public int getCenturyCutOff();

	public int getErrorCount();

	public int getWarningCount();

	/**
	 * Sets a system variable, e.g. the error status of the last business function call.
	 */
	public void setSVValue(Object systemVariable, Object value);

	/**
	 * The message text for the key, in the user's language.
	 */
	public String getExceptionText(String key);

	/**
	 * Whether expression errors stop the statement rather than being logged.
	 */
	public boolean showExceptions();
}
