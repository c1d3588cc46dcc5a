package com.brivoza.system.kernel;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetInputStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps one process-wide list of kernel recycle entries keyed by host, port and kernel PID. The
 * list is a plain ArrayList; the methods of this class lock on the class when they use it.
 */
public class KernelRecycleManager {
  /**
   * <code>sE1Logger</code>
   */
  private static E1Logger sE1Logger = JdeLog.getE1Logger(KernelRecycleManager.class);

  /**
   * <code>mKernelRecycleInfos</code> is an ArrayList of KernelRecycleInfo
   * objects.
   */
  private static ArrayList mKernelRecycleInfos = new ArrayList();

  /**
   * <code>RECYCLING_DISABLED</code> is static constant for Kernel Recycling
   * feature that should NEVER be changed.
   */
  private static final long RECYCLING_DISABLED = (long) 0;

  /**
   * Constructor for KernelRecycleManager
   */
  public KernelRecycleManager() {
  }

  /**
   * 
   * addKernelRecycleInfo
   * 
   * @param kernelRecycleInfo
   *          This is the KernelRecycleInfo object to add to
   *          mKernelRecycleInfos
   */
  public static synchronized void addKernelRecycleInfo(KernelRecycleInfo kernelRecycleInfo) {
    mKernelRecycleInfos.add(kernelRecycleInfo);
  }

  /**
   * 
   * clearKernelRecycleInfos Removes all stored KernelRecycleInfo objects.
   */
  public static synchronized void clearKernelRecycleInfos() {
    mKernelRecycleInfos.clear();
  }

  /**
   * 
   * removeKernelRecycleInfo
   * 
   * @param kernelRecycleInfo
   *          This is the KernelRecycleInfo to remove from mKernelRecycleInfos
   *          if it exists.
   */
  public static synchronized void removeKernelRecycleInfo(KernelRecycleInfo kernelRecycleInfo) {
    mKernelRecycleInfos.remove(kernelRecycleInfo);
  }

  /**
   * 
   * getKernelRecycleInfos
   * 
   * @return java.util.ArrayList Returns the ArrayList of KernelRecycleInfo
   *         objects.
   */
  public static ArrayList getKernelRecycleInfos() {
    // Returns the live list, not a copy, so callers that change it change the manager's state.
    return mKernelRecycleInfos;
  }

  /**
   * 
   * doesKernelRecycleInfoExist This method cycles through the internal array
   * list of KernelRecycleInfo objects and returns true if a matching one exists.
   * 
   * @param host
   *          This is the host of the Enterprise Server where the KernelRecycle
   *          should be located (if it exists).
   * @param port
   *          This is the port of the Enterprise Server where the KernelRecycle
   *          should be located (if it exists).
   * @param pid
   *          This is the PID of the kernel that should uniquely identify the
   *          KernelRecycle. This is used with the host and port.
   * @return boolean This method returns true if the PID, host, and port
   *         combination is found as a KernelRecycle, otherwise it returns
   *         false.
   */
  public static synchronized boolean doesKernelRecycleInfoExist(String host, int port, long pid) {
    KernelRecycleInfo tempKernelRecycleInfo = null;

    // Any duplicate in the list still gives the same answer; the first match from the end returns.
    for (int i = (mKernelRecycleInfos.size() - 1); i >= 0; i--) {
      tempKernelRecycleInfo = (KernelRecycleInfo) mKernelRecycleInfos.get(i);
      if (tempKernelRecycleInfo.getHost().equals(host) && (tempKernelRecycleInfo.getPort() == port) && (tempKernelRecycleInfo.getPID() == pid))
        return true;
    }

    return false;
  }

  /**
   * 
   * storeKernelRecycleInfo
   * 
   * @param e1Env
   *          This remoteEnv should contain the NetRemoteCall with the
   *          connection information for the Enterprise Server.
   */
  public static void storeKernelRecycleInfo(RemoteEnv e1Env) {
    String host = e1Env.getHost();
    int port = e1Env.getPort();

    // No need to process the Enterprise Server if the KernelRecycle Info already
    // Exists
    if (!doesKernelRecycleInfoExist(host, port, e1Env.getMsg().getKernelPID())) {
      // Builds a request on the environment's existing message, message type 927, with flags 2.
      JdeMsg msg = new JdeMsg(e1Env.getMsg(), 927, 2, 0);

      JdeNetInputStream stream;
      try {

        long[] colDescList = new long[2];
        // Times out after 5000 ms. A CallObjectSystemException with code 1016 is ignored below, so
        // servers that lack this function are silently skipped.
        MsgHandler.executeCallObject(e1Env, msg, 5000L); // execute the request on the kernel

      // The first packet holds the byte order flag and the row count.
        JdeDataPacket stuffP = (JdeDataPacket) msg.getPacket(0);
      byte[] stuff = stuffP.getData();
        stream = new JdeNetInputStream(stuff);
    
        // Starts with byte order 0 so the flag word can be read. If it reads as 1 the order was
        // right; any other value switches to order 1 for every later read, including a re-read of
        // this packet.
        int byteOrder = 0;
      // First figure out if the message is little endian or not,
      // this info is hidden inside the data
      stream.setByteOrder(byteOrder);
        try {

        long flags = stream.readUnsignedInt();
        if (flags != 1)
        byteOrder = 1;
      
        // Since we have figured out the byte ordering,
        // reset the stream and get all the data out
        stream.setByteOrder(byteOrder);
          
        // Reads the two header words; only the first, the row count, is used.
        for (int i = 0; i < 2; i++) {
          colDescList[i] = stream.readUnsignedInt();
        }

          // Rows are read unsigned, so a count read as zero makes the loop run no times.
          long numRows = colDescList[0];

          // Get Stuff2 for PIDs
          JdeDataPacket stuff2PKT = (JdeDataPacket) msg.getPacket(1);
          byte[] stuff2 = stuff2PKT.getData();
          // Populate the Stream with byte data
          JdeNetInputStream pidStream = new JdeNetInputStream(stuff2);
          pidStream.setByteOrder(byteOrder);

          // Get Stuff3 for Flags
          JdeDataPacket stuff3PKT = (JdeDataPacket) msg.getPacket(2);
          byte[] stuff3 = stuff3PKT.getData();
          // Populate the Stream with byte data
          JdeNetInputStream flagsStream = new JdeNetInputStream(stuff3);
          flagsStream.setByteOrder(byteOrder);

          // Get Stuff4 for IDs
          JdeDataPacket stuff4PKT = (JdeDataPacket) msg.getPacket(3);
          byte[] stuff4 = stuff4PKT.getData();
          // Populate the Stream with byte data
          JdeNetInputStream idStream = new JdeNetInputStream(stuff4);
          idStream.setByteOrder(byteOrder);
          // Cycle through all the results in the Enterprise Server
          long currentItem;
            
          // Packets 1, 2 and 3 are parallel columns; each pass reads one PID, flag and ID at the
          // same position. A count larger than the column data ends in an IOException, which is
          // logged, and rows already added are kept.
          for (long i = (numRows - 1); i >= 0; i--) {
            
            // Get from the PID packet
            currentItem = pidStream.readUnsignedInt();    
            long PID = currentItem;
            
            // Get from the Flags packet
            currentItem = flagsStream.readUnsignedInt();
            long rFlags = currentItem;
            
            // Get from the IDs packet
            currentItem = idStream.readUnsignedInt();
            long rID = currentItem;
                          
            // Rows with zero flags are not stored. A PID already known for this host and port is
            // not added twice.
            synchronized (KernelRecycleManager.class) {
              if ((rFlags != 0) && (!doesKernelRecycleInfoExist(host, port, PID))) {
                  addKernelRecycleInfo(new KernelRecycleInfo(host, port, PID, rFlags, rID));
              }
            }
          }
      }
      catch (IOException iox) {
          sE1Logger.severe(LogUtils.SYS_JAS, "KernelRecycleManager.storeKernelRecycleInfo(): An error parsing results form the Enterprise Server. Host: " + host + " Port: " + port, null, null, iox);
      }
    } catch (CallObjectSystemException cox) {
        // Code 1016 is not logged; every other failure is logged with host and port.
        if (cox.errorCode != 1016) {
            // We don't care if the BSFN is not installed on a given Enterprise Server
            sE1Logger.severe(LogUtils.SYS_JAS, "KernelRecycleManager.storeKernelRecycleInfo(): An error occurred retrieving Kernel Recycle Information from the Enterprise Server. Host: " + host + " Port: " + port, null, null, cox);
         }
      }
    }
  }
}
