package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

/**
 * This class is responsible for dispatching incoming JdeNetMessages to
 * the various ProcessKernels
 *
 */
public class JdeNetMessageDispatcher extends Thread {

	/**
	 * E1Logger used for JSL Logging
	 */
	private static E1Logger sE1Logger =JdeLog.getE1Logger(JdeNetMessageDispatcher.class.getName());
	/**
	 * Number of messages counted by dispatch() and decrementNbMsg()
	 */
    private static int sNbMsg = 0;
	/**
	 * Listener we're dispatching messages from
	 */
	JdeServerListener listener;
	
	/**
	 * Configuration class
	 */
	JdeNetConfig configuration;
	
	/**
	 * Shutdown flag for this thread
	 */
	boolean shutdown = false;
	
	/**
	 * A ListenerContext object passed to the ProcessKernel
	 * instances.
	 */
	ListenerContext initContext = null;
	
	
	/**
	 * Constructor
	 * @param listener JdeNetListener to get messages from
	 * @param configuration Configuration information
	 */
	public JdeNetMessageDispatcher(JdeServerListener listener ,
            JdeNetConfig configuration ) {
		this.listener = listener;
		this.configuration = configuration;
	}

    /**
     * Gets the current message count
     * @return current message count
     */
    public static int getNbMsg () {
        return sNbMsg;
    }
    
    /**
     * Decrements the message count
     *
     */
    public static void decrementNbMsg () {
        sNbMsg--;
    }
		
    /**
     * This method takes the message we pulled off the queue
     * and dispatches it to the appropriate ProcessKernel.  If
     * one isn't available and we have space left, this method
     * will instantiate it.
     * @param msg JdeNet message from the Queue
     * 
     */
    private void dispatch(JdeMsg msg ) {
        int msgType = 0;
        
        // Incremented by this thread and decremented from elsewhere with no synchronization, so
        // the count is only approximate under concurrency.
        sNbMsg++;
        
        //--------------------------------------------------------------------
        //	Process JNDENET message 
        // --------------------------------------------------------------------
        if ( msg != null ) {
           	// A null message, as happens at shutdown, keeps type 0 and is matched against the
           	// ranges like any other.
           	msgType = msg.getMsgHdr().getMsgType();
        }
			
           
        //--------------------------------------------------------------------
        //	Dispatch JDENET message 
        // --------------------------------------------------------------------
	    int kernelIndex = 0;        

	    int maxKernelType = configuration.getMaxKernelType ();
        JdeNetKernelDef [] kernelDefinition = configuration.getKernelDefinition ();

	    boolean kernelTypeNotFound = true;

		//	Dispatch only while the shutdown flag is not set
        // --------------------------------------------------------------------
		if (!listener.reqQueue.retrieveGetSemaphore().getShutDownFlag())   {

		    // Find out which kernel type our message type corresponds to.
			for ( int i = 0; i < maxKernelType; i++ ) {
				int startMsg = kernelDefinition[i].getStartMessageRange ();
				int endMsg   = kernelDefinition[i].getEndMessageRange ();
				if ( msgType >= startMsg && msgType <= endMsg ) {
					kernelTypeNotFound = false;
					kernelIndex = i;
					break;
				}
			}
			
	        // Has message type been matched to a kernel?                  
			if ( kernelTypeNotFound ) {
	        	StringBuffer logText = new StringBuffer(286);
	        	//--------------------------------------------------------------------
	        	//NON-NLS-BEGIN-LOGGING
	        	//
	        	logText.append("JdeNetMessageDispatcher: ");
	            logText.append("msgType ");
	            logText.append(msgType);
	            logText.append("invalid, JDENET message will be discarded");

	            //--------------------------------------------------------------------
	            //NON-NLS-END-LOGGING
	            //--------------------------------------------------------------------
				sE1Logger.severe(LogUtils.SYS_NET, logText.toString(), null, null, null);	
				msg = null;
				return;
	        }

			int maxNumberOfThread = kernelDefinition[kernelIndex].getMaxNumberOfThread ();
			int numActiveThread = kernelDefinition[kernelIndex].getNumActiveThread ();
			String className = kernelDefinition[kernelIndex].getProcessClassName ();

	        // It's the first time through this call, so make room for an array of ProcessKernels                
			if ( numActiveThread == 0 ) {
				// Runs only when no kernel exists yet for this type; the array holds at most
				// maxNumberOfThread kernels.
				kernelDefinition[kernelIndex].pkRef = 
						new ProcessKernel[maxNumberOfThread];
				for ( int i = 0; i < maxNumberOfThread; i++ ) {
					kernelDefinition[kernelIndex].pkRef[i] = null; 	
				}
			}

			// We haven't reached maximum number of worker threads.  Create a new ProcessKernel and place the
			// JDENET message on it's Queue
			if ( numActiveThread < maxNumberOfThread ) {
    	        ProcessKernel processKernel;
                try  {
                    // The class must have a public no-argument constructor and implement
                    // ProcessKernel; otherwise the message is dropped.
                    Class classObject  = Class.forName(className);
                    Object o =  classObject.newInstance();
                    processKernel = (ProcessKernel) o;

                }  catch ( Exception exp ) {
                    StringBuffer logText = new StringBuffer(286);
                    //--------------------------------------------------------------------
                    //NON-NLS-BEGIN-LOGGING
                    //
                    logText.append("JdeNetMessageDispatcher: ");
                    logText.append("exception ");
                    logText.append(exp.getMessage());
                    logText.append(" for newInstance,");
                    logText.append(" for newInstance,");
                    logText.append(" JDENET message will be discarded");
                    
                    //--------------------------------------------------------------------
                    //NON-NLS-END-LOGGING
                    //--------------------------------------------------------------------
                    sE1Logger.severe(LogUtils.SYS_NET, logText.toString(), null, null, exp);
                     msg = null;
                    return;
                }
                
                //--------------------------------------------------------------------
                //	We have created a new ProcessKernel, need to make sure it is initialized
                //	and started prior to placing the message inside of its queue.  This way,
                //	if this is a ProcessKernel subclass that requires initialization parameters
                //	They can be passed.
                //--------------------------------------------------------------------
                initContext = new InitialListenerContext();
                
                try {
					processKernel.initialize(initContext);
					processKernel.start();
				} catch (ProcessKernelInitalizationException pkie) {
					sE1Logger.severe(LogUtils.SYS_NET, 
						"Could not initialize JMS TriggerHandler.  JDENET message will be discarded.  : " +
						"exception " + pkie.getMessage(), null, null, pkie);
					// This failure drops the message, as does a ProcessKernelException below;
					// the kernel is then not stored.
					return;
				} catch (ProcessKernelException pke ) {
					sE1Logger.severe(LogUtils.SYS_NET, 
						"Could not initialize Process Kernel: "+
						"exception " + pke.getMessage(), null, null, pke);
					return;
				}
                
                //--------------------------------------------------------------------
                // Put ProcessKernel in array of ProcessKernels
                //--------------------------------------------------------------------
                kernelDefinition[kernelIndex].pkRef[numActiveThread] = processKernel;    				 
				// The kernel is registered before the put, so it stays counted even if the put
				// below fails.
				numActiveThread++;
				kernelDefinition[kernelIndex].setNumActiveThread( numActiveThread );
                
                try {
                	// Put JDENET message on ProcessKernel's queue
					processKernel.getReqQueue().put ( msg, 0 );
				} catch (Exception e) {
		        	StringBuffer logText = new StringBuffer(286);
                    //--------------------------------------------------------------------
		        	//NON-NLS-BEGIN-LOGGING
		        	//
		        	logText.append("JdeNetMessageDispatcher: ");
		            logText.append("put failed ");
		            logText.append(e.getMessage());
		            logText.append(" for ");
		            logText.append(className);
		            logText.append(", JDENET message will be discarded");

		            //--------------------------------------------------------------------
		            //NON-NLS-END-LOGGING
		            //--------------------------------------------------------------------
					sE1Logger.severe(LogUtils.SYS_NET, logText.toString(), null, null, e);
					msg = null;
					return;
				}
			} else {
				
                
				// We've met the maximum number of worker threads.  Add message to
				// an existing ProcessKernel (Round Robin)
				int index =  kernelDefinition[kernelIndex].getLastDispatchIndex ();
				// Wraps the round robin back to 0: with a maximum of 3 the slots go 0, 1, 2, 0.
				if ( index >= maxNumberOfThread ) index = 0;
				 kernelDefinition[kernelIndex].setLastDispatchIndex (index + 1 );

				try {
					kernelDefinition[kernelIndex].pkRef[index].getReqQueue().put ( msg, 0 );
	        	} catch (Exception e ) {
		        	StringBuffer logText = new StringBuffer(286);
                    //--------------------------------------------------------------------
		        	//NON-NLS-BEGIN-LOGGING
		        	//
		        	logText.append("JdeNetMessageDispatcher: ");
	                logText.append("put failed ");
	                logText.append(e.getMessage());
	                logText.append(" for ");
	                logText.append(className);
	                logText.append(", JDENET message will be discarded");

	                //--------------------------------------------------------------------
	                //NON-NLS-END-LOGGING
	                //--------------------------------------------------------------------
					sE1Logger.severe(LogUtils.SYS_NET, logText.toString(), null, null, e);

					msg = null;
				 	return;
            	}
			}
		} else {

		    // Listener has shutdown, stop all ProcessKernels                            
			for (  int s = 0; s < maxKernelType; s++ ) {
				// Only the slots below numActiveThread are stopped; each is signalled so a blocked
				// get wakes, then joined so this call waits for it to finish.
				int numActiveThread = 
						kernelDefinition[s].getNumActiveThread ();
				for (  int t = 0; t < numActiveThread; t++ ) {
					try {
						 kernelDefinition[s].pkRef[t].shutdown ();
						kernelDefinition[s].pkRef[t].reqQueue.retrieveGetSemaphore( ).setShutDownFlag();
						// Wake any waiting threads on the queue.
						kernelDefinition[s].pkRef[t].reqQueue.retrieveGetSemaphore( ).signal();
						// Wait for kernel to finish.
						kernelDefinition[s].pkRef[t].join();
					} catch (InterruptedException ie) {
						sE1Logger.severe(LogUtils.SYS_NET, "Exception in shutting dowm process " +
						 		"kernels" + ie.getMessage(), null, null, ie);
					} catch (ProcessKernelException pke ) {
						sE1Logger.severe(LogUtils.SYS_NET, "Exception in shutting dowm process " +
						 		"kernels" + pke.getMessage(), null, null, pke);
					}
				}
			}
		}
	}
	
	/**
	 * This method is invoked to shutdown the JdeNetMessageDispatcher thread
	 */
	public synchronized void  shutdown() {
	    if (sE1Logger.isDebug()) {
	      	sE1Logger.debug (2, "JdeNetMessageDispatcher shutting down", null, null,  null);
	    }
		// Flag first, then signal, so the woken dispatcher sees shutdown and leaves run().
		listener.reqQueue.retrieveGetSemaphore().setShutDownFlag();
		listener.reqQueue.retrieveGetSemaphore().signal();
	    if (sE1Logger.isDebug()) {
	      	sE1Logger.debug (2, "JdeNetMessageDispatcher shutdown flag set",
	      	null, null,  null);
	    }
	}
	
	/**
	 * Thread run() method
	 */
	public void run() {
	    JdeMsg msg;
		for (;;) 	{
			try {
				JdeNetUtil.traceLog("JdeNetMessageDispatcher entering getQueue");
				msg = listener.getQueue ();
				// A null with the shutdown flag set still goes to dispatch, which then stops the
				// kernels. A null without the flag is logged and the loop retries.
				if (msg == null) {
				    if (listener.reqQueue.retrieveGetSemaphore ( ).getShutDownFlag() ) {
	                    if (sE1Logger.isDebug()) { 
	                        sE1Logger.debug(LogUtils.SYS_NET,  
	                                "JdeNetMessageDispatcher shutdown flag is set",  null,  null, null); 
	                    } 
	                } else {
	                    throw new Exception("Queue empty!!");
	                }
		        }
				JdeNetUtil.traceLog("JdeNetMessageDispatcher exit getQueue. " + msg);
				// With the shutdown flag set, dispatch stops the process kernels
				dispatch(msg);
				// The loop ends only on shutdown, after dispatch has stopped the kernels; every
				// exception is logged and the loop goes on.
				if (listener.reqQueue.retrieveGetSemaphore ( ).getShutDownFlag()) break;
			}
			catch (JdeNetException jne) {
				sE1Logger.severe( LogUtils.SYS_NET, "JdeNetMessageDispatcher JdeNetException " + jne.getMessage(), null, null, jne);
			}
			catch (Exception e) {
				sE1Logger.severe( LogUtils.SYS_NET, "JdeNetMessageDispatcher Exception " + e.getMessage(), null, null, e);
			}
        }
		JdeNetUtil.traceLog("JdeNetMessageDispatcher stopped");
	}

    	/**
    	 * Context handed to a ProcessKernel on initialization.
    	 */
    	private class InitialListenerContext implements ListenerContext {
    	}		
}
