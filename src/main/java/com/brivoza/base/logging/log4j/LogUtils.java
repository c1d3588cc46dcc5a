/*
 * Reads logging properties and builds the root logger's output handlers from them, and converts
 * between the logging levels, java.util.logging levels and their integer values. configureRoot
 * reads jdelog.rootLogger, clears the root logger's handlers and calls configureHandlers once per
 * named handler. configureHandlers loads the handler class by reflection, then builds a file,
 * console or remote handler from keys under jdelog.handler.<name>. These calls share static state:
 * the loaded properties, the user-configuration flag and context, a table of log file descriptions
 * and a list of component descriptions, which the getters return directly and the clear methods
 * empty. getComponentNum turns a logging class's package name into a component number, and
 * getComponentName turns that number into a bracketed label.
 */
package com.brivoza.base.logging.log4j;

import com.brivoza.base.logging.ComponentFilter;
import com.brivoza.base.logging.LogLevel;
import com.brivoza.base.logging.saw.JdeLogComponent;
import com.brivoza.base.logging.saw.JdeLogFile;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

/**
 *	Helper class for the logging handlers: configures FileHandler, ConsoleHandler
 *  and RemoteHandler from properties and retrieves the Component which 
 *	a log Message is emitted from
 */
public class LogUtils 
{
	/**
	 * Every handler setting is read as this prefix plus the handler name plus a suffix such as
	 * ".File", ".Level" or ".Port", e.g. jdelog.handler.FILE.Level.
	 */
	private static String HANDLER_PREFIX = "jdelog.handler.";
	private static boolean sStartdebug = false;
	/**
	 * configureHandlers sets this from whether the handler has a USERID key, and
	 * configureUserHandler forces it on for its call; it stays set between calls and decides which
	 * handler constructors receive the user id or context.
	 */
	private static boolean sUserconfig = false;
	/**
	 * Assigned only while it is null, from the first USERID seen with the flag on; later user
	 * handlers keep that first value.
	 */
	private static String sContext = null;   //used for logging to a particular context
	/**
	 * Maps the decimal string of each JdeLogFile's hashCode to that file description; a later
	 * entry with the same string replaces the earlier one.
	 */
	private static Hashtable sLogfiles = new Hashtable();
	/**
	 * Component description for the handler being configured; configureRoot replaces it before
	 * each handler, and the console and remote branches of configureHandlers write into it, so it
	 * must be set before they run.
	 */
	private static JdeLogComponent sLogcomponent = null;
	/**
	 * Gains one element per configureHandlers call, even when the handler class is not recognized.
	 */
	private static Vector sLogComponents = new Vector();
	/**
	 * One shared object: every getProperties(file) call loads into it, so keys from a later file
	 * overwrite the same keys from an earlier one.
	 */
	private static Properties sProps = new Properties();
	private static String[] sCompList = {"ALL", "LIB", "NET", "KERNEL", "JDBC", 
			"RUNTIME", "SAW", "JAS", "JASBASE", "XML", "OWHTML", "OWPORTAL", "REDIRECTOR", 
			"INTEROP", "SERVICES", "THREADPOOL", "TE", "BPM", "AUTOPILOT", "SUPPORTASSISTANT",
			"MAF", "PERFMON", "JDBJ", "METADATA", "PSFT", "BASE", "APPLOGIC", "BIZLOGIC", 
			"CODEGEN", "E1MENU","EVENTPROCESSOR", "JAVATOKEN", "OET", "PIMSYNC", "PPM",
			"TEXTSEARCH","WEBGUI", "GENERATOR", "SPEC","BSSVFRAMEWORK", "OPINBOUND", "RSSUTIL", "MGMT", "PKGBLD"};
	/**
	 * getComponentNum returns these numbers and getComponentName switches on them, with 0 meaning
	 * no prefix matched.
	 */
	public static final int SYS_NONE = 0;
	public static final int SYS_LIB = 1;
	public static final int SYS_NET = 2;
	public static final int SYS_KERNEL = 3;
	public static final int SYS_JDBC = 4;
	public static final int SYS_RUNTIME = 5;
	public static final int SYS_SAW = 6;
	public static final int SYS_JAS = 7;
	public static final int SYS_JASBASE = 8;
	public static final int SYS_XML = 9;
	public static final int SYS_OWHTML = 10;
	public static final int SYS_OWPORTAL = 11;
	public static final int SYS_REDIRECTOR = 12;
	public static final int SYS_INTEROP = 13;
	public static final int SYS_SERVICES = 14;
	public static final int SYS_THREADPOOL = 15;
	public static final int SYS_TE = 16;
	public static final int SYS_BPM = 17;
	public static final int SYS_AP = 18;
	public static final int SYS_SA = 19;
	public static final int SYS_MAF = 20;
	public static final int SYS_PERFMON = 21;
	public static final int SYS_BASE = 22;
	public static final int SYS_JDBJ = 23;
	public static final int SYS_PSFT = 24;
	public static final int SYS_METADATA = 25;
	public static final int SYS_E1MENU = 26;
	public static final int SYS_APPLOGIC = 27;
	public static final int SYS_BIZLOGIC = 28;
	public static final int SYS_CODEGEN = 29;
	public static final int SYS_EVENTPROCESSOR = 30;
	public static final int SYS_JAVATOKEN = 31;
	public static final int SYS_OET = 32;
	public static final int SYS_PIMSYNC = 33;
	public static final int SYS_TEXTSEARCH = 34;
	public static final int SYS_WEBGUI = 35;
	public static final int SYS_PPM = 36;
	public static final int SYS_GENERATOR = 37;
	public static final int SYS_SPEC = 38;
	public static final int SYS_SBFFRAMEWORK = 39;
	public static final int SYS_OPINBOUND = 40;
	public static final int SYS_RSSUTIL = 41;
	public static final int SYS_MGMT = 42;
	public static final int SYS_METRICS = 43;
    public static final int SYS_PKGBLD = 44;
    public static final int SYS_BI = 45;
	public static final int SYS_SOFTCODING = 46;
	public static final int SYS_RI = 47;
	/**
	 * Not a case in getComponentName, so it gets the default label built from the event line.
	 */
	public static final int SYS_ALL = -1;
	
	public static final int RT_ALL = 0;
	public static final int RT_BSFN = 1;
	public static final int RT_TABLEIO = 2;
	public static final int RT_SYSFUNC = 3;
	public static final int RT_MISC = 4;
	public static final int RT_ER = 5;
	public static final int RT_EVENT = 6;
	public static final int RT_THREAD = 7;
	public static final int RT_DEBUGGER = 8;
	public static final int RT_GENERATOR = 9;

	/**
	 *Convert a LogLevel to the matching Level, defaulting to DEBUG
	 *
	 *@param	level received
	*/
	static public Level getLevel(LogLevel level)
	{
		// Each branch reads a static constant through the argument; static access does not
		// dereference it, so a null argument reaches the final else and yields DEBUG without an
		// exception.
		Level levelResult = null;
		if(level == LogLevel.DEBUG) 
		{
			levelResult = level.DEBUG;
		}
		else if (level == LogLevel.INFO)
		{
			levelResult = level.INFO;
		} 
		else if (level == LogLevel.WARN) 
		{
			levelResult = level.WARN;
		} 
		else if (level ==LogLevel.ERROR) 
		{
			levelResult = level.ERROR;
		} 
		else if(level == LogLevel.FATAL)
		{
			levelResult = level.FATAL;
		}
		else 
		{
			levelResult = level.DEBUG;
		}

		return levelResult;
	}

	public static LogLevel getLogLevel(Level level)
	{
		LogLevel levelResult = null;
		// Compared by integer value, so any Level whose value is 500, 800, 900 or 1000 (FINE,
		// INFO, WARNING, SEVERE) maps here, not only the standard instances; a null argument
		// throws NullPointerException.
		if(level.intValue() == Level.FINE.intValue())
		{
			levelResult = LogLevel.DEBUG;		
		}
		else if (level.intValue() == Level.INFO.intValue())
		{
			levelResult = LogLevel.INFO;
		}
		else if (level.intValue() == Level.WARNING.intValue())
		{
			levelResult = LogLevel.WARN;
		}
		else if (level.intValue() == Level.SEVERE.intValue())
		{
			levelResult = LogLevel.ERROR;
		}
		else if (level.intValue() == Level.SEVERE.intValue() + 100 )
		{
			// 1100, one step of 100 above SEVERE, is read as FATAL; every other value, such as
			// FINER at 400 or CONFIG at 700, falls to DEBUG.
			levelResult = LogLevel.FATAL;
		}
		else
			levelResult = LogLevel.DEBUG;

		return levelResult;
	}
	
	public static LogLevel getLogLevel(String level)
	{
		// Null, empty or unrecognized text keeps FATAL. Matching ignores case but not surrounding
		// spaces, so " warn" also gives FATAL; "SEVERE" and "ERROR" both give ERROR, and "APP"
		// gives INFO.
		LogLevel lv = LogLevel.FATAL;  //default
		if(level != null && level.length() >0 ){
			if(level.equalsIgnoreCase("SEVERE")) lv = LogLevel.ERROR;
			else if(level.equalsIgnoreCase("FATAL")) lv = LogLevel.FATAL;
			else if(level.equalsIgnoreCase("ERROR")) lv = LogLevel.ERROR;
			else if(level.equalsIgnoreCase("WARN")) lv = LogLevel.WARN;
			else if(level.equalsIgnoreCase("APP")) lv = LogLevel.INFO;
			else if(level.equalsIgnoreCase("DEBUG")) lv = LogLevel.DEBUG;
		}
		return lv;
	}

	
	public static LogLevel getLogLevel(int level)
	{
		// Uses the same values as getLogLevel(Level), but any other value returns null rather than
		// a default, so callers must check the result.
		if(level == 500)
		{
			return LogLevel.DEBUG;		
		}
		else if (level == 800)
		{
			return LogLevel.INFO;
		}
		else if (level == 900)
		{
			return LogLevel.WARN;
		}
		else if (level == 1000)
		{
			return LogLevel.ERROR;
		}
		else if (level == 1100 )
		{
			return LogLevel.FATAL;
		}
		  return null;
	}
	public static URL getUrl(String file)
	{
		try
		{
			// The Class object is loaded once through classForName and cached; the resource is
			// then looked up through its class loader, so file is a classpath resource name, not a
			// filesystem path.
			return (logUtilsClass == null ? (logUtilsClass = classForName("com.brivoza.base.logging.log4j.LogUtils")) : logUtilsClass).getClassLoader().getResource(file);
		}
		catch(Exception exception)
		{
			// classForName throws an Error, which this catch does not take.
			exception.printStackTrace(System.err);
		}
		
		return null;
	}

	public static Properties getProperties(String file)
	{
		try
		{
			// A missing resource gives a null URL; nothing is loaded, nothing is printed, and the
			// shared object is returned unchanged.
			URL url = getUrl(file);
			if(url != null)
			{
				InputStream inputstream = url.openStream();
				if(inputstream != null)
					sProps.load(inputstream);
				else
					System.err.println(" Properties file: " + file + " not found in the classpath.");
			}
		}
		catch(IOException ioexception)
		{
			System.err.println("Properties file " + file + " loading failed. Loading error." + ioexception);
			ioexception.printStackTrace(System.err);
		}
		// Returned even after a failed load, so it may hold only the entries read before the
		// failure.
		return sProps;
	}
	/**
	 * This method is used to configure the E1 root logger with
	 * all handlers listed under jdelog.rootLogger.
	 * The first token of that list is the root logger level.
	 */
	public static void configureRoot(Properties logProperties,JdeLogManagerImpl logManager){

		/* 	 First token of jdelog.rootLogger is the level;
		* the remaining tokens name the handlers
		*/
		String rootLevel= null;

		// e.g. "WARN,FILE,CONSOLE" gives level WARN and handlers FILE and CONSOLE. Tokens are not
		// trimmed, so "WARN, FILE" names a handler " FILE" and reads keys containing that space.
		String rootString = logProperties.getProperty("jdelog.rootLogger");
		if(rootString != null) 
		{ 
			StringTokenizer rootTokenizer = new StringTokenizer(rootString.trim(), ",");
			if(rootTokenizer.hasMoreTokens()) 
			{
				rootLevel = rootTokenizer.nextToken();
			}
	
			   //Cleaning all handlers 
			((JdeLogger)logManager.getE1RootLogger()).removeAllHandlers();
	
			// Handlers were cleared before any new one is added, so reconfiguring replaces them
			// rather than duplicating them. The level is set only inside this loop, so a value
			// holding just a level token leaves the root logger with no handlers and its earlier
			// level.
			while(rootTokenizer.hasMoreTokens()) 
			{
			   String appenderName = rootTokenizer.nextToken();
		
			   // A missing key leaves classname null; configureHandlers then fails to load it and
			   // falls back to the file handler.
			   String classname = logProperties.getProperty(HANDLER_PREFIX+appenderName);
			   
			   if(classname != null)
			          classname = classname.trim();
		
			    ((JdeLogger)logManager.getE1RootLogger()).setLevel(getLogLevel(rootLevel)); 
			   // A fresh component description for each handler, which configureHandlers fills in
			   // and appends to sLogComponents.
			   sLogcomponent = new JdeLogComponent(((JdeLogger)logManager.getE1RootLogger()).getName());
			   configureHandlers(logProperties,appenderName, classname,(JdeLogger)logManager.getE1RootLogger());
		   }
		}
		else
		{
			((JdeLogger)logManager.getE1RootLogger()).removeAllHandlers();
			sLogcomponent = new JdeLogComponent(((JdeLogger)logManager.getE1RootLogger()).getName());
			((JdeLogger)logManager.getE1RootLogger()).setLevel(getLogLevel("ERROR")); 
			// With no jdelog.rootLogger the root logger gets ERROR and one handler named JDELOG;
			// Class.forName(null) throws NullPointerException, so this builds a file handler from
			// jdelog.handler.JDELOG keys.
			configureHandlers(logProperties,"JDELOG", null,(JdeLogger)logManager.getE1RootLogger());
		}
	  
	}

	public static void configureHandlers(Properties logProperties,String handlerName, String handlerClassName , JdeLogger logger)
	{

		Object handler = null;
		int DEFAULT_MAX_BACKUP = 1;
		String e1Prop1File,e1Prop1Level,e1Prop1Format,e1Prop1Append,e1Prop1MBackupIndex,e1Prop1MFileSize,e1Prop1Target,e1Prop1Company,e1Prop1Host, e1UserLogging, e1Component;
		// Default port, kept when the Port key is missing or not a number.
		int e1Prop1Port = 9090;
		e1Prop1Company=e1Prop1File = e1Prop1Level = e1Prop1Format = e1Prop1Append = e1Prop1MBackupIndex = e1Prop1MFileSize = e1Prop1Target = e1Prop1Host = e1UserLogging= e1Component = null;

		   try
			{
			// Any failure here, including a null or unknown class name, falls back to FileHandler;
			// if that also fails, the handler stays null, the first exception is printed, and the
			// method ends in the "not recognized" branch.
			handler = Class.forName(handlerClassName).newInstance();
			}
			catch (Exception e) {
				System.err.println("Handler class configured for logger [" + logger.getName() + "]" + " not found. Default is File Handler");
				try
				{
				  handler = Class.forName("com.brivoza.base.logging.log4j.FileHandler").newInstance();
				}
				catch (Exception fhe)
				{
				   e.printStackTrace(System.err);
				}
			}
			
		if (handler instanceof FileHandler)
		{
			// Builds "_" plus year, two-digit month and two-digit day; Calendar months start at 0,
			// hence the +1, so month 3 day 5 gives "_<year>0305". A non-blank server-name system
			// property goes in front: "_<server>_<year>0305".
			Calendar ctime=java.util.Calendar.getInstance();
			int d=ctime.get(java.util.Calendar.DATE);
			int m=ctime.get(java.util.Calendar.MONTH )+1;
			int y=ctime.get(java.util.Calendar.YEAR);
			String cm =Integer.toString(m);
			if(m<=9) cm="0"+cm;
			String cd=Integer.toString(d);
			if(d<=9) cd="0"+cd;
			String sDate = "_"+y+cm+cd;
			String sName = System.getProperty("com.psft.srv.name");// check to see if server name has to be added
			if(sName != null && sName.trim().length()>0)
				 sDate = "_"+sName.trim()+sDate;

			e1Prop1File = logProperties.getProperty(HANDLER_PREFIX +  handlerName+ ".File");
			// The cloneId system property, when set, goes into the file name after the user id.
			String tmp = System.getProperty("cloneId");
			e1Prop1Company = logProperties.getProperty(HANDLER_PREFIX +  handlerName+ ".USERID");
			// The USERID key alone sets the flag here, overriding what configureUserHandler set
			// before the call; the id is upper-cased for file names and filters.
			if(null == e1Prop1Company) {
				sUserconfig = false;
			} else {
				sUserconfig = true;    //user specific configuration, so file name must be modified
				e1Prop1Company = e1Prop1Company.toUpperCase();
			}
			
			// Without a File key the name is built in the current directory from the user id or,
			// otherwise, the handler name, e.g. handler FILE gives ".\FILE_<year>0305_%g.log".
			if(e1Prop1File == null)
			{
				if(sUserconfig){
					e1Prop1File = ".\\"+e1Prop1Company+sDate+"_%g.log";
				}else {
					if (sStartdebug)
					    e1Prop1File = ".\\jdedebug" +sDate+"_%g.log";
					else
					    e1Prop1File = ".\\"+handlerName+sDate+"_%g.log";
				}

			}
			else
			{ 
			  e1Prop1File = e1Prop1File.trim();
			  // Everything from ".log" on is dropped and rebuilt, so "logs/jde.log" with USERID "u1"
			  // and cloneId "c1" becomes "logs/jde_U1_c1" + sDate + "_%g.log"; a value without
			  // ".log" is kept whole.
			  int logExtension = e1Prop1File.indexOf(".log");
			  String e1Prop1StringFile = logExtension < 0 ? e1Prop1File : e1Prop1File.substring(0, logExtension);
			 
			  if (e1Prop1Company != null && tmp != null)
			  {
				 e1Prop1File = e1Prop1StringFile + "_" + e1Prop1Company + "_"  + tmp + sDate+"_%g.log";
			  }
			  else if(tmp != null )
			  {
				 e1Prop1File = e1Prop1StringFile + "_" + tmp + sDate+"_%g.log";
			  }
			  else if ( e1Prop1Company != null)
			  {
				e1Prop1File = e1Prop1StringFile + "_" + e1Prop1Company + sDate+"_%g.log";
			  }
			  else
				 e1Prop1File = e1Prop1StringFile +sDate+"_%g.log";
			}


			// Only APP, WARN, DEBUG and SEVERE are accepted, compared upper-cased but untrimmed;
			// anything else, including ERROR, FATAL, null or " DEBUG", becomes WARN. The accepted
			// text is trimmed and mapped by getLogLevel(String), so SEVERE gives ERROR and APP
			// gives INFO.
			e1Prop1Level = logProperties.getProperty(HANDLER_PREFIX +  handlerName+ ".Level");
			String level ="WARN";
			if(e1Prop1Level != null && ("APP".equals(e1Prop1Level.toUpperCase())|| "WARN".equals(e1Prop1Level.toUpperCase())||"DEBUG".equals(e1Prop1Level.toUpperCase()) || "SEVERE".equals(e1Prop1Level.toUpperCase()))){
        		level = e1Prop1Level.trim();
			}
			else{
				System.err.println("Level is unknown for "+ handlerName +", hence set to WARN and level is=="+ e1Prop1Level);
			}
			
			LogLevel debugLevel = getLogLevel(level);
			
			// Trimmed, but compared case-sensitively below: only exactly APPS, TOOLS or
			// TOOLS_THREAD select a pattern; any other value, or none, uses DefaultFormat's
			// no-argument form.
			e1Prop1Format = logProperties.getProperty(HANDLER_PREFIX +  handlerName+ ".Format");
			if(e1Prop1Format != null)
			{
			  e1Prop1Format = e1Prop1Format.trim();
			}

			// Appending is the default; only "false", in any case after trimming, turns it off.
			e1Prop1Append = logProperties.getProperty(HANDLER_PREFIX +  handlerName+ ".Append");
			boolean append = false;
			if(e1Prop1Append == null) append = true;//default IS APPEND
			else if(e1Prop1Append.trim().equalsIgnoreCase("false")){
				append = false;
			}
			else append = true;

			try
			{
			  // The backup count defaults to 1 and is raised to 1 when lower, so "0" or "-3" give
			  // 1. Non-numeric text throws NumberFormatException, which the IOException catch here
			  // does not take, so the method exits before any handler is added.
			  e1Prop1MBackupIndex = logProperties.getProperty(HANDLER_PREFIX +  handlerName+ ".MaxBackupIndex");
			  e1Prop1MFileSize = logProperties.getProperty(HANDLER_PREFIX +  handlerName + ".MaxFileSize");
			  int tFileindx;
			  if(e1Prop1MBackupIndex == null || e1Prop1MBackupIndex.length() == 0)
			  {
				tFileindx = DEFAULT_MAX_BACKUP;//defaults to 1 file if not specified
			  }
			  else
			  {
				e1Prop1MBackupIndex =  e1Prop1MBackupIndex.trim();
				tFileindx = Integer.parseInt(e1Prop1MBackupIndex);
				if(tFileindx < 1){
					tFileindx = DEFAULT_MAX_BACKUP;
				}
			  }
			  // A missing size becomes "10MB", which getIntMaxFileSize turns into 10485760 bytes.
			  if(e1Prop1MFileSize == null || e1Prop1MFileSize.length() == 0) {
				 e1Prop1MFileSize = "10MB";
			  }
				FileHandler fh;
				if(sUserconfig) {
					// The first user id becomes the shared context, which later console and remote
					// handlers also receive while the flag is on.
					if(sContext == null) sContext = e1Prop1Company;
                    fh = new FileHandler(e1Prop1File,append,tFileindx,getIntMaxFileSize(e1Prop1MFileSize),e1Prop1Company);
				} else
			        fh = new FileHandler(e1Prop1File,append,tFileindx,getIntMaxFileSize(e1Prop1MFileSize));
  			  
				String debugString = null;

				if("APPS".equals(e1Prop1Format))
				{
					debugString = "%d{dd MMM yyyy HH:mm:ss,SSS} [%-6p] %x - %m%n";
				}
				else if("TOOLS".equals(e1Prop1Format))
				{
					debugString = "%d{dd MMM yyyy HH:mm:ss,SSS} [Line %L] [%-6p] %x - %m%n";
				}
				else if("TOOLS_THREAD".equals(e1Prop1Format))
				{
					debugString = "%d{dd MMM yyyy HH:mm:ss,SSS} [Line %L] [%t] [%-6p] %x - %m%n";
				}
				DefaultFormat e1format;
				if(debugString == null) e1format = new DefaultFormat(); //default format
				else e1format = new DefaultFormat(debugString); //custom format

				/*	set FileHandler	*/
				fh.setFormatter(e1format);
				//Now check to see if it is to be filtered. If so, filter at this level
				ComponentFilter cf = new ComponentFilter();
				// These two keys decide whether a ComponentFilter is attached; with neither set,
				// the file handler gets no filter.
				e1UserLogging = logProperties.getProperty(HANDLER_PREFIX +  handlerName+ ".USERLOGGING");
				e1Component = logProperties.getProperty(HANDLER_PREFIX +  handlerName+ ".COMPONENT");

				try{
					if(("ALL".equals(e1Component) || null==e1Component || e1Component.length()==0 || e1Component.indexOf("RUNTIME") >=0) && !("DEBUG".equals(level) || "APP".equals(level))){
					}
					// A COMPONENT value that is present, non-empty and not exactly "ALL" restricts
					// output to those components and this user id; USERLOGGING of TRUE, in any
					// case, adds user logging. Otherwise a filter for all components is attached
					// only when USERLOGGING is exactly "TRUE".
					if((!("ALL".equals(e1Component) ||(e1Component == null) || (e1Component.length()<=0)))) 
					{   //only filter if needed
						cf.setComponentTypes(e1Component);
						cf.setUserId(e1Prop1Company);
						fh.setFilter(cf);
						if ("TRUE".equalsIgnoreCase(e1UserLogging)){
							cf.setUserLogging(true);
						}
					}
					else if("TRUE".equals(e1UserLogging))
					{    //filter even if ALL and User Logging
						cf.setComponentType("ALL");
						cf.setUserId(e1Prop1Company);
						cf.setUserLogging(true);
						fh.setFilter(cf);
					}

				}catch(Exception ex){
					// The handler is still added below, keeping any filter set before the
					// exception.
					System.err.println("Filter not found");
				}
				logger.addLogOutputHandler(fh,debugLevel);

				// The description records the built file name and trimmed level, next to the other
				// property strings as read or defaulted.
				JdeLogFile jflog = new JdeLogFile(e1Prop1File,level,e1Prop1Append,e1Prop1MBackupIndex,e1Prop1MFileSize,e1Prop1Format,logger.getName(),e1Component, handlerName,e1UserLogging, e1Prop1Company);

				sLogfiles.put((new Integer(jflog.hashCode())).toString(),jflog);//put the logfile in the hashtable

				// Replaces the component configureRoot created, so this branch also works when no
				// component was set before.
				sLogcomponent = new JdeLogComponent(logger.getName());
				sLogcomponent.setJdeLogFile(jflog);

			}
			  catch(IOException ioe)
			{
			  // A failing FileHandler constructor is printed; no handler is added and no file is
			  // recorded, but the current component is still appended below.
			  ioe.printStackTrace(System.err);
			}

		}
		else if(handler instanceof ConsoleHandler)
		{
			// Trimmed, then mapped by getLogLevel(String), so a missing Level gives FATAL; unlike
			// the file branch, ERROR and FATAL are accepted here.
			e1Prop1Level = logProperties.getProperty(HANDLER_PREFIX +  handlerName+ ".Level");
			if(e1Prop1Level != null)
		    {
			   e1Prop1Level = e1Prop1Level.trim();
			}
			LogLevel debugLevel = getLogLevel(e1Prop1Level);

		    e1Prop1Target = logProperties.getProperty(HANDLER_PREFIX +  handlerName+ ".Out");

			// The default target is the text "System.out"; the value is trimmed only for the
			// handler, and the component records it as read.
			if(e1Prop1Target == null || e1Prop1Target.length() == 0)
			{
			  e1Prop1Target = "System.out";
			}

			ConsoleHandler ch;
			
			if(sUserconfig){
				 ch = new ConsoleHandler(e1Prop1Target.trim(),debugLevel,sContext);
			} else
			  ch = new ConsoleHandler(e1Prop1Target.trim(),debugLevel);

			logger.addLogOutputHandler(ch,debugLevel);

			// Needs sLogcomponent to be set, as configureRoot does before each call; with no
			// component yet this throws NullPointerException.
			sLogcomponent.setConsoleParams(e1Prop1Target, debugLevel.toString());
		}
		
		else if(handler instanceof RemoteHandler)
		{
		
			e1Prop1Host = logProperties.getProperty(HANDLER_PREFIX +  handlerName+ ".Host");
			String remotePort = logProperties.getProperty(HANDLER_PREFIX +  handlerName + ".Port");
			try{
				if( remotePort != null){
					remotePort = remotePort.trim();
				}
				// Integer.parseInt throws NumberFormatException for null as well as bad text, so
				// both keep port 9090 and print the message.
				e1Prop1Port = Integer.parseInt(remotePort);
			}
			catch(NumberFormatException nfe){
				System.err.println("Port number for remote server is invalid" + remotePort);
			}

			e1Prop1Level = logProperties.getProperty(HANDLER_PREFIX +  handlerName+ ".Level");
			if(e1Prop1Level != null)
		    {
			   e1Prop1Level = e1Prop1Level.trim();
			}
			// The same rule as the console branch: a missing Level gives FATAL.
			LogLevel debugLevel = getLogLevel(e1Prop1Level);

			try
			{              
			  RemoteHandler ip;
			  // Only the user-configured path passes the level and context to the handler; the
			  // other constructor gets host and port alone, and the level is used only when
			  // registering it.
			  if (sUserconfig) {
				  ip = new RemoteHandler(e1Prop1Host,e1Prop1Port,debugLevel,sContext);
			  } else
			      ip = new RemoteHandler(e1Prop1Host,e1Prop1Port);
			  logger.addLogOutputHandler(ip,debugLevel);
 			  // Records the port string as read, which may be null or differ from the port
 			  // actually used.
 			  sLogcomponent.setRemoteParams(e1Prop1Host, remotePort, debugLevel.toString());
			}
			catch(IOException ioe)
			{
			  // A setup failure is printed, and no remote handler is added.
			  ioe.printStackTrace(System.err);
			}
		}
		else
		{
		  // Reached for a class that is none of the three handler types, or when no handler could
		  // be created.
		  System.err.println("Handler configured for root is not recognized");
		}
		// Runs on every path, so each call adds one element; the same object is added again when
		// no branch replaced it.
		sLogComponents.addElement(sLogcomponent);
	}

	/*
	* Saves the properties object to the given file, overwriting it.
	*/
	public static void jdeSaveProperties(Properties props, String fname) {
		try {
			// Opening with append false truncates the file; Properties.store with a null comment
			// writes only its timestamp comment line before the entries.
			FileOutputStream fos = new FileOutputStream(fname,false);
			props.store(fos, null);
			fos.close();
		}
		catch (FileNotFoundException fe) {
			// FileNotFoundException is a subclass of IOException, so this more specific catch must
			// come first.
			System.err.println("Error saving properties object to a file. "+fname + fe);
		}
		catch (IOException ioe) {
			System.err.println("Error saving properties object to a file. "+fname + ioe);
		}
	}
	
	public static long getReloadInterval() {
		// Reads the shared properties, so a file must have been loaded through getProperties(file)
		// first. A missing key gives null, which throws NumberFormatException just like
		// non-numeric text, so the result is -1; "0" returns 0.
		String value = sProps.getProperty("jdelog.reloadInterval");
		long time = 0;
		try {
			time = new Long(value);
		}
		catch(NumberFormatException e)
		{
			System.out.println("Reload time in properties file is not found. Properties file will not be checked for update.");
			return -1;
		}
		return time;
	}
	
	/**
	 * Returns the live table, so callers see later additions and can change it; clearLogFiles
	 * empties this same object.
	 */
	public static Hashtable getLogFiles() {
		return sLogfiles;
	}
	public static Vector getLogComponents() {
		return sLogComponents;	
	}
	public static Properties getProperties() {
		return sProps;
	}
	
	public static void clearLogFiles() {
		sLogfiles.clear();
	}
	public static void clearLogComponents() {
		sLogComponents.removeAllElements();
	}
	
	/*
	* Returns the number of the Component which triggered this message, based on its package name.
	* The first matching prefix wins.
	*/
	public static int getComponentNum(String eventLine) {
		// The first matching prefix wins, so narrower packages are tested before the ones
		// containing them: the runtime generator prefix gives 37 before runtime gives 5, jasbase
		// gives 8 before jas gives 7, and the base threadpool, database and spec prefixes give 15,
		// 23 and 38 before plain base gives 22. A line starting with PERFMON gives 21. No match
		// gives 0, and null throws NullPointerException.
		int component = 0;
		if(eventLine.startsWith("com.brivoza.system.lib"))
			component = 1;
		else if(eventLine.startsWith("com.brivoza.system.net"))
			component = 2;
		else if(eventLine.startsWith("com.brivoza.system.kernel"))
			component = 3;
		else if(eventLine.startsWith("com.brivoza.system.jdbc"))
			component = 4;
		else if(eventLine.startsWith("com.brivoza.runtime.generator"))
			component = 37;
		else if(eventLine.startsWith("com.brivoza.runtime"))
			component = 5;
		else if(eventLine.startsWith("com.brivoza.saw"))
			component = 6;
		else if(eventLine.startsWith("com.brivoza.jasbase"))
			component = 8;
		else if(eventLine.startsWith("com.brivoza.jas"))
			component = 7;
		else if(eventLine.startsWith("com.brivoza.system.xml"))
			component = 9;
		else if(eventLine.startsWith("com.brivoza.owhtml"))
			component = 10;
		else if( eventLine.startsWith("com.brivoza.owportal") ||eventLine.startsWith("com.brivoza.owportal") || eventLine.startsWith("com.peoplesoft.cpportal")||eventLine.startsWith("com.peoplesoft.portal")||eventLine.startsWith("com.peoplesoft.cur")||eventLine.startsWith("com.peoplesoft.e1.portlet"))
			component = 11;
		else if(eventLine.startsWith("com.brivoza.redirector"))
			component = 12;
		else if(eventLine.startsWith("com.brivoza.interop"))
			component = 13;
		else if(eventLine.startsWith("com.brivoza.services"))
			component = 14;
		else if(eventLine.startsWith("com.brivoza.base.util.threadpool"))
			component = 15;
		else if(eventLine.startsWith("com.brivoza.taskexplorer"))
			component = 16;
		else if(eventLine.startsWith("com.brivoza.bpm") || eventLine.startsWith("com.brivoza.bpmweb"))
			component = 17;
		else if(eventLine.startsWith("com.brivoza.apfastpath"))
			component = 18;
		else if(eventLine.startsWith("com.brivoza.supportassistant"))
			component = 19;
		else if(eventLine.startsWith("com.peoplesoft.e1.container"))
			component = 20;
		else if(eventLine.startsWith("PERFMON"))
			component = 21;
		else if (eventLine.startsWith("com.brivoza.database") || eventLine.startsWith("com.brivoza.base.database"))
		component = 23; //JDBJ
		else if (eventLine.startsWith("com.peoplesoft.pt.e1.base.metadata") || eventLine.startsWith("com.peoplesoft.pt.e1.metadata"))
		component = 25;
		else if (eventLine.startsWith("com.peoplesoft.e1.appsdk") || eventLine.startsWith("com.peoplesoft.e1.datastructures") || eventLine.startsWith("com.peoplesoft.e1.bsfn"))
		component = 27;     //application Logic
		else if (eventLine.startsWith("com.peoplesoft.pt.e1.bizcontainer"))
		component = 28;    //Business Logic
		else if (eventLine.startsWith("com.peoplesoft.pt.e1.codegeneration"))
		component = 29;  //Code Generation
		else if (eventLine.startsWith("com.peoplesoft.e1.menu"))
		component = 26;   //E1Menu
		else if (eventLine.startsWith("com.peoplesoft.pt.e1.common.events") || eventLine.startsWith("com.peoplesoft.pt.e1.server.enterprise.events"))
		component = 30;    //event processor
		else if (eventLine.startsWith("com.peoplesoft.pt.tokengenerator"))
		component = 31;    //Java Token
		else if (eventLine.startsWith("com.peoplesoft.oet"))
		component = 32;     //OET
		else if (eventLine.startsWith("com.peoplesoft.pt.e1.server.tran.pimsync"))
		component = 33;    //PimSync
		else if (eventLine.startsWith("com.peoplesoft.pt.e1.ppm"))
		component = 36;   //ppm
		else if (eventLine.startsWith("com.peoplesoft.pt.e1.textsearch"))
		component = 34;    //TextSearch
		else if (eventLine.startsWith("com.peoplesoft.webgui") || eventLine.startsWith("com.peoplesoft.e1.js") || eventLine.startsWith("com.peoplesoft.epwebgui"))
		component = 35;    //WebGUI
		else if(eventLine.startsWith("com.brivoza.base.spec"))
		component = 38;
		else if(eventLine.startsWith("com.brivoza.base"))
		component = 22;
		else if (eventLine.startsWith("com.peoplesoft")) component = 24; //remaining com.peoplesoft packages
		else if (eventLine.startsWith("oracle.e1.tools.sccr")) component = 39; //BSSVFRAMEWORK
		else if (eventLine.startsWith("com.oracle.fis.op")) component = 40; //OPINBOUND
		else if (eventLine.startsWith("oracle.e1.tools.rssutil")) component = 41; //RssUtil
		else if(eventLine.startsWith("com.brivoza.pkgbld"))
        component = 44;
		// The numbers match the SYS_ constants, e.g. 37 is SYS_GENERATOR and 23 is SYS_JDBJ.
		return component;
	}
	/*
	*Retrieves the String representation of the component.
	*/
	public static String getComponentName(int type, String eventLine) {
		String tmp = "";
		// Labels have trailing spaces for padding. Type 0, and any value with no case, such as 46
		// or SYS_ALL, gives "[" + eventLine + "]", e.g. (0, "x.y.Z") gives "[x.y.Z]".
		switch(type) {
			case 0: tmp = "["+eventLine+"]";break;
			case 1: tmp = "[LIB]             ";break;
			case 2: tmp = "[NET]             ";break;
			case 3: tmp = "[KERNEL]          ";break;
			case 4: tmp = "[JDBC]            ";break;
			case 5: tmp = "[RUNTIME]         ";break;
			case 6: tmp = "[SAW]             ";break;
			case 7: tmp = "[JAS]             ";break;
			case 8: tmp = "[JASBASE]         ";break;
			case 9: tmp = "[XML]             ";break;
			// Type 10 is labelled HTML, not OWHTML.
			case 10: tmp = "[HTML]            ";break;
			case 11: tmp = "[OWPORTAL]        ";break;
			case 12: tmp = "[REDIRECTOR]      ";break;
			case 13: tmp = "[INTEROP]         ";break;
			case 14: tmp = "[SERVICES]        ";break;
			case 15: tmp = "[THRDPOOL]        ";break;
			case 16: tmp = "[TE]              ";break;
			case 17: tmp = "[BPM]             ";break;
			case 18: tmp = "[AUTOPILOT]       ";break;
			case 19: tmp = "[SUPPORTASSISTANT]";break;
			case 20: tmp = "[MAFLETCONTAINER] ";break;
			case 21: tmp = "[PERFMON]         ";break;			
			case 22: tmp = "[BASE]            ";break;
			case 23: tmp = "[JDBJ]            ";break;
			case 24: tmp = "[PEOPLESOFT]      ";break;
			case 25: tmp = "[METADATA]        ";break;
			case 26: tmp = "[E1MENU]          ";break;
			case 27: tmp = "[APPLOGIC]        ";break;
			case 28: tmp = "[BIZLOGIC]        ";break;
			case 29: tmp = "[CODEGEN]         ";break;
			case 30: tmp = "[EVENTPROCESSOR]  ";break;
			case 31: tmp = "[JAVATOKEN]       ";break;
			case 32: tmp = "[OET]             ";break;
			case 33: tmp = "[PIMSYNC]         ";break;
			case 34: tmp = "[TEXTSEARCH]      ";break;
			case 35: tmp = "[WEBGUI]          ";break;
			case 36: tmp = "[PPM]             ";break;
			case 37: tmp = "[GENERATOR]       ";break;
			case 38: tmp = "[SPEC]            ";break;
			case 39: tmp = "[BSSVFRAMEWORK]    ";break;
			case 40: tmp = "[OPINBOUND]    ";break;
			case 41: tmp = "[RSSUTIL]    ";break;
			case 42: tmp = "[MANAGEMENT]      ";break;
			case 43: tmp = "[METRICS]         ";break;
			case 44: tmp = "[PACKAGEBUILD]      ";break;
			case 45: tmp = "[BI]      ";break;
			case 47: tmp = "[Related Info]      ";break;


			default: tmp = "["+eventLine+"]";break;
		}
		return tmp;
	}
	
	public static String[] getSCompList() {
		// Returns the array itself, so changes by the caller show here; setSCompList likewise
		// keeps the caller's array without copying it.
		return sCompList;
	}
	public static void setSCompList(String[] compList) {
		sCompList = compList;
	}
	
	//User specific configuration: always configures a FileHandler
	public static void configureUserHandler(Properties logProperties,String prop1str, JdeLogManagerImpl logManager)
	{
		// configureHandlers resets this flag from the handler's USERID key, so that key decides
		// user handling; the flag is cleared only after a normal return.
		sUserconfig = true;   //set this flag true for the call duration
		// Always asks for FileHandler, so the file branch runs unless that class fails to load.
		configureHandlers(logProperties,prop1str, "com.brivoza.base.logging.log4j.FileHandler",(JdeLogger)logManager.getE1RootLogger());		
		sUserconfig = false;   //set this flag false after call complete

	}
	
	/*
	*  private method to convert a memory size string (MB, GB, KB or plain bytes) to integer form
	*/
	private static int getIntMaxFileSize(String strMaxMem)
	{
		int ret = 0; // error return
		// Null or empty input returns 0, not the 10MB default used for parse failures.
		if (strMaxMem==null || (strMaxMem.length()<=0)) {
			return ret;
		}
		// Upper-casing lets units match in any case, so "512kb" works. The text before the unit
		// must be only digits, so "10 MB" fails to parse and gets the default.
		strMaxMem = strMaxMem.trim().toUpperCase();
		try {
			int i=0, value=0;
			// Units are tried as MB, then GB, then KB, then a plain number; each later test runs
			// only while i <= 0. A unit at index 0, such as "MB" alone, gives i = 0, so parsing
			// falls through to the plain number, fails and returns the default.
			if (i<=0) {
				final String sMB = "MB";  
				i = strMaxMem.indexOf(sMB);
				if (i>0) {
					value = Integer.parseInt(strMaxMem.substring(0,i));
					if (value<0)
						value = 0;
					else if (value>Integer.MAX_VALUE/(1024*1024))
						value = Integer.MAX_VALUE/(1024*1024);
					// e.g. "10MB" gives 10 * 1048576 = 10485760. The cap is Integer.MAX_VALUE /
					// 1048576 = 2047, so "5000MB" gives 2146435072; negative numbers give 0.
					ret = value * (1024*1024); 
				}
			}
			if (i<=0) {
				final String sGB = "GB";  
				i = strMaxMem.indexOf(sGB);
				if (i>0) {
					value = Integer.parseInt(strMaxMem.substring(0,i));
					if (value<0)
						value = 0;
					else if (value>Integer.MAX_VALUE/(1024*1024*1024))
						value = Integer.MAX_VALUE;
					else
						value = 1024*1024*1024; 
					ret = value ; 

				}
			}
			if (i<=0) {
				final String sKB = "KB";  
				i = strMaxMem.indexOf(sKB);
				if (i>0) {
					value = Integer.parseInt(strMaxMem.substring(0,i));
					if (value<0)
						value = 0;
					else if (value>Integer.MAX_VALUE/1024)
						value = Integer.MAX_VALUE/1024; 
					// e.g. "512KB" gives 524288; the cap is Integer.MAX_VALUE / 1024 = 2097151,
					// which gives 2147482624 bytes.
					ret = value * 1024; 
				}
			}
			if (i<=0) {
				// A bare number is taken as bytes, so "2048" gives 2048 and "-5" gives 0.
				value = Integer.parseInt(strMaxMem);
				if (value<0)
					value = 0;
				else if (value>Integer.MAX_VALUE)
					value = Integer.MAX_VALUE; 
				ret = value ; 
			}
		}
		catch(RuntimeException exc) {
			// Any parse failure, such as "abc" or a number too large for int like "99999999999MB",
			// gives 10 * 1048576 = 10485760.
			ret = 10 * (1024*1024); // 10MB by default
		}
		
		return ret;
	}

	 /**
	  * Cached Class object of this class.
	  */
	 private static Class logUtilsClass;
	 
	/**
	 * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError.
	 */
	 static Class classForName(String className)
	 {
	     try {
			// Class.forName(String) uses the class loader that defined this class.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// initCause attaches the original exception. Being an Error, it passes through catch
			// (Exception) blocks such as the one in getUrl.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	 }
}
