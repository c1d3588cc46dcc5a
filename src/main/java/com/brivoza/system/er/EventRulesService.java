/*
 * Runs business functions defined as named event rules. doesObjectExist asks the spec map for the
 * function's NER spec. execute fetches that spec, has NERModel.prepare make a copy bound to the
 * request, runs it, and turns the errors the run recorded into a response with an empty action
 * list. Spec lookup and event rules failures come back as CallObjectException carrying the
 * function name.
 */
package com.brivoza.system.er;

import com.brivoza.base.ErrorItem;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.system.bsfn.IUserSession;
import com.brivoza.system.er.base.ERException;
import com.brivoza.system.kernel.CallObjectActionList;
import com.brivoza.system.kernel.CallObjectErrorItem;
import com.brivoza.system.kernel.CallObjectErrorList;
import com.brivoza.system.kernel.CallObjectException;
import com.brivoza.system.kernel.CallObjectRequest;
import com.brivoza.system.kernel.CallObjectResponse;
import com.brivoza.system.kernel.ICallObjectService;

import java.util.List;

/**
 * Runs business functions written as named event rules in this JVM: the NER spec of the
 * function is read from the spec map and its statements are run.
 */
public class EventRulesService implements ICallObjectService
{
	private static E1Logger sE1Logger = JdeLog.getE1Logger(EventRulesService.class.getName());

	private static final EventRulesService INSTANCE = new EventRulesService();

	private EventRulesService()
	{
	}

	public static EventRulesService getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Tells whether the function has a NER spec.
	 */
	public boolean doesObjectExist(String moduleName, String functionName, SpecMap specMap,
			IUserSession userSession)
	{
		// Without a spec map there is nothing to look in, so the function is reported as absent
		// rather than failing.
		if (specMap == null)
			return false;
		try
		{
			return specMap.doesSpecExist(new SpecReference(functionName, SpecType.NER));
		}
		catch (SpecException e)
		{
			// A lookup failure is only logged at debug level and counts as no spec.
			sE1Logger.debug(LogUtils.SYS_RUNTIME, "No NER spec for " + functionName, null, null, e);
			return false;
		}
	}

	public CallObjectResponse execute(CallObjectRequest request) throws CallObjectException
	{
		NERModel run;
		try
		{
			NERModel spec = (NERModel) request.getSpecMap().getSpec(
					new SpecReference(request.getFunctionName(), SpecType.NER));
			// The run state goes on the copy prepare returns, so the spec object from the map gets
			// none of the request's state.
			run = spec.prepare(request);
			// run ends normally on StopProcessingException, so only ERException reaches the catch
			// below.
			run.run();
		}
		catch (SpecException e)
		{
			throw new CallObjectException(e, "No NER spec for " + request.getFunctionName());
		}
		catch (ERException e)
		{
			throw new CallObjectException(e, "Event rules of " + request.getFunctionName() + " failed");
		}
		NERErrorList errors = new NERErrorList();
		List nerErrors = run.getNERErrors();
		// The error list is created by prepare, so it is never null here; errors keep the order
		// they were recorded in.
		for (int i = 0; i < nerErrors.size(); i++)
		{
			ErrorItem ei = (ErrorItem) nerErrors.get(i);
			// The item ID becomes the error ID and the SZError text becomes the data dictionary
			// item.
			errors.add(new CallObjectErrorItem(ei.getIDItem(), ei.getSubText(), ei.getLineNumber(),
					ei.getFileName(), ei.getSZError()));
		}
		// Named event rules produce no actions here, and the return code stays at its default of
		// 0.
		return new CallObjectResponse(new CallObjectActionList(), errors);
	}

	/**
	 * The errors a NER run recorded.
	 */
	private static class NERErrorList extends CallObjectErrorList
	{
		/**
		 * addError is protected, so this subclass exposes it to execute.
		 */
		void add(CallObjectErrorItem item)
		{
			addError(item);
		}
	}
}
