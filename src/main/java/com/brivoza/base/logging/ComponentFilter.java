/*
 * Decides, for each log record, whether a handler accepts it, based on a set of enabled component
 * names and an optional user match. Component names arrive as a pipe-delimited string through
 * setComponentTypes, which sets one boolean flag for each recognised name. isLoggable then takes
 * the record's numeric component id, and decideComponent maps that id to its matching flag. Flags
 * are only ever set to true, so repeated configuration calls add components rather than replace
 * them. When user logging is on, a record must also carry a context name equal to the configured
 * user id.
 */
package com.brivoza.base.logging;

import java.util.StringTokenizer;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Filter for logging by component type.
 */
public class ComponentFilter implements Filter {

	//current Handler's associated component
	private String mComponent = null;
		
	//component types to validate 
	private boolean mLogAll;
	/**
	 * Each flag below starts false and becomes true once setComponentType sees its name; no method
	 * here resets any of them, and decideComponent reads each one for a single numeric component
	 * id.
	 */
	private boolean mLogLib;
	private boolean mLogNet;
	private boolean mLogKernel;
	private boolean mLogJdbc;
	private boolean mLogRuntime;
	private boolean mLogSaw;
	private boolean mLogJas;
	private boolean mLogJasbase;
	private boolean mLogXml;
	private boolean mLogOwhtml;
	private boolean mLogOwportal;
	private boolean mLogRedirector;
	private boolean mLogInterop;
	private boolean mLogServices;
	private boolean mLogThreadpool;
	private boolean mLogTe;
	private boolean mLogBpm;
	private boolean mLogAp;
	private boolean mLogSa;
	private boolean mLogMaf;
	private boolean mLogPerfmon;
	private boolean mLogPsft;
	private boolean mLogMetadata;
	private boolean mLogBase;
	private boolean mLogJdbj;
	private boolean mLogE1Menu;
	private boolean mLogApplogic;
	private boolean mLogBizlogic;
	private boolean mLogCodegen;
	private boolean mLogEventProcessor;
	private boolean mLogJavaToken;
	private boolean mLogOet;
	private boolean mLogPimsync;
	private boolean mLogTextSearch;
	private boolean mLogWebGui;
	private boolean mLogPpm;
	private boolean mLogGenerator;
	private boolean mLogSpec;
	private boolean mLogSBFFramework;
	private boolean mLogOPInbound;	
	private boolean mLogRSSUtil;
	private boolean mLogBI;
	private boolean mLogRI;
	private boolean mLogSoftCoding;
	
	/**
	 * Compared with the record's context name only while mUserLogging is true.
	 */
	private String mUserId = null;
	/**
	 * While false, records from every user go straight to the component check.
	 */
	private boolean mUserLogging = false;

	/**
	 * @see Filter#isLoggable
	 */
	public boolean isLoggable(LogRecord record) {
		// Any record that is not a LogMessage keeps this false and is rejected, whatever
		// components are configured.
		boolean rc = false;
		if (record instanceof LogMessage)  {
			LogMessage logmsg = (LogMessage)record;
			int compid = logmsg.getMComponentId();
			// Example: with user logging on and user id "u1", a LogMessage whose context name is
			// "u2" is rejected before its component is looked at, while one named "u1" goes on to
			// decideComponent.
			if (mUserLogging) {
				// The null check is needed because the configured id is the receiver of equals;
				// with a null id, every record is rejected while user logging is on.
				if (null!=getUserId() && getUserId().equals(logmsg.getContextName())) {
					rc = decideComponent(compid);
				}
				else {
					rc = false;
				}
			}
			else {
				rc = decideComponent(compid);
			}
		}
		return rc;
	}

	/**
	 * Gets the component.
	 * @return Returns a String
	 */
	public String getComponent() {
		return mComponent;
	}

	/**
	 * Sets the component.
	 * @param component The component to set
	 */
	public void setComponent(String component) {
		mComponent = component;
	}

	/**
	 * Validates the pipe-delimited component types from the properties file.
	 * @param value all the components in one string
	 */
	public void setComponentTypes(String value) {
		// A null value makes the StringTokenizer constructor throw a NullPointerException.
		StringTokenizer components = null;
		String component = null;
		// StringTokenizer skips empty tokens between consecutive pipes, so "JDBC||NET" yields just
		// two names, and an empty or all-pipe string enables nothing.
		components = new StringTokenizer(value, "|");
		while (components.hasMoreTokens()) {
			// Trimming allows spaces around names: " JDBC | NET " enables JDBC and NET, after
			// which ids 4 and 2 pass and id 3 does not.
			component = components.nextToken().trim();
			this.setComponentType(component);
		}
	}
	
	/**
	 * Start validation process for the passed component.
	 * @param Comp the component type name
	 */
	public void setComponentType(String Comp) {
		// Matching is exact and case-sensitive, and direct callers of this method get no trimming,
		// so an unrecognised name such as "jdbc" or "FOO" falls through every branch and changes
		// nothing.
		if ("ALL".equals(Comp)) {
			mLogAll = true;
		}
		else if ("LIB".equals(Comp)) {
			mLogLib = true;
		}
		else if ("NET".equals(Comp)) {
			mLogNet = true;
		}
		else if  ("KERNEL".equals(Comp)) {
			mLogKernel = true;
		}
		else if  ("JDBC".equals(Comp)) {
			mLogJdbc = true;
		}
		else if  ("RUNTIME".equals(Comp)) {
			mLogRuntime = true;
		}
		else if  ("SAW".equals(Comp)) {
			mLogSaw = true;
		}
		else if  ("JAS".equals(Comp)) {
			mLogJas = true;
		}
		else if  ("JASBASE".equals(Comp)) {
			mLogJasbase = true;
		}
		else if  ("XML".equals(Comp)) {
			mLogXml = true;
		}
		else if  ("OWHTML".equals(Comp)) {
			mLogOwhtml = true;
		}
		else if  ("OWPORTAL".equals(Comp)) {
			mLogOwportal = true;
		}
		else if  ("REDIRECTOR".equals(Comp)) {
			mLogRedirector = true;
		}
		else if  ("INTEROP".equals(Comp)) {
			mLogInterop = true;
		}
		else if  ("SERVICES".equals(Comp)) {
			mLogServices = true;
		}
		else if  ("THREADPOOL".equals(Comp)) {
			mLogThreadpool = true;
		}
		else if  ("TE".equals(Comp)) {
			mLogTe = true;
		}
		else if  ("BPM".equals(Comp)) {
			mLogBpm = true;
		}
		else if  ("AUTOPILOT".equals(Comp)) {
			// Some configured names differ from the flag they set: AUTOPILOT sets mLogAp,
			// SUPPORTASSISTANT sets mLogSa, and BSSVFRAMEWORK sets mLogSBFFramework.
			mLogAp = true;
		}
		else if  ("SUPPORTASSISTANT".equals(Comp)) {
			mLogSa = true;
		}
		else if  ("MAF".equals(Comp)) {
			mLogMaf = true;
		}
		else if  ("PERFMON".equals(Comp)) {
			mLogPerfmon = true;
		}
		else if  ("JDBJ".equals(Comp)) {
			mLogJdbj = true;
		}
		else if  ("METADATA".equals(Comp)) {
			mLogMetadata = true;
		}
		else if  ("PSFT".equals(Comp)) {
			mLogPsft = true;
		}
		else if  ("BASE".equals(Comp)) {
			mLogBase = true;
		}
		else if  ("APPLOGIC".equals(Comp)) {
			mLogApplogic = true;
		}
		else if  ("BIZLOGIC".equals(Comp)) {
			mLogBizlogic = true;
		}
		else if  ("CODEGEN".equals(Comp)) {
			mLogCodegen = true;
		}
		else if  ("E1MENU".equals(Comp)) {
			mLogE1Menu = true;
		}
		else if  ("EVENTPROCESSOR".equals(Comp)) {
			mLogEventProcessor = true;
		}
		else if  ("JAVATOKEN".equals(Comp)) {
			mLogJavaToken = true;
		}
		else if  ("OET".equals(Comp)) {
			mLogOet = true;
		}
		else if  ("PIMSYNC".equals(Comp)) {
			mLogPimsync = true;
		}
		else if  ("PPM".equals(Comp)) {
			mLogPpm = true;
		}
		else if  ("TEXTSEARCH".equals(Comp)) {
			mLogTextSearch = true;
		}
		else if  ("GENERATOR".equals(Comp)) {
			mLogGenerator = true;
		}
		else if  ("SPEC".equals(Comp)) {
			mLogSpec = true;
		}
		else if  ("WEBGUI".equals(Comp)) {
			mLogWebGui = true;
		}
		else if  ("BSSVFRAMEWORK".equals(Comp)) {
			mLogSBFFramework = true;
		}
		else if  ("OPINBOUND".equals(Comp)) {
			mLogOPInbound = true;
		}
		else if  ("RSSUTIL".equals(Comp)) {
			mLogRSSUtil = true;
		}
		else if  ("BI".equals(Comp)) {
			mLogBI = true;
		}
		else if  ("RI".equals(Comp)) {
			mLogRI = true;
		}
		else if  ("SOFTCODING".equals(Comp)) {
			mLogSoftCoding = true;
		}
	}

	/**
	 * Gets the user id.
	 * @return Returns a UserId specified in properties
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * Sets the user id.
	 * @param userId The user id to set
	 */
	public void setUserId(String userId) {
		// Affects isLoggable only while setUserLogging(true) is also in effect.
		mUserId = userId;
	}
	
	/**
	 * Determines what component the current record is
	 * and whether that component is acceptable to log.
	 * @param compint the integer value representing the component type
	 * @return boolean whether the componenid defined for the current record is acceptable for logging
	 */
	private boolean decideComponent(int compint) {
		boolean decision = false;
		
		// Returning before the switch means ALL overrides every other flag and accepts even ids
		// that have no case below.
		if(mLogAll) {
			return true;
		}

		// The id-to-flag mapping here must stay aligned with the names in setComponentType; ids
		// with no case, such as 0, 42 to 44, or anything above 47, leave the decision false.
		switch(compint){
			case -1:
				if(mLogAll) {
					decision = true;
				}
				break;
		   case 1:
		       if(mLogLib) {
		       	decision = true;
		       }
		       break;
		   case 2:
		       if(mLogNet) {
		       	decision = true;
		       }
		       break;
		   case 3:
		       if(mLogKernel) {
		       	decision = true;
		       }
		       break;
		   case 4:
		       if(mLogJdbc) {
		       	decision = true;
		       }
		       break;
		   case 5:
		       if(mLogRuntime) {
		       	decision = true;
		       }
		       break;
		   case 6:
		       if(mLogSaw) {
		       	decision = true;
		       }
		       break;
		   case 7:
		       if(mLogJas) {
		       	decision = true;
		       }
		       break;
		   case 8:
		       if(mLogJasbase) {
		       	decision = true;
		       }
		       break;
		   case 9:
		       if(mLogXml) {
		       	decision = true;
		       }
		       break;
		   case 10:
		       if(mLogOwhtml) {
		       	decision = true;
		       }
		       break;
		   case 11:
		       if(mLogOwportal) {
		       	decision = true;
		       }
		       break;
			case 12:
		       if(mLogRedirector) {
		       	decision = true;
		       }
		       break;
			case 13:
		       if(mLogInterop) {
		       	decision = true;
		       }
		       break;
			case 14:
		       if(mLogServices) {
		       	decision = true;
		       }
		       break;
			case 15:
		       if(mLogThreadpool) {
		       	decision = true;
		       }
		       break;
			case 16:
		       if(mLogTe) {
		       	decision = true;
		       }
		       break;
			case 17:
		       if(mLogBpm) {
		       	decision = true;
		       }
		       break;
			case 18:
		       if(mLogAp) {
		       	decision = true;
		       }
		       break;
			case 19:
		       if(mLogSa) {
		       	decision = true;
		       }
		       break;
			case 20:
		       if(mLogMaf) {
		       	decision = true;
		       }
		       break;
			case 21:
		       if(mLogPerfmon) {
		       	decision = true;
		       }
		       break;
			case 22:
				if(mLogBase) {
					decision = true;
				}
				break;
			case 23:
		       if(mLogJdbj) {
		       	decision = true;
		       }
		       break;			
			case 24:
		       if(mLogPsft) {
		       	decision = true;
		       }
		       break;			
			case 25:
		       if(mLogMetadata) {
		       	decision = true;
		       }
		       break;
			case 26:
				if(mLogE1Menu) {
					decision = true;
				}
				break;
			case 27:
				if(mLogApplogic) {
					decision = true;
				}
				break;
			case 28:
				if(mLogBizlogic) {
					decision = true;
				}
				break;
			case 29:
				if(mLogCodegen) {
					decision = true;
				}
				break;
			case 30:
				if(mLogEventProcessor) {
					decision = true;
				}
				break;
			case 31:
				if(mLogJavaToken) {
					decision = true;
				}
				break;
			case 32:
				if(mLogOet) {
					decision = true;
				}
				break;
			case 33:
				if(mLogPimsync) {
					decision = true;
				}
				break;
			case 34:
				if(mLogTextSearch) {
					decision = true;
				}
				break;
			case 35:
				if(mLogWebGui) {
					decision = true;
				}
				break;
			case 36:
				if(mLogPpm) {
					decision = true;
				}
				break;
			case 37:
				if(mLogGenerator) {
					decision = true;
				}
				break;
			case 38:
				if(mLogSpec) {
					decision = true;
				}
				break;
			case 39:
				if(mLogSBFFramework) {
					decision = true;
				}
				break;
			case 40:
				if(mLogOPInbound) {
					decision = true;
				}
				break;
			case 41:
				if(mLogRSSUtil) {
					decision = true;
				}
				break;
			// The last three ids are neither in order nor consecutive with the rest: 45 reads
			// mLogBI, 47 reads mLogRI and 46 reads mLogSoftCoding, so a new component needs an id
			// checked against this whole list.
			case 45:
				if(mLogBI) {
					decision = true;
				}
				break;
			case 47:
				if(mLogRI) {
					decision = true;
				}
				break;
			case 46:
				if(mLogSoftCoding) {
					decision = true;
				}
				break;
		}
		// Stays false unless the case for compint found its flag set.
		return decision;
	}

	/**
	 * Gets the mUserLogging.
	 * @return Returns a boolean
	 */
	public boolean getUserLogging() {
		return mUserLogging;
	}

	/**
	 * Sets the mUserLogging.
	 * @param userLogging The mUserLogging to set
	 */
	public void setUserLogging(boolean userLogging) {
		// Takes effect on the next isLoggable call; turning it on without a user id makes the
		// filter reject every record.
		mUserLogging = userLogging;
	}

}
