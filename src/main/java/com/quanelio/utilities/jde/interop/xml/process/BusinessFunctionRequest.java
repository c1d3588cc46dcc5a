package com.quanelio.utilities.jde.interop.xml.process;

import com.brivoza.system.xml.XMLRequest;
import com.quanelio.utilities.jde.interop.xml.exception.BusinessFunctionMappingException;
import com.quanelio.utilities.jde.interop.xml.exception.CallMethodRuntimeException;
import com.quanelio.utilities.jde.interop.xml.exception.JDEConnectionException;
import com.quanelio.utilities.jde.interop.xml.mapping.BusinessFunctionCallMapping;
import com.quanelio.utilities.jde.interop.xml.object.CallMethodError;
import com.quanelio.utilities.jde.interop.xml.object.CallMethodObject;
import com.quanelio.utilities.jde.interop.xml.object.CallMethodResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.JDOMParseException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class BusinessFunctionRequest  {

    private String user = new String();
    private String password = new String();
    private String role = new String();
    private String environment = new String();
    private String session = new String();
    private String application;
    private int timeout = 0;
    private boolean proof;
    private BusinessFunctionCallMapping callMapping = new BusinessFunctionCallMapping();
  private static final Logger LOGGER = Logger.getLogger(BusinessFunctionRequest.class.getName());
	  private static final String TYPE = "type";
	  private static final String USER = "user";
	  private static final String PASSWORD = "pwd";
	  private static final String ROLE = "role";
	  private static final String ENVIRONMENT = "environment";
	  private static final String SESSION = "session";
	  private static final String ENDSESSION = "endSession";

	  public String getUser() {
			return user;
		}

	  public void setUser(String user) {
			this.user = user;
		}

	  public String getPassword() {
			return password;
		}

	  public void setPassword(String password) {
			this.password = password;
		}

	  public String getRole() {
			return role;
		}

	  public void setRole(String role) {
			this.role = role;
		}

	  public String getEnvironment() {
			return environment;
		}

	  public void setEnvironment(String environment) {
			this.environment = environment;
		}

	  public String getSession() {
			return session;
		}

	  public void setSession(String session) {
			this.session = session;
		}

		
/**
 * @return the proof
 */
public boolean isProof() {
	return proof;
}

/**
 * @param proof the proof to set
 */
public void setProof(boolean proof) {
	this.proof = proof;
}

	  public List<String> submit(String server, int portNumber, boolean singletonCall) throws UnsupportedEncodingException, IOException, JDOMException, Exception{
		  
		    List<String> errors = new ArrayList<String>();
	    	
	    	this.validateRequiredData(server,portNumber);
		    
		    // Manipulate the template CallMethodRequest and update with current settings
	    	CallMethodObject callMethod = this.callMapping.getMethodMapping();
	    	callMethod.setApplication(application);
		    for (String parameterKey : callMethod.getParameterNames()) {
		        String parameterValue = callMethod.getParameter(parameterKey);
		        if ((parameterValue != null) && (!parameterValue.isEmpty())) {
		        	if (parameterValue.charAt(0) == '%')  {
			            String dataValue = this.callMapping.getParameterValue(parameterValue.substring(1));
			            if ((dataValue != null) && (dataValue.length() > 0)) {
			               callMethod.setParameter(parameterKey,dataValue);
			            } else {
			               callMethod.setParameter(parameterKey,new String());
			            }
		        	}
		        }
		      }      
		      
		      
			    XMLOutputter xmlOutput = new XMLOutputter();
			    String xmlIn = xmlOutput.outputString(this.toXMLRequestDocument(singletonCall,callMethod));
			    if (LOGGER.isLoggable(Level.FINE)) {
			    	int startTrim = xmlIn.indexOf("pwd=");
			    	if (startTrim > 0){
			    		int endTrim = xmlIn.indexOf(" ",startTrim);
			    		String debugString = xmlIn.substring(0, startTrim) + xmlIn.substring(endTrim);
		      	  		LOGGER.fine(debugString);
			    	}
			    	else{
		      	  		LOGGER.fine(xmlIn);
			    	}
		        }
			    
			    
			    if (!proof){
					  XMLRequest xml = new XMLRequest(server, portNumber, xmlIn);  
					  String xmlOut = null;
					  if (timeout <= 0){       
				        try{
				        	xmlOut = xml.execute();
						    if (LOGGER.isLoggable(Level.FINE)) {
						    	int startTrim = xmlOut.indexOf("pwd=");
						    	if (startTrim > 0){
						    		int endTrim = xmlOut.indexOf(" ",startTrim);
						    		String debugString = xmlOut.substring(0, startTrim) + xmlOut.substring(endTrim);
					      	  		LOGGER.fine(debugString);
						    	}
						    	else{
					      	  		LOGGER.fine(xmlOut);
						    	}
					        }
				        }catch (Throwable ex) {
				        	LOGGER.log(Level.SEVERE, "Error calling JDE:", ex);
				        	throw new Exception(ex);
				        }      
					    
					  } else {
						  
						  	ExecutorService executor = Executors.newCachedThreadPool();
						    Callable<String> task = new Callable<String>() {
						      @Override
						      public String call() throws IOException {
						    	  LOGGER.fine("Callable<String> execute JDE XML Request");
						        return xml.execute();
						      }
						    };
			                LOGGER.fine("Submit Future<String> Task");
						    Future<String> futureInit = executor.submit(task);
						    
						    try {
						    	  LOGGER.fine("Get String from the future task");
						    	  xmlOut = futureInit.get(timeout,TimeUnit.SECONDS); 
						    	
						    	} catch (TimeoutException ex) {
						    		LOGGER.fine("Future Call timeout");
						    	    throw ex;		    	  
						    	}	catch(InterruptedException ex){		    		
						    		LOGGER.fine("Future Call interrupted");
						    	   throw ex;
						    	} catch (ExecutionException ex) {			    		
						    	   Throwable cause = ex.getCause();
						    	   LOGGER.log(Level.SEVERE, "Error calling JDE:", cause);
						    	   throw new CallMethodRuntimeException(cause);		    		
						    	} finally {
						    		LOGGER.fine("Cancel the Future Init task on completion or Exception");
						        futureInit.cancel(true);
						    	}
						    
					    
					  }
					  
					  SAXBuilder sb = new SAXBuilder();
					  // Do not resolve external entities or DTDs from the response
					  sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
					  sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					  sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					  // Replace characters that are not allowed in XML 1.0
					  String xml10pattern = "[^"	+ "\u0009\r\n" + "\u0020-\uD7FF" + "\uE000-\uFFFD" + "\ud800\udc00-\udbff\udfff" + "]";
					  xmlOut = xmlOut.replaceAll(xml10pattern, " ");
				      Document doc = sb.build(new StringReader(xmlOut));
				      // Read from XML
					  CallMethodResponse callResponse = this.fromXMLResponseDocument(doc);
					  if (!proof){
						  Map<String,String> callResponseMap = this.callMapping.getResponseMapping();
						  this.session = callResponse.getSession();
						  
						  LOGGER.fine("Begin Response");  
				    	  for (String keyValue : callResponseMap.keySet()){
				                String parameterValue = callResponseMap.get(keyValue); 
				    	        LOGGER.fine(keyValue +":"+ parameterValue);
				                if ((parameterValue != null) && (!parameterValue.isEmpty())){
				                	 if (parameterValue.charAt(0) == '%') parameterValue = parameterValue.substring(1);
				                	 this.callMapping.setParameterValue(parameterValue,callResponse.getParameter(keyValue));
								     LOGGER.fine("ReadBack - " + parameterValue + ":" +callResponse.getParameter(keyValue));
				      			}
				    	  }      	
				    	  LOGGER.fine("End Response");  

					      List<CallMethodError> jdeErrors = callResponse.getErrors();
					      if(!jdeErrors.isEmpty()){
								Iterator<CallMethodError> errorIter = jdeErrors.iterator();
								while (errorIter.hasNext()){
									CallMethodError err = errorIter.next();
									if (!err.getText().trim().isEmpty()){
										errors.add(err.getCode()+":"+err.getText());
									}
								}
					      }
					      
					  }
			    }
			    
			    return errors;
		  }

	  private Document toXMLRequestDocument(boolean singletonCall, CallMethodObject callMethod) {
		    // <jdeRequest user="DBUSER" type = "callMethod" pwd="DBPASSWORD" role = "*PUBLIC" environment = "PD910DEP" session = "e5ae2baf-4412-f126-5da2-ec96cc93ad09">
		    //   <callMethod app="BVBFREN2B     " name="com.brivoza.xml.backoutManager" version="1">
		    // 	   <param id="SYSTYP"/>
		    // 	   <param id="MEMO"/>
		    // 	   <param id="DBID"/>
		    // 	 </callMethod>
		    // </jdeRequest>
			
		    Element rootJdomElement = new Element(CallMethodObject.JDEREQUEST);
		    rootJdomElement.setAttribute(USER, this.user);
		    rootJdomElement.setAttribute(TYPE, CallMethodObject.CALLMETHOD);
		    rootJdomElement.setAttribute(PASSWORD, this.password);
		    rootJdomElement.setAttribute(ROLE, this.role);
		    rootJdomElement.setAttribute(ENVIRONMENT, this.environment);
		    rootJdomElement.setAttribute(SESSION, this.session);
		        
		    rootJdomElement.addContent(callMethod.toXMLElement());

		       if (singletonCall){
			      rootJdomElement.addContent(new Element(ENDSESSION));
		       }

		    return new Document(rootJdomElement);
		  }

		  private CallMethodResponse fromXMLResponseDocument(Document document) throws JDOMParseException  {
		      CallMethodResponse response = new CallMethodResponse();
		      Element rootJdomElement= document.getRootElement();       
		      if (rootJdomElement.getName().equals(CallMethodResponse.JDERESPONSE)) {
		          Attribute sessionAttribute = rootJdomElement.getAttribute(SESSION);
		          if (sessionAttribute != null) {
		              this.session = sessionAttribute.getValue();
		              response.setSession(this.session);
		          }
		          
		          Element callMethodResponseElement = rootJdomElement.getChild(CallMethodObject.CALLMETHOD);
		          if (callMethodResponseElement != null)  {
		             response.fromXMLElement(callMethodResponseElement);
		          }
		          
		          Element returnCodeResponseElement = rootJdomElement.getChild(CallMethodResponse.RETURNCODE);
		          if (returnCodeResponseElement != null)  {
		             response.fromXMLElement(returnCodeResponseElement);
		          }
		          
		          Element returnErrorResponseElement = rootJdomElement.getChild(CallMethodResponse.ERRORREPORT);
		          if (returnErrorResponseElement != null)  {
		             response.fromXMLElement(returnErrorResponseElement);
		          }
		          
		      }  else  {
		          throw new JDOMParseException("No jdeResponse XML element",null);
		      }
		      return response;
		  }
		  
		  public void closeSession( String server, int portNumber) throws UnsupportedEncodingException, IOException{
			    XMLOutputter xmlOutput = new XMLOutputter();
			    String xmlIn = xmlOutput.outputString(this.toCloseSessionDocument());
			    if (LOGGER.isLoggable(Level.FINE)) {
			    	int startTrim = xmlIn.indexOf("pwd=");
			    	if (startTrim > 0){
			    		int endTrim = xmlIn.indexOf(" ",startTrim);
			    		String debugString = xmlIn.substring(0, startTrim) + xmlIn.substring(endTrim);
		      	  		LOGGER.fine(debugString);
			    	}
			    	else{
		      	  		LOGGER.fine(xmlIn);
			    	}
		        }
			    
			    XMLRequest xml = new XMLRequest(server, portNumber, xmlIn);  
				  String xmlOut = xml.execute();
				  if (LOGGER.isLoggable(Level.FINE)) {
				    	int startTrim = xmlOut.indexOf("pwd=");
				    	if (startTrim > 0){
				    		int endTrim = xmlOut.indexOf(" ",startTrim);
				    		String debugString = xmlOut.substring(0, startTrim) + xmlOut.substring(endTrim);
			      	  		LOGGER.fine(debugString);
				    	}
				    	else{
			      	  		LOGGER.fine(xmlOut);
				    	}
			        }

				  
		  }
		  
		  private Document toCloseSessionDocument() {
		    Element rootJdomElement = new Element(CallMethodObject.JDEREQUEST);
		    
		    rootJdomElement.setAttribute(USER, this.user);
		    rootJdomElement.setAttribute(TYPE, CallMethodObject.CALLMETHOD);
		    rootJdomElement.setAttribute(PASSWORD, this.password);
		    rootJdomElement.setAttribute(ROLE, this.role);
		    rootJdomElement.setAttribute(ENVIRONMENT, this.environment);
		    rootJdomElement.setAttribute(SESSION, this.session);
		        
		    rootJdomElement.addContent(new Element(ENDSESSION));
		    return new Document(rootJdomElement);
		  }


		public int getTimeout() {
			return timeout;
		}


		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}


		/**
		 * @return the callMapping
		 */
		public BusinessFunctionCallMapping getCallMapping() {
			return callMapping;
		}


		/**
		 * @param callMapping the callMapping to set
		 */
		public void setCallMapping(BusinessFunctionCallMapping callMapping) {
			this.callMapping = callMapping;
		}	

		private void validateRequiredData(String jdeServer, int port) throws JDEConnectionException, FileNotFoundException, BusinessFunctionMappingException{
			// Validate settings
			 if (callMapping == null){
				  throw new BusinessFunctionMappingException("Request Mapping is null."); 
			  }else  if ((callMapping.getMappingStream() == null && ((callMapping.getMappingFilePath() == null) || (callMapping.getMappingFilePath().isEmpty())))){
				  throw new FileNotFoundException("Mapping File path/stream is blank."); 
			  }else  if ((jdeServer == null) || (jdeServer.isEmpty())){
				  throw new JDEConnectionException("JDE Server name cannot be blank");
			  }else  if ((application == null) || (application.isEmpty())){
				  throw new JDEConnectionException("JDE Application cannot be blank");
			  }else  if ((environment == null) || (environment.isEmpty())){
				  throw new JDEConnectionException("JDE Environment cannot be blank");
			  }else  if ((password == null) || (password.isEmpty())){
				  throw new JDEConnectionException("JDE Password cannot be blank");
			  }else  if ((role == null) || (role.isEmpty())){
				  throw new JDEConnectionException("JDE Role cannot be blank");
			  }
			  
			  if ((this.session == null) || (this.session.isEmpty())){
				  this.session = new String();
			  }
			  
			  if ((this.user == null) || (this.user.isEmpty())){
				  throw new JDEConnectionException("JDE User cannot be blank");
			  }
		}

		public String getApplication() {
			return application;
		}


		public void setApplication(String application) {
			this.application = application;
		}
	  
}
