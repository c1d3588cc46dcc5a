/*
 * Describes one kernel type for message dispatch: an inclusive range of message types, a cap on
 * worker kernels, the kernel class to instantiate and a description, plus runtime state that the
 * dispatcher updates. The dispatcher picks the first definition whose range holds a message's
 * type. It fills pkRef up to the cap while counting active kernels, then cycles through them using
 * the last dispatch index.
 */
package com.brivoza.system.net;

public class JdeNetKernelDef  {
    /**
     * Both bounds are inclusive, so with a range of 1000 to 1999, types 1000 and 1999 both match.
     */
    private int startMessageRange;   
    private int endMessageRange;
    private int maxNumberOfThread; 
    private String processClassName;
    private String description;
    /**
     * Counts the kernels stored in pkRef; while this is zero, the dispatcher allocates a fresh
     * pkRef sized to the cap.
     */
    private int numActiveThread = 0;
    /**
     * Holds the next round-robin slot; the dispatcher wraps it to 0 at the cap, so a cap of 3
     * yields slots 0, 1, 2, 0.
     */
    private int lastDispatchIndex = 0;
    /**
     * Unlike the counters, this is not guarded by synchronization; slots below numActiveThread
     * hold started kernels.
     */
    public ProcessKernel  [] pkRef;
    
    public JdeNetKernelDef () {
    }

    public JdeNetKernelDef ( int startMsg, int endMsg, int maxThread, String className, String documentation ) {
        this.startMessageRange = startMsg;
        this.endMessageRange   = endMsg;
        this.maxNumberOfThread = maxThread;
        this.processClassName  = className;
        this.description       = documentation;
    }

    public void setStartMessageRange (int startMsg) {
        this.startMessageRange = startMsg;
    }
    
    public int getStartMessageRange () {
        return startMessageRange ;
    }
      
    public void setEndMessageRange (int endMsg) {
        this.endMessageRange = endMsg;
    }
    
    public int getEndMessageRange () {
        return endMessageRange ;
    } 
      
    public void setMaxNumberOfThread (int maxThread) {
        this.maxNumberOfThread = maxThread;
    }
    
    public int getMaxNumberOfThread () {
        return maxNumberOfThread ;
    }
      
    public void setProcessClassName (String className) {
        this.processClassName = className;
    }
    
    public String getProcessClassName () {
        return processClassName ;
    }
     
    public void setdescription (String documentation) {
        this.description = documentation;
    }
    
    public String getdescription () {
        return description ;
    } 
    
    public synchronized void setNumActiveThread (int nat) {
        this.numActiveThread = nat;
    }
    
    public synchronized int getNumActiveThread () {
        return numActiveThread;
    }

    public synchronized void setLastDispatchIndex (int index) {
        this.lastDispatchIndex = index;
    }
    
    public synchronized int getLastDispatchIndex () {
        return lastDispatchIndex ;
    }
    
    /**
     * Lists the configuration only; the active count, dispatch index and kernels are left out.
     */
    public String toString () {
        StringBuffer keprnelStr = new StringBuffer (160);
         keprnelStr.append("   Kernel Name: ").append(description);
        keprnelStr.append("\n");
        keprnelStr.append("   startMessageRange: ").append(startMessageRange);
        keprnelStr.append("\n");
        keprnelStr.append("   endMessageRange: ").append(endMessageRange);
        keprnelStr.append("\n");
        keprnelStr.append("   maxNumberOfThread: ").append(maxNumberOfThread);
        keprnelStr.append("\n");
        keprnelStr.append("   processClassName: ").append(processClassName);
        keprnelStr.append("\n");
        return keprnelStr.toString();
    }
}
