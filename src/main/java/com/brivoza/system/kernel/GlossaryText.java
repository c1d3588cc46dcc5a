package com.brivoza.system.kernel;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.HAP;
import com.brivoza.system.lib.JdeProperty;
import com.brivoza.system.lib.JdeUtil;
import com.brivoza.system.lib.cache.CacheGroup;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetUtil;
import com.brivoza.system.net.JdeUnicodePacket;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Class GlossaryText is used to retrieve the Glossary Text / AlphaDescription / Dyanamic Description
 * String. It can be used to 
 * view the Glossary Text / Alpha or the Dynamic description associated with any DDItem. 
 */
public class GlossaryText {

        private static E1Logger sE1Logger =
                JdeLog.getE1Logger(classForName("com.brivoza.system.kernel.GlossaryText").getName());

        /** The Constant  JDEMSGERRORITEM. message number of the retrieval function on the UBE kernel */

        final static int JDEMSGERRORITEM = 376;
        


        /** The Constant JDEMSGERRORITEM_NEW. message number of the retrieval function on the Call Object kernel */
        final static int JDEMSGERRORITEM_NEW = 950;

       
        

        /** The Constant DDT_ALPHA_DESC. identifier for the dd text calls - alpha description */

        final static String DDT_ALPHA_DESC = "A";

        /** The Constant DDT_GLOSSARY. identifier for the dd text calls - glossary */

        final static String DDT_GLOSSARY = "H";
        
        
        /** The Constant DDT_ROW_DESC. identifier for the dd text calls - row desc */
        final static String DDT_ROW_DESC="R";
        
        
        
        /** The Constant DDT_COL_TITLE. identifier for the dd text calls - col title */
        final static String DDT_COL_TITLE="C";
       
        
        /** The Constant CACHE_SEPARATOR. separator used in forming the key for cache */

        private static final String CACHE_SEPARATOR = "_";
        
        /** The glossary text time. The life cycle for glossary text object in cache */
         
        private static long glossaryTextTime =  JdeProperty.getProperty("CACHE", "GlossaryText", 7200 * 1000);
        
        /** The glossary text group. */
        private static CacheGroup glossaryTextGroup = 
        	new CacheGroup("GlossaryText", glossaryTextTime, glossaryTextTime, CacheGroup.NORMAL);
        
        /** The alpha description group. */
        private static CacheGroup alphaDescriptionGroup = 
        	new CacheGroup("AlpahDescription", glossaryTextTime, glossaryTextTime, CacheGroup.NORMAL);
        
        /** The col title group. */
        private static CacheGroup  colTitleGroup= 
        	new CacheGroup("ColTitle", glossaryTextTime, glossaryTextTime, CacheGroup.NORMAL);
		
        /** The row description group. */
        private static CacheGroup rowDescriptionGroup = 
        	new CacheGroup("rowDescription", glossaryTextTime, glossaryTextTime, CacheGroup.NORMAL);
		
		
        

        /**
         * Gets the alpha description for the set of DDItem names passed to it. It would
         * invoke the server if any of the DDItems is not found in the local cache.
         * The information received from the server will be cached locally.
         * 
         * @param ddItemNames :Array of DDItem names for the corresponding Description is desired
         * @param values the values
         * @param remoteEnv :Handle to send the request to
         * @param userEnv :UserEnvironment object holding the information about the environment
         * 
         * @return String[] - Array of the respective alpha descriptions for the DDItem names 
         * queried.
         * 
         * @throws CallObjectTimeoutException : CallObject time out process does not process successfully
         * @throws CallObjectException : Call object process does not process successfully
         */
        
    	public static String[] getAlphaDescription(String[] ddItemNames,  String[] values, RemoteEnv remoteEnv, UserEnv userEnv)
                        throws CallObjectTimeoutException, CallObjectException {
        	int numNames = ddItemNames.length;
        	int numDDNames = values.length;

    		if (numNames == 0 || numDDNames == 0 || numNames != numDDNames)
    			throw errorLog(new CallObjectException("Invalid input to getAlphaDescription"));
    		
                return doRetrieveGlossary(ddItemNames, values, DDT_ALPHA_DESC, remoteEnv, userEnv);
        	
        	
        }
        
        /**
         * Gets the alpha description for the DDItem passed to it. It would
         * invoke the server if the DDItem is not found in the local cache.
         * 
         * @param ddItemName :DDItem name for the corresponding Description is desired
         * @param values the values
         * @param remoteEnv :Handle to send the request to
         * @param userEnv :UserEnvironment object holding the information about the environment
         * 
         * @return String -The alpha description for the DDItem.
         * 
         * @throws CallObjectTimeoutException : CallObject time out process does not process successfully
         * @throws CallObjectException : Call object process does not process successfully
         */
        public static String getAlphaDescription(String ddItemName, String values, RemoteEnv remoteEnv, UserEnv userEnv)
                        throws CallObjectTimeoutException, CallObjectException {
        	String[] ddItemNames = new String[] {ddItemName};
    		String[] result = getAlphaDescription(ddItemNames, new String[] {values}, remoteEnv, userEnv);
            return result[0];
                
        }
        
    	
        /**
         * Gets the glossary text for the set of DDItem names passed to it. It would
         * invoke the server if any of the DDItems is not found in the local cache.
         * The information received from the server will be cached locally.
         * 
         * @param ddItemNames :Array of DDItem names for the corresponding Description is desired
         * @param values the values
         * @param remoteEnv :Handle to send the request to
         * @param userEnv :UserEnvironment object holding the information about the environment
         * 
         * @return String[] - Array of the respective glossary text for the DDItem names 
         * queried.
         * 
         * @throws CallObjectTimeoutException : CallObject time out process does not process successfully
         * @throws CallObjectException : Call object process does not process successfully
         */
    	public static String[] getGlossaryText(String[] ddItemNames,  String[] values, RemoteEnv remoteEnv, UserEnv userEnv)
                        throws CallObjectTimeoutException, CallObjectException {
        	if (ddItemNames.length == 0)
    			throw errorLog(new CallObjectException("Invalid input to getGlossaryText"));
        	
        	return doRetrieveGlossary(ddItemNames, values, DDT_GLOSSARY, remoteEnv, userEnv);
        }

    	/**
         * Gets the glossary text for the DDItem passed to it. It would
         * invoke the server if the DDItem is not found in the local cache.
         * 
         * @param ddItemName :DDItem name for the corresponding Description is desired
         * @param values the values
         * @param remoteEnv :Handle to send the request to
         * @param userEnv :UserEnvironment object holding the information about the environment
         * 
         * @return String -The glossary text for the DDItem.
         * 
         * @throws CallObjectTimeoutException : CallObject time out process does not process successfully
         * @throws CallObjectException : Call object process does not process successfully
         */
        public static String getGlossaryText(String ddItemName,  String values,RemoteEnv remoteEnv, UserEnv userEnv)
                        throws CallObjectTimeoutException, CallObjectException {
        	String[] ddItemNames = new String[] {ddItemName};
        	String[] value=new String[] {values};
    		String[] result = getGlossaryText(ddItemNames,value, remoteEnv, userEnv);
            return result[0];
                
        }
    	/**
         * Gets the dd text of the given type for the DDItem passed to it. It would
         * invoke the server if the DDItem is not found in the local cache.
         *
         * @param ddItemName :DDItem name for the corresponding Description is desired
         * @param ddtCode :The type of dd text desired
         * @param remoteEnv :Handle to send the request to
         * @param userEnv :UserEnvironment object holding the information about the environment
         *
         * @return String -The dd text for the DDItem. If the text is
         * not available then null String is returned.
         *
         * @throws CallObjectTimeoutException : CallObject time out process does not process successfully
         * @throws CallObjectException : Call object process does not process successfully
         */
        public static String getDDText( String ddItemName, String ddtCode, RemoteEnv remoteEnv, UserEnv userEnv)
                        throws CallObjectTimeoutException, CallObjectException {
        	String[] ddItemNames = new String[] {ddItemName};
        	String[] ddtTemplates = retrieveTemplateFromCache(ddItemNames, ddtCode, userEnv);
        	
			if (ddtTemplates == null) {
				ddtTemplates = retrieveTemplateFromES(ddItemNames, ddtCode, remoteEnv);
				saveTemplateToCache(ddItemNames, ddtTemplates, ddtCode, userEnv);
    		} 
			return ddtTemplates[0];
        }

    
        
        
    	/**
    	 * Clear glossary and description.
    	 * 
    	 * @param ddItem the dd item
    	 * @param userEnv the UserEnv
    	 */
    	public static void clearGlossaryAndDescription(String ddItem, UserEnv userEnv) {
    		ddItem = getDDItemCacheKey(ddItem, userEnv).toString();
    		
    		alphaDescriptionGroup.remove(ddItem);
    		glossaryTextGroup.remove(ddItem);
    	}
        /**
         * This method retrieves the glossary text for the ddItemNames passed to it
         * if they are not found in the local cache. If there are any DDItem Names
         * for which the information is not found in the local cache,
         * it dispatches this request to the Enterprise Server. It also stores the 
         * response received from the ES in the local cache.
         * 
         * @param ddItemNames :The array of dd item names
         * @param values the values
         * @param ddtCode the ddt code
         * @param remoteEnv :Handle to the RemoteEnv that would be used while creating JdeMsg
         * @param userEnv the user env
         * @return String[] : The texts for the DDItem Names with the values filled in.
         * 
         * @throws CallObjectTimeoutException : CallObject time out process does not process successfully
         * @throws CallObjectException : Call object process does not process successfully
         */
        private static String[] doRetrieveGlossary(String[] ddItemNames,String[] values,   String ddtCode, RemoteEnv remoteEnv, UserEnv userEnv)
                        throws CallObjectTimeoutException, CallObjectException {
        	
        	String []ddtTemplates = retrieveTemplateFromCache(ddItemNames, ddtCode, userEnv);
        	
        	
            if (ddtTemplates == null) {
            	
            	ddtTemplates = retrieveTemplateFromES(ddItemNames, ddtCode, remoteEnv);

            	// update the local cache here for the entries
            	saveTemplateToCache(ddItemNames, ddtTemplates, ddtCode, userEnv);
            	
            	if (ddtTemplates[0] == null) {
            		ddtTemplates[0] = " ";
					if (sE1Logger.isDebug()) {
            			StringBuffer buf = new StringBuffer(286);
            			buf.append("doRetrieveGlossary for DDItem: ");
            			buf.append(ddItemNames[0]);
            			buf.append(" is null");
            			sE1Logger.debug(LogUtils.SYS_KERNEL, buf.toString(), null, null, null);	
            		}
            	}
            }
            	return getGlossaryTextJava(ddtTemplates,values);
        }



		/**
		 * This method gets the glossary text from Enterprise Server.
		 *
		 * @param ddItemNames the dd item names
		 * @param ddtCode the ddt code
		 * @param remoteEnv the remote env
		 * @return the string[]
		 * @throws CallObjectTimeoutException the call object timeout exception
		 * @throws CallObjectException the call object exception
		 */
        private static String[] retrieveTemplateFromES(String[] ddItemNames,
				String ddtCode, RemoteEnv remoteEnv) throws CallObjectTimeoutException,
				CallObjectException {
			long defaultTimeout = JdeUtil.getDefaultTimeout();
            JdeMsg callObject  = null;
            String[] glossaryText = null;
			if (sE1Logger.isDebug()) {
				sE1Logger.debug(LogUtils.SYS_KERNEL, new StringBuffer().append("doRetrieve for DDItem started for type- ").append(ddtCode).toString(), null, null, null);
			}

			/*
			 * Try the Call Object kernel first. If the Call Object kernel does not
			 * support the function, fall back to the UBE kernel.
			 */
			boolean isCallObjectFlag = true;
            String charSetEnc = "UTF-16LE";
        	String host = null;
        	int port = 0;

            //Using the Call Object Kernel first
            if (remoteEnv != null ) {
            	Vector rus = remoteEnv.getRemoteUsers();
            	//Get the Host and Port from the remote env
            	host = remoteEnv.getHost();
            	port = remoteEnv.getPort();

            	// Just using the first remote user entry in the Vector.
            	RemoteUser ru = null;
            	if (!rus.isEmpty() ) {
            		ru = (RemoteUser)rus.firstElement();
            	}

            	if(ru != null) {
            		//This is used to call the JDEMSGERRORITEM_NEW
            		JdeMsg JDEMSGERRORITEMMsg = new JdeMsg(
            				remoteEnv.getMsg(), //Message
            				JDEMSGERRORITEM_NEW ,//Message Number
            				2, //Entry Type
            				0 //Handle (local)
            		);
            		JDEMSGERRORITEMMsg.addData(ru.getEnv().getHandle());
            		JDEMSGERRORITEMMsg.addData(ru.getHandle());

            		//Verify the localization code page.
            		String cp = null;
            		if (JdeUtil.isEBCDIC(remoteEnv.codePage)) {
            			cp = JdeUtil.mapEBCDICtoASCIICodePage(remoteEnv.codePage);
            		} else {
            			cp = remoteEnv.codePage;
            		}

            		JDEMSGERRORITEMMsg.addUnicodeData(cp);

            		for (int i = 0, nameLength = ddItemNames.length; i < nameLength; i++) {
        				JDEMSGERRORITEMMsg.addUnicodeData(ddItemNames[i]);
        				JDEMSGERRORITEMMsg.addUnicodeData(ddtCode);
					}

                    try {
                        //Execute the call object and return the data.
                        MsgHandler.executeCallObject(JDEMSGERRORITEMMsg, host, port, defaultTimeout);
                    } catch(CallObjectSystemException cose){
                        if (sE1Logger.isDebug()) {
                            sE1Logger.debug(LogUtils.SYS_KERNEL, "Retrieving of Glossary Text not supported by Call Object Kernel.  Trying UBE kernel.", null, null, cose);
                        }

                        // the dd template can not be got from the Call Object kernel, try the UBE kernel
                        isCallObjectFlag = false;
                    }

					// If the flag is true, then the template has been got from the Call Object Kernel successfully.
                    if ( isCallObjectFlag == true ) {
						// Parse the results
    					if (JDEMSGERRORITEMMsg.getNumPackets() != ddItemNames.length) {
    						String errStr = "Number of packets returned incorrect";
                            sE1Logger.severe(LogUtils.SYS_KERNEL, errStr, null, null, null);
    						throw new CallObjectException(errStr);
    					}

    					glossaryText = new String[ddItemNames.length];
    					String tmpStr = null;
    					for (int i = 0, nameLength = ddItemNames.length; i < nameLength; i++) {
    						JdeUnicodePacket packet = (JdeUnicodePacket) JDEMSGERRORITEMMsg.getPacket(i);
    						int index, count;
    						try {
    							tmpStr = new String(packet.getData(), charSetEnc);
    							if (tmpStr != null) {
    								index = tmpStr.length();
    								char tmpChar = tmpStr.charAt(index-1);
    								count = 0;
    								// count the trailing null characters
    								while (tmpChar == '\u0000' && tmpStr.length() != 1){
    									count++;
    									if( (index-1-count) >= 0){
    										tmpChar = tmpStr.charAt(index-1-count);
    									}else{ // exit the loop and save count(all char) as the s_length
    										tmpChar = ' ';
    									}
    								}
    								index = tmpStr.length() - count;
    								if ( index > 0 ){
    									glossaryText[i] = tmpStr.substring(0, index);
    								} else {
    									glossaryText[i] = "No non-null characters exist in error message returned by business function.";
    								}
    							} else {
									if (sE1Logger.isDebug()) {
										sE1Logger
        										.debug(LogUtils.SYS_KERNEL,
        												"Glossary Text String retrieved was null.",
        												null, null, null);
									}
    							}
    						} catch (java.lang.IndexOutOfBoundsException di){
    							StringWriter sw = new StringWriter();
    							di.printStackTrace(new PrintWriter(sw, true));
    							sw.flush();
								if (sE1Logger.isDebug()) {
									sE1Logger.debug(LogUtils.SYS_KERNEL, new StringBuffer().append("Error retrieving Glossary Text: ").append(sw).toString(), null, null, di);
								}
    							count = 0;
    						} catch (Exception e) {
    							if (sE1Logger.isDebug()) {
									sE1Logger.debug(LogUtils.SYS_KERNEL, e.getMessage(), null, null, e);
								}
    							count = 0;
    						}
    					}
    					if (sE1Logger.isDebug()) {
							sE1Logger.debug(LogUtils.SYS_KERNEL, "doRetrieve for DDItem completed via CallObject kernel", null, null, null);
						}
    					return glossaryText;
                    }

            	} else {
                    sE1Logger.severe(LogUtils.SYS_KERNEL, "GlossaryText>>doRetrieve via CallObject kernel, remoteUser is null", null, null, null);
				}
            }else{
                // If there is no remote objects available
                sE1Logger.severe(LogUtils.SYS_KERNEL, "GlossaryText>>doRetrieve via CallObject kernel, remoteEnv is null", null, null, null);
                HAP hap = getGlossaryTextHAP();
                if (hap == null) {
					throw errorLog(new CallObjectException("GlossaryText HAP(Host And Port) not found"));
				}
                host = hap.getHost();
                port = hap.getPort();
            }

			// Fall back to the UBE kernel
			callObject = new JdeMsg(JDEMSGERRORITEM, 2, 0);
			callObject.addUnicodeData(JdeUtil.getCodePage());

			for (int i = 0, nameLength = ddItemNames.length; i < nameLength; i++) {
				callObject.addUnicodeData(ddItemNames[i]);
				callObject.addUnicodeData(ddtCode);
			}

			try {
				MsgHandler.executeCallObject(callObject, host, port, defaultTimeout);
			} catch(CallObjectSystemException cose){
				throw errorLog(cose);
			}

			if (callObject.getNumPackets() != ddItemNames.length) {
				String errStr = "Number of packets returned incorrect";
                sE1Logger.severe(LogUtils.SYS_KERNEL, errStr, null, null, null);
				throw new CallObjectException(errStr);
			}

			glossaryText = new String[ddItemNames.length];
			for (int i = 0, nameLength = ddItemNames.length; i < nameLength; i++) {
				JdeUnicodePacket packet = (JdeUnicodePacket) callObject.getPacket(i);
				try {
					glossaryText[i] = new String(packet.getData(), charSetEnc);
				} catch (Exception e) {
					if (sE1Logger.isDebug()) {
						sE1Logger.debug(LogUtils.SYS_KERNEL, e.getMessage(), null, null, e);
					}
					glossaryText[i] = new String("");
				}
			}
			if (sE1Logger.isDebug()) {
				sE1Logger.debug(LogUtils.SYS_KERNEL, "doRetrieve for DDItem completed via UBE kernel", null, null, null);
			}
			return glossaryText;
		}


		/**
		 * 
		 * This method returns the host and port of the glossary text server.
		 *
		 * @return the glossary text hap
		 */
		private static HAP getGlossaryTextHAP() {
			return JdeNetUtil.getGlossaryTextServer();            
		}

		
		/**
		 * This is a simple error logger and would take the error message
		 * and append to the standard pattern.
		 * 
		 * @param e :Error message to be logged
		 * 
		 * @return :CallObjectException that was passed to it.
		 * 
		 */
		private static CallObjectException errorLog(CallObjectException e) {
			errorLog(e.getMessage());
			return e;
		}
		
		
		/**
		 * This is a simple error logger and would take the error message
		 * and append to the standard pattern.
		 * 
		 * @param e :Error message to be logged
		 * 
		 * @return :CallObjectSystemException that was passed to it.
		 * 
		 */
    	private static CallObjectSystemException errorLog(CallObjectSystemException e) {
    		errorLog(e.getMessage());
    		return e;
    	}

    	/**
    	 * This is a simple error logger and would take the error message
    	 * and append to the standard pattern and write it for the user.
    	 * 
    	 * @param errStr :Error message to be logged
    	 * 
    	 */
    	private static void errorLog(String errStr) {
		    StringBuffer strBuff = new StringBuffer("*ERROR* GlossaryText: ");
		    strBuff.append(errStr);
            sE1Logger.severe(LogUtils.SYS_KERNEL, strBuff.toString(), null, null, null);
    	}


    	/**
		 * This is a simple trace logger and would take the trace message
		 * and append to the standard pattern and write it for the user.
		 * 
		 * @param traceLog : Trace log message to be logged
		 * 
		 */
		private static void traceLog(String traceLog) {
			StringBuffer strBuff = new StringBuffer("GlossaryText: ");
			strBuff.append(traceLog);
			if (sE1Logger.isDebug()) {
				sE1Logger.debug(LogUtils.SYS_KERNEL, strBuff.toString(), null, null, null);
			}
		}
	    
	    /**
    	 * This method looks for patterns matching '&<i>[0-9]*</i>'and replaces it 
    	 * with the corresponding values from the values string. '&<i>[0-9]*</i>' 
    	 * corresponds to the index in which the value resides in the values string.
    	 * 
    	 * @param templates :The string array containing the translated dd text that needs to be parsed
    	 * @param values :The String array containing the the list of values using which the translation
    	 *                is to be performed.
    	 * 
    	 * @return String :The parsed glossary text.
    	 */
	    
		 private static String[] getGlossaryTextJava(String[] templates, String[] values) {
		    int vSize = 0;
		    String[] vTokens;
		    
		    char curChar;
		    StringBuffer sbValue;
		    
		    for (int currTemp = 0; currTemp < templates.length; ++currTemp) {
		    	StringTokenizer st = new StringTokenizer(values[currTemp], "|");
		    	vTokens = new String[st.countTokens()];
		    	vSize = 0;
		    	while (st.hasMoreTokens()) {
		    		vTokens[vSize++] = st.nextToken();
		    	}

		    	int currCh;
		    	int curAmbrIndex;
		    	StringBuffer parsedString = new StringBuffer();
   
		    	for (currCh = 0; currCh < templates[currTemp].length(); ++currCh) {		    
		    		curChar = templates[currTemp].charAt(currCh);
		    		if (curChar == '&')  {
		    			boolean wasDigit = false;
		    			// at most 3 digits follow the ampersand
		    			for (int temp = 0; (temp < 3) && ((currCh+1+temp) < templates[currTemp].length())
		    			&& (Character.isDigit(templates[currTemp].charAt(currCh+1+temp))); temp++) { 
		    				wasDigit = true;
		    			}
		    			if (!wasDigit) {					
		    				parsedString.append(templates[currTemp].charAt(currCh));
		    			} else {
		    				curAmbrIndex = currCh + 1;
		    				for ( ;currCh + 1 < templates[currTemp].length() && Character.isDigit(templates[currTemp].charAt(currCh + 1)) &&
		    						currCh - curAmbrIndex + 1 < 3; ++currCh) {
		    		            ;
		    				}
		    				sbValue = new StringBuffer();
		    				sbValue.append(templates[currTemp].substring(curAmbrIndex, currCh + 1));
		    				String number = sbValue.toString();
		    				int index = Integer.valueOf(number).intValue();
		    				index = index - 1;
		    				if (index < 0) {
								index = 0;
							}

							if ((index < vTokens.length) && (vTokens[index] != null)) {
								parsedString.append(vTokens[index]);
							} else {
								parsedString.append(' ');
							}
						}
		    		} else {
						parsedString.append(templates[currTemp].charAt(currCh));
					}
				}
				templates[currTemp] = parsedString.toString();
			}
			return templates;
		  }
		 

		  /**
		   * This method retrieves the templates for the alpha descriptons, glossary text
		   * from the local cache.
		   *
		   * @param names the dd item names
		   * @param ddtCode the ddt code
		   * @param userEnv the user env
		   * @return the string[], or null if any of the names is not cached
		   */
		  private static String[] retrieveTemplateFromCache(String[] names,
				String ddtCode, UserEnv userEnv) {
			CacheGroup cacheGroup = getCacheGroup(ddtCode);
			String[] ddtTemplates = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				ddtTemplates[i] = (String) cacheGroup.get(getDDItemCacheKey(names[i], userEnv));
				if (ddtTemplates[i] == null) {
					return null;
				}
			}
			return ddtTemplates;
		}
		
		/**
		 * Gets the cache group.
		 * 
		 * @param ddtCode the ddt code
		 * 
		 * @return the cache group
		 */
		private static CacheGroup getCacheGroup(String ddtCode) {
			CacheGroup cacheGroup = null;
			if (DDT_ALPHA_DESC.equals(ddtCode)) {
				cacheGroup = alphaDescriptionGroup;
			} else if (DDT_GLOSSARY.equals(ddtCode)){
				cacheGroup = glossaryTextGroup;
			} else if (DDT_ROW_DESC.equals(ddtCode) ){
			    cacheGroup = rowDescriptionGroup;
			}else {
			  cacheGroup = colTitleGroup;
			}
			return cacheGroup;
		}
		/**
    	 * Gets the unique ddItemName.  It combines the dd item name with the
    	 * environment name and the user language to come up with something which
    	 * is unique for the particular environment.
    	 * 
    	 * @param ddItemName :The dd item name
    	 * @param userEnv :The User environment handle
    	 * 
    	 * @return String :The unique name
    	 * 
    	 */
    	private static String getDDItemCacheKey(String ddItemName, UserEnv userEnv) {
    		StringBuffer sbKey = new StringBuffer(ddItemName);

    		sbKey.append(CACHE_SEPARATOR).append(userEnv.getEnvironmentName()).append(CACHE_SEPARATOR).append(userEnv.getUserLanguage());

    		return sbKey.toString();
    	}


		/**
		 * Save template to cache.
		 *
		 * @param names the dd item names
		 * @param ddtTemplates the ddt templates
		 * @param ddtCode the ddt code
		 * @param userEnv the user env
		 */
		private static void saveTemplateToCache(String[] names, String[] ddtTemplates, String ddtCode, UserEnv userEnv) {
			if (ddtTemplates != null) {
				CacheGroup cacheGroup = getCacheGroup(ddtCode);
				for (int i = 0; i < names.length; i++) {
					String key = getDDItemCacheKey(names[i], userEnv);
					if (ddtTemplates[i] != null) {
						cacheGroup.put(key, ddtTemplates[i]);
					}
				}
			}
		}
		static	Class classForName(String className) {
		    	try {
		    		return Class.forName(className);
		    	}
		    	catch (ClassNotFoundException e) {
		    		throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);		    	
		    	}
		    }
}
