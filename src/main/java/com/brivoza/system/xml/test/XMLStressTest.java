/*
 * Runs a multi-threaded load test that sends XML request documents to one server host and port and
 * reports timing and error counts for each thread. main parses the options into the static Host,
 * Port and Timeout, and into one XMLUnitTestDocument per -d option. startAllJobs then starts, for
 * each document, an array of XMLUnitTestJob threads, and each thread submits that document
 * numOfIterations times in sequence. Threads of one document share its document object, which
 * reads the file from disk once on first use. main joins every thread, prints the elapsed time and
 * a summary table built from each job's toString, then exits.
 */
package com.brivoza.system.xml.test;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeUtil;
import com.brivoza.system.lib.LogFile;
import com.brivoza.system.net.JdeConnectionManager;
import com.brivoza.system.net.JdeNetConnectFailedException;
import com.brivoza.system.net.JdeNetTimeoutException;
import com.brivoza.system.net.JdeNetUtil;
import com.brivoza.system.xml.XMLRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

	/**
	 * Host, Port and Timeout are static and set once in main before any job thread starts; every
	 * job then reads them when it builds and times out its requests.
	 */
	public class XMLStressTest
{
	
	// -----------------------------------------
	// INNER CLASS - XML UNIT TEST
	// -----------------------------------------
	public static class XMLUnitTestJob extends Thread
	{
		/**
		 * Shared with every other job started for the same document; this job reads its file name
		 * and iteration count and asks it for the request bytes.
		 */
		private XMLUnitTestDocument document;
		private boolean logReply = false;
		private boolean viewReply = false;
		/**
		 * One-based, since startXMLJobs passes i + 1; it appears in log lines and in this job's
		 * log and response file names.
		 */
		private int instanceNum;
		private LogFile log;
		private PrintWriter respFile;
		private String respFileName;
		
		// Status
		private volatile int	currentIteration;
		/**
		 * Written only by this job's own thread, and read by toString when the summary is printed
		 * after the joins.
		 */
		private volatile int	sysErrors;
		private volatile int	appErrors;
		private volatile int	timeoutErrors;
		
		/**
		 * -1 means no timing sample yet; updateTimes replaces minTime on its first sample, and
		 * getAvgTime reports -1 in that state.
		 */
		private volatile long	maxTime;
		private volatile long	minTime;
		private volatile long	avgTime;
		
		/**
		 * Sum of the execute times of requests that returned a reply; requests that threw add
		 * nothing.
		 */
		private volatile long	totalTime;
		
		/**
		 * Substrings searched for in the reply; getXMLDocReturnCode parses the single-quoted
		 * integer that follows them.
		 */
		public final static String ERROR_TAG1 = "returnCode code=";
		public final static String ERROR_TAG2 = "error code=";
		/**
		 * Sentinel results of getXMLDocReturnCode: tag absent, or quotes or number not parseable.
		 */
		public final static int ERROR_TAG_NOT_FOUND = -1;
		public final static int ERROR_CODE_INVALID = -2;

		public XMLUnitTestJob (boolean logReply, boolean viewReply, XMLUnitTestDocument document, int instanceNum)
		{
			this.document = document;
			this.logReply = logReply;
			this.viewReply = viewReply;
			this.instanceNum = instanceNum;
			maxTime = -1;
			minTime = -1;
			avgTime = -1;
			
			// Initialize logger
			if (this.logReply)
			{
				// Each thread gets its own files, e.g. document good1.xml with instance 2 gives
				// good1.xml-2.log and good1.xml-2.xml.
				String logFileName = document.documentFileName + "-" + instanceNum + ".log";
				respFileName = document.documentFileName + "-" + instanceNum + ".xml";

				try
				{
					FileOutputStream fos = new FileOutputStream(logFileName);
					log = new LogFile(fos, 4096);
				}
				catch (IOException ioe)
				{
					System.out.println("Unable to open log file [" + logFileName + "] error:" + ioe.getMessage());
				}

			}
		}
		
		/**
		 * Failures do not stop the loop and the result of performRequest is ignored here; outcomes
		 * are recorded only through the error counters and timing fields.
		 */
		public void run()
		{
			// Start the requested iterations for this document
			if (logReply) log.writeLog(SYS_XMLTEST, "Test Started with document: " + document.documentFileName);

			// Execute the number of requested iterations
			currentIteration = 0;
			while (currentIteration < document.numOfIterations)
			{				
				// Execute request
				performRequest();
				
				// Counts attempted requests, successful or not; toString reports it as the
				// iteration count and getAvgTime divides by it.
				currentIteration++;
			}
			
		}
		
		/**
		 * Builds an XMLRequest from the static Host and Port and the shared document bytes,
		 * executes it, records its time and scans the reply for error codes. Returns true only
		 * when the reply had no error code; each exception path returns false before updateTimes,
		 * so a failed request adds no timing sample.
		 */
		public boolean performRequest ()
		{		
			// Get the XML document data.
			byte xmlDocumentBytes[] = null;
			
			xmlDocumentBytes = document.getXMLDocument();
			// Null means the document file could not be read; this returns without touching any
			// counter.
			if (xmlDocumentBytes == null)
			{
				// Unable to read document
				return false;
			}
	
		 	// Create XML request.			
			XMLRequest xml = new XMLRequest(Host, Port, xmlDocumentBytes);
			
			// Track it!
			if (logReply) log.writeLog(SYS_XMLTEST, "Request #" + currentIteration + " started by instance #" + instanceNum);
			
			// Submit XML request
			String xmlReturnDoc = null;
			boolean success;
			
			try
			{
				// A Timeout of 0 is what displaySystemInfo reports as "Never".
				xml.setTimeout(Timeout);
				xmlReturnDoc = xml.execute();
			}
			catch (JdeNetTimeoutException nte)
			{
			  	String msg = "Request timeout for document " + document.documentFileName;
			  	if (logReply) log.writeLog(SYS_XMLTEST, msg);
			  	sE1Logger.severe(LogUtils.SYS_XML, msg, null, null, nte);
				// Only timeouts are counted; connect failures and other I/O errors return false
				// without incrementing any counter.
				timeoutErrors++;	
				return false;
			}
			catch (JdeNetConnectFailedException nocon)
			{
			  	String msg = "Unable to establish socket connection to host. Are you sure it's running?";
				if (logReply) log.writeLog(SYS_XMLTEST, msg);
				sE1Logger.severe(LogUtils.SYS_XML, msg, null, null, null);
				return false;
			}
			catch (IOException ioe)
			{
				if (logReply) log.writeLog(SYS_XMLTEST, "IOException:" + ioe.getMessage());
				sE1Logger.severe(LogUtils.SYS_XML, "trying xml.execute", null, null, ioe);
				return false;
			}

			// Update times
			updateTimes(xml.getExecuteTime());

			// Determine if document returned successfully
			success = checkForErrors(xmlReturnDoc) ? false : true;
			
			// Log results.
			if (logReply)
			{
				// success is simply the negation of checkForErrors, which has already counted the
				// failure.
				log.writeLog(SYS_XMLTEST, "Request #" + currentIteration + " completed by instance #"
					  	+ instanceNum + " result: " + (success? "success":"failed"));

			  log.writeLog(SYS_XMLTEST, "Execution duration was " + xml.getExecuteTime()
				  	+ "ms " + " (XML reply document follows)");
			}
			
			// If requested, display the returned XML
			if (logReply)
			{
			
				// Print data size
				try
				{
					log.writeLog(SYS_XMLTEST, "XML Reply size " + xmlReturnDoc.length() + " bytes.  Data:\n");
					// Encoded as UTF-8; any exception while logging the reply is swallowed so it
					// cannot change the result of the request.
					log.writeLog(SYS_XMLTEST, xmlReturnDoc.getBytes("UTF8"));
				}
				catch (Exception ignore)
				{
					
				}

			  // write out to a file so we can browse
				int numNulls = 0;
				// Strips trailing NUL characters from the reply before it is written to the
				// response file. The loop assumes the reply is non-null; an empty reply or one
				// made only of NULs is written as an empty file.
				while (numNulls < xmlReturnDoc.length() && xmlReturnDoc.charAt(xmlReturnDoc.length() - 1 - numNulls) == '\000' )
				{
					// For example a reply "<a/>" followed by two NUL characters has length 6, the
					// loop stops with numNulls 2, and "<a/>" is written.
					numNulls++;
				}
				
				try
				{
					// The same file name is reused on every iteration, so after the run it holds
					// only this instance's last reply.
					FileOutputStream fos = new FileOutputStream(respFileName);
					fos.write(xmlReturnDoc.substring(0, xmlReturnDoc.length() - numNulls).getBytes("UTF8"));
					respFile = new PrintWriter(fos);
					respFile.close();
				}
				catch (Exception e)
				{
					
				}
			
				// Nested inside the logReply block, so -w only acts when -l is also given; the
				// file is opened through the Windows command shell, and a launch failure ends the
				// whole process with status -1.
				if (viewReply)
				{
					try
					{
 						Runtime.getRuntime().exec("cmd /c " + respFileName);
					}
					catch (IOException ioe)
					{
						System.out.println("Error: " + ioe);
						System.exit(-1);
					}
				}
			}
			
			return success;

		}
		
		/**
		 * Method to check for errors in the XML document.
		 * @return true if errors were detected and false if no errors were detected.
		 * 
		 */
		boolean checkForErrors(String returnDoc)
		{
			// System errors are checked first; application errors are looked for only when the
			// returnCode result is exactly 0.
			int errorCode;
			int possibleErrorCode;

			
			// System errors
			errorCode = getXMLDocReturnCode(returnDoc, ERROR_TAG1, 0);
			// A reply without any returnCode tag yields -1 here and so counts as a system error,
			// as does -2 for an unparseable code.
			if (errorCode != 0)
			{
				String msg = "FAILED! XML document " + document.documentFileName + 
				" has SYSTEM errors. Return errorCode:" + errorCode;
				if (logReply) log.writeLog(SYS_XMLTEST, msg);
				sE1Logger.severe(LogUtils.SYS_XML, msg, null, null, null);
				sysErrors++;
			}
			else
			{
				// No SYSTEM errors found, check for APPLICATION errors
				possibleErrorCode = getXMLDocReturnCode(returnDoc, ERROR_TAG2, 0);
				// A missing error tag leaves errorCode at 0 and the reply passes; any other
				// result, including -2, becomes an application error. For example, returnCode '0'
				// with error code '7' counts one application error.
				if (possibleErrorCode != ERROR_TAG_NOT_FOUND)
				{
					errorCode = possibleErrorCode;
				}
				
				if (errorCode != 0)
				{
					String msg = "FAILED! XML document " + document.documentFileName + 
					" has APPLICATION errors. Returned errorCode:" + errorCode;
					if (logReply) log.writeLog(SYS_XMLTEST, msg);
					sE1Logger.severe(LogUtils.SYS_XML, msg, null, null, null);
					appErrors++;
				}
			}
			
			// True exactly when one of sysErrors or appErrors was incremented above.
			return errorCode != 0;
				
		}
			  
	
		/**
		 * Returns the first non-zero code found for errorTag at or after startingIndex, skipping
		 * zero codes by recursion. For example "<error code='0'/><error code='5'/>" parses 0,
		 * searches again from the closing quote and returns 5; if every tag holds 0 the result is
		 * 0.
		 */
		int getXMLDocReturnCode(String doc, String errorTag, int startingIndex)
		{
			int indexCount = 0;
			int errorCode = 0;
			
			// Look for return code, example of error tags:
			// <error code='99'>
			// <returnCode code='99'>
			
			// Find tag
			indexCount = doc.indexOf(errorTag, startingIndex);
			if (indexCount == -1)
			{
				return ERROR_TAG_NOT_FOUND;
			}
			
			// Find first quote
			indexCount = doc.indexOf("'", indexCount);
			// The quote is searched from the start of the tag and only single quotes are
			// recognised, so a value in double quotes gives -2 unless a single quote appears later
			// in the document.
			if (indexCount == -1)
			{
				return ERROR_CODE_INVALID;
			}

			// Find second quote
			int secondIndex = doc.indexOf("'", indexCount + 1);
			if (secondIndex == -1)
			{
				return ERROR_CODE_INVALID;
			}

			// Get code
			String errorLevel = doc.substring(indexCount + 1, secondIndex);
			
			// Convert to integer
			int returnCode = 0;
			try
			{
				// For example '99' gives 99, while a value with spaces or letters such as ' 9'
				// throws and yields -2.
				errorCode = Integer.parseInt(errorLevel);
			}
			catch (NumberFormatException nfe)
			{
				return ERROR_CODE_INVALID;
			}
			
			// Look for additional return code in this document.
			if (errorCode == 0)
			{
				// The search restarts after the parsed value, so the same tag is not matched
				// again; recursion depth grows with the number of zero-coded tags.
				returnCode = getXMLDocReturnCode(doc, errorTag, secondIndex);
				// Only tag-not-found maps back to 0; a -2 from a later malformed tag is returned
				// as the result.
				errorCode = returnCode == ERROR_TAG_NOT_FOUND ? 0 : returnCode;
			}
			
			return errorCode;
		}
		
		// STATS
		
		public long getMaxTime()
		{
			return maxTime;
		}
		
		public long getMinTime()
		{
			return minTime;
		}
		
		public long getAvgTime()
		{
			// -1 until at least one timing sample exists.
			if (currentIteration == 0 || minTime == -1)
			{
				return -1;
			}
			else
			{
				// Integer division truncates, e.g. a total of 1000ms over 3 attempts gives 333.
				return totalTime / currentIteration;
			}
		}
		
		/**
		 * Not synchronized; each job calls only its own updateTimes, from its own thread.
		 */
		public void updateTimes (long currentTime)
		{
			// maxTime starts at -1, so the first non-negative sample always replaces it.
			if (maxTime < currentTime)
			{
				maxTime = currentTime;
			}
			if (minTime == -1)
			{
				minTime = currentTime;
			}
			else
			{
				if (minTime > currentTime)
				{
					minTime = currentTime;
				}
			}
			
			totalTime += currentTime;
			
		}
		
		/**
		 * Builds one summary row: instance, iteration count, max, min and average time, then
		 * system, application and timeout error counts, in the order of summaryReport's headers.
		 * NumberFormat uses the default locale with no fraction digits, so grouping separators may
		 * appear, and -1 prints for times with no sample.
		 */
		public String toString()
		{
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			
			StringBuffer instanceStats = new StringBuffer();

			JdeUtil.padLeftString(instanceStats, String.valueOf(instanceNum), 8);
			JdeUtil.padLeftString(instanceStats, String.valueOf(currentIteration), 10);
			
			JdeUtil.padLeftString(instanceStats, nf.format(getMaxTime()), 8);
			JdeUtil.padLeftString(instanceStats, nf.format(getMinTime()), 8);
			JdeUtil.padLeftString(instanceStats, nf.format(getAvgTime()), 8);

			JdeUtil.padLeftString(instanceStats, nf.format(sysErrors), 8);
			JdeUtil.padLeftString(instanceStats, nf.format(appErrors), 8);
			JdeUtil.padLeftString(instanceStats, nf.format(timeoutErrors), 9);
			
			return instanceStats.toString();
		}

	}
	
	// -----------------------------------------
	// INNER CLASS - XML UNIT TEST DOCUMENT
	// -----------------------------------------
	public static class XMLUnitTestDocument
	{
		// Package-private fields
		String 	documentFileName;
		/**
		 * Default 1 when parseDocInfo gets no valid value; numOfThreads sizes the job array in
		 * startXMLJobs.
		 */
		int 	numOfIterations;
		int 	numOfThreads;
		
		// Private fields
		private byte xmlDocument[];
		
		public XMLUnitTestDocument (String docFileName, int numOfIter, int numOfThreads)
		{
			this.documentFileName = docFileName;
			this.numOfIterations = numOfIter;
			this.numOfThreads = numOfThreads;
		}
		
		/**
		 * The file is read on the first call only; threads of the same document wait on this
		 * object while the first one reads. A failed read leaves the field null, so a later call
		 * tries to read again.
		 */
		public byte[] getXMLDocument()
		{
			if (xmlDocument == null)		
			{
				// Get the XML document data.
				synchronized (this)
				{
					if (xmlDocument == null)
					{
						xmlDocument = readXMLDocument();
					}
				}
			}

			return xmlDocument;
			
		}
		
		private byte[] readXMLDocument ()
		{
			byte xmlDocumentBytes[] = null;			
			File xmlDocumentFile = new File(documentFileName);
			FileInputStream xmlDocumentStream = null;
						
			// Read document into a byte array.
			xmlDocumentBytes = new byte[(int)xmlDocumentFile.length()];			
			// The array is sized from File.length before opening; a missing file has length 0 and
			// the FileInputStream constructor then throws, giving null.
			try
			{
				xmlDocumentStream = new FileInputStream(xmlDocumentFile);
				// A single read call fills the array; its returned count is not checked.
				xmlDocumentStream.read(xmlDocumentBytes);
			}
			catch (IOException ioe)
			{
				// Unable to read document
				System.out.println("Unable to read document [" + documentFileName + "] cause:" + ioe);
				xmlDocumentBytes = null;
			}		
			
			return xmlDocumentBytes;
		}

		/**
		 * Parses "file,iterations,threads", e.g. "good2.xml,3,2" gives 3 iterations on 2 threads.
		 * StringTokenizer skips empty tokens, so "a.xml,,2" gives 2 iterations and 1 thread. A
		 * non-numeric value keeps the default of 1, extra tokens are ignored, and an empty string
		 * leaves the file name null.
		 */
		public static XMLUnitTestDocument parseDocInfo (String docInfo) 
		{
			StringTokenizer st;
			String docFileName = null;
			int docIteration = 1;
			int docThreads = 1;
			String docNumber = null;
			
			st = new StringTokenizer(docInfo, ",", false);
			
			if (st.hasMoreElements())
			{
				docFileName = (String)st.nextElement();				
			}
			
			if (st.hasMoreElements())
			{
				docNumber = (String)st.nextElement();
				try
				{
					docIteration = Integer.parseInt(docNumber);
				}
				catch (NumberFormatException nfe)
				{
					System.out.println("Invalid number specified: ["
					 + docNumber + 
					"] value will be ignored.");
				}
			}
			
			if (st.hasMoreElements())
			{
				docNumber = (String)st.nextElement();
				try
				{
					docThreads = Integer.parseInt(docNumber);
				}
				catch (NumberFormatException nfe)
				{
					System.out.println("Invalid number specified: ["
					 + docNumber + 
					"] value will be ignored.");
				}
			}
			
			return new XMLUnitTestDocument(docFileName, docIteration, docThreads);
			
		}	

	}
	
	// -----------------------------------------
	// MAIN XMLTEST METHOD
	// -----------------------------------------
	public final static String SYS_XMLTEST = "XMLTEST";

	// Logger
	private static E1Logger sE1Logger = JdeLog.getE1Logger((XMLStressTest.xmlStressTestClass==null 
	      ? XMLStressTest.xmlStressTestClass=classForName("com.brivoza.system.xml.test.XMLStressTest")
	      : XMLStressTest.xmlStressTestClass).getName());

	// Class fields
	private static String Host;
	/**
	 * -1 means no -p option was given; main then prints the usage message and exits.
	 */
	private static int Port = -1;
	private static int Timeout = 0;
		
	/**
	 * Parses options, validates them, prints the environment and job list, runs all jobs to
	 * completion, prints the summary and exits with status 0.
	 */
	public static void main(String arg[])
	{	
		boolean help = false;
		int optc;
		boolean logReply = false;
		boolean viewReply = false;
		boolean traceOn = false;
		int maxPoolSize = -1;
		Vector xmlCmdLineDocs = new Vector();
		Vector allJobs = new Vector();
		
		// Parse command line: XMLTEST -h <hostname> -p <port> d <documentfilename>

		// -u     help
		// -t     timeout in milliseconds
		
		GetOpt opts = new GetOpt(arg, "vwulh:p:d:t:s:c:v:w:");
		opts.optErr = true;   
		String configName = null;
		 
		parseLoop:
		while ((optc = opts.getopt()) != -1)
		{
			switch ((char)optc)
			{
				case 'u':	// Help
					help = true;
					break;
						
				case 'h':
					Host = opts.optArgGet();
					break;
	
				case 'p':
					Port = opts.processArg(opts.optArgGet(), Port);
					break;
					
				case 't':
					Timeout = opts.processArg(opts.optArgGet(), Timeout);
					break;
					
				case 's':
					maxPoolSize = opts.processArg(opts.optArgGet(), maxPoolSize);
					break;
					
				case 'd':
					
					// Each -d adds one document, so repeating it runs several documents at once.
					XMLUnitTestDocument td = XMLUnitTestDocument.parseDocInfo(opts.optArgGet());
					xmlCmdLineDocs.addElement(td);
					break;
					
				case 'l':	// Log reply
					logReply = true;
					break;
					
				case 'v':	// Verbose tracing
					traceOn = true;
					break;
					
				case 'c':	// Config 
					configName = opts.optArgGet();
					break;
					
				case 'w':	// Start xml viewer
					viewReply = true;
					break;
					
				case '?':
				default:
					// Unknown option stops parsing
					help = true;
					// The labelled break leaves the while loop, not just the switch; help is
					// already set, so usage is printed and the process exits.
					break parseLoop;
			}
		}

		if (configName == null)
			configName = "none";

		// Set before the connection manager and network classes are first used below.
		System.getProperties().put("config_file", configName);

		JdeUtil.getLineSeparator();		
		
		// -1 means -s was not given; 0 is rejected with exit status 0, and any other value is
		// passed to the connection manager.
		if (maxPoolSize != -1)
		{
			if (maxPoolSize == 0)
			{
				System.out.println("Invalid pool size.  Size must be greater then zero.");
				System.exit(0);
			}
			else
			{
				JdeConnectionManager.getManager().setMaxPoolSize(maxPoolSize);
			}
		}

		
		// If help requested or required information is missing, show usage message.
		if (help || Port == -1 || Host == null || xmlCmdLineDocs.size() == 0)
		{
			usageMessage();
			System.exit(0);
		}			
		
		// If additional command line arguments detected, show usage message.
		if (opts.optIndexGet() < arg.length)
		{
			// Arguments left after option parsing are listed by index before the usage message.
			System.out.println("");
			System.out.println("Unknown command line arguments:");

			for (int i = opts.optIndexGet(); i < arg.length; i++)
			{
				System.out.println("argument " + i + " is " + arg[i]);
			}

			usageMessage();
			System.exit(0);
		}		
		
		// Turn on net traces if requested
		if (traceOn)
		{
			JdeNetUtil.traceLog("Trace forced on");
			JdeNetUtil.traceOn(true);
		}
			
		// display environment information
		displaySystemInfo();
		
		// Display startup status
		startupReport(xmlCmdLineDocs);
				
		// Record starting time
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// Taken after the reports are printed, so the elapsed time covers starting the threads
		// through the last join.
		long startTime = System.currentTimeMillis();
		
		// All threads of all documents are started before any join, so every document runs
		// concurrently.
		startAllJobs(xmlCmdLineDocs, allJobs, logReply, viewReply);
		
		System.out.println ("\nTest has started.");
		waitForJobsToComplete(allJobs);
		
		// Record end time
		long endTime = System.currentTimeMillis();
		
		System.out.println("\nTest completed in " + (endTime - startTime) + "ms.");
		
		// Display ending status
		summaryReport(allJobs);
		
		// Exits explicitly once the summary is printed.
		System.exit(0);
	}
	

	/**
	 * Adds one XMLUnitTestJob array per document, in command-line order; waitForJobsToComplete and
	 * summaryReport cast the elements back to arrays.
	 */
	static void startAllJobs(Vector XMLCmdLineDocs, Vector allJobs, boolean logReply, boolean viewReply)
	{
		// Start XML requests to server
		for (Enumeration e = XMLCmdLineDocs.elements(); e.hasMoreElements();)
		{
			allJobs.addElement(startXMLJobs(logReply, viewReply, (XMLUnitTestDocument)e.nextElement()));
		}
	}
	
	/**
	 * Joins in start order; an interrupt prints its trace and abandons the remaining joins.
	 */
	static void waitForJobsToComplete(Vector allJobs)
	{
		// Wait for completion
		try
		{
			for (Enumeration jobsGroups = allJobs.elements(); jobsGroups.hasMoreElements();)
			{
				XMLUnitTestJob[] jobs = (XMLUnitTestJob[])jobsGroups.nextElement();
				for (int i = 0; i < jobs.length; i++)
				{
					jobs[i].join();
				}
			}
		}
		catch (InterruptedException ie)
		{
			ie.printStackTrace();
		}
	}

	public static void displaySystemInfo()
	{
		System.out.println("\nXMLStressTest Environment:" + "\n");		
		System.out.println("Host:      " + Host);
		System.out.println("Port:      " + Port);
		System.out.println("Timeout:   " + 
				(Timeout == 0 ? "Never" : (String.valueOf(Timeout) + "ms")));
		// Shows the pool size actually in effect, after any -s value was applied.
		System.out.println("Pool Size: " + JdeConnectionManager.getManager().getMaxPoolSize());
	}

	/**
	 * The line buffer is reused and cleared with setLength after each document.
	 */
	public static void startupReport(Vector xmlCmdLineDocs)
	{
		XMLUnitTestDocument td = null;
		StringBuffer line = new StringBuffer();

		System.out.println("\nXMLStressTest Jobs:" + "\n");		
		System.out.println("Threads  Iterations  Document Filename");
		System.out.println("-------  ----------  -----------------");
		
		for (Enumeration e = xmlCmdLineDocs.elements(); e.hasMoreElements();)
		{
			td = (XMLUnitTestDocument)e.nextElement();			
			JdeUtil.padLeftString(line, String.valueOf(td.numOfThreads), 7);
			JdeUtil.padLeftString(line, String.valueOf(td.numOfIterations), 12);
			line.append("  ");
			line.append(td.documentFileName);
			System.out.println(line.toString());
			line.setLength(0);
		}
	}
	
	/**
	 * Prints each document's file name once, above the row of its first instance, followed by one
	 * indented row per thread.
	 */
	public static void summaryReport(Vector allJobs)
	{
		System.out.println("\nXMLStressTest Summary Report:" + "\n");
		
		final String title1 = "Document";
		final String title2 = "Instance";
		final String title3 = "Iteration";
		final String title4 = "maxTime";
		final String title5 = "minTime";
		final String title6 = "avgTime";
		final String title7 = "sysErrs";
		final String title8 = "appErrs";
		final String title9 = "timeouts";
		
		System.out.println(title1 + " " + title2 + " " + title3 + " "
				+ title4 + " " + title5 + " " + title6 + " "
				+ title7 + " " + title8 + " " + title9);
		
		// Print title dividers
		System.out.println("-------- -------- --------- ------- ------- ------- ------- ------- --------");
		
		for (Enumeration jobGroups = allJobs.elements(); jobGroups.hasMoreElements();)
		{
			XMLUnitTestJob[] jobs = (XMLUnitTestJob[])jobGroups.nextElement();
			for (int i = 0; i < jobs.length; i++)
			{
				XMLUnitTestJob job = jobs[i];
				if (i == 0)
				{
					System.out.println(job.document.documentFileName);
				}
				System.out.print("         ");
				System.out.println(job);
			}
		}	
	}
	
	public static void usageMessage()
	{
		System.out.println("\nUsage: XMLStressTest -h <hostname> -p <port> -d <xmlFile>,<n>,<t> [options]");
		System.out.println();
		System.out.println("Required:");
		System.out.println("-h <hostname>        -- Name of OneWorld server (required).");
		System.out.println("-p <port>            -- Port number of OneWorld server (required).");
		System.out.println("-d <xmlFile>,<n>,<t> -- XML document request. This option can be repeated for");
		System.out.println("                        multiple documents.");
		System.out.println("                          <xmlFile> name of the document to submit (required).");
		System.out.println("                          <n> number of time to execute document");
		System.out.println("                              per thread (default is 1).");
		System.out.println("                          <t> number of threads to execute this");
		System.out.println("                              document (default is 1).");
		
		System.out.println("Options:");
		System.out.println("-t <milliseconds>    -- Timeout value, milliseconds to wait for XML requests");
		System.out.println("                        (default is infinite).");
		System.out.println("-s <maxPoolSize>     -- Maximum number of connection made to host (pool size)");
		System.out.println("-c <filename>        -- Configuration file name.");
		System.out.println("-l                   -- Log reply documents to a file (default is off).");
		System.out.println("-v                   -- Verbose mode (display JDENET messages).");
		System.out.println("-w                   -- Launch a XML viewer automatically.");
		System.out.println("\n\n");
		System.out.println("Examples:");
		System.out.println("XMLStressTest -h e1server.example -p 6022 -d good1.xml");
		System.out.println("XMLStressTest -h e1server.example -p 6022 -d good1.xml,5");
		System.out.println("XMLStressTest -h e1server.example -p 6022 -d good1.xml,1,3 -t 15000");
		System.out.println("XMLStressTest -h e1server.example -p 6022 -d good1.xml,2 -d good2.xml,3,2 -d test.xml");
	}
	
	/**
	 * Each thread starts as soon as it is created, numbered 1 to numOfThreads; a count of 0 gives
	 * an empty array, and a negative count makes the allocation throw NegativeArraySizeException.
	 */
	public static XMLUnitTestJob[] startXMLJobs (boolean logReply, boolean viewReply, XMLUnitTestDocument doc)
	{
		XMLUnitTestJob rvJobs[] = new XMLUnitTestJob[doc.numOfThreads];
		
		for (int i = 0; i < doc.numOfThreads; i++)
		{
			rvJobs[i] = new XMLUnitTestJob(logReply, viewReply, doc, i + 1);
			rvJobs[i].start();
		}
		
		return rvJobs;
	}

	/**
	 * Cache for the class lookup used when the static logger is created; it is set by that
	 * initializer.
	 */
	static Class xmlStressTestClass;

	// Loads a class by name, reporting a missing class as NoClassDefFoundError.
	static Class classForName (String className)
	{
	  try
	  {
	  return Class.forName(className);
	  }
	  catch (ClassNotFoundException e)
	  {
	  	// initCause keeps the ClassNotFoundException as the cause of the error it throws.
	  	throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	  }
	}


}
