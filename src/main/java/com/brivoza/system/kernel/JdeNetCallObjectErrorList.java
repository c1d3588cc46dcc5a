package com.brivoza.system.kernel;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetUtil;

import java.io.UnsupportedEncodingException;

/**
 * Holds the application errors a BSFN returned, decoded from the error packets that follow the
 * handle and error-count packets in the reply message.
 */
public class JdeNetCallObjectErrorList extends CallObjectErrorList {
  /**
   * <code>sE1Logger</code>
   */
  private static E1Logger sE1Logger = JdeLog.getE1Logger(JdeNetCallObjectErrorList.class.getName());

  /**
   * Initializes a JdeNetCallObjectErrorList from the results of a BSFN.
   * 
   * @param indexOfFirstError
   *          The packet index in jdeMsg after which the handle and error count
   *          packets and then the error packet groups follow.
   * @param jdeMsg
   *          The JdeMsg object that was used to execute the function and
   *          retrieve the function/validation handle.
   * @param env
   *          The RemoteEnv that contains the Handle of the Kernel we should
   *          communicate with.
   * @throws CallObjectTimeoutException
   * @throws CallObjectSystemException
   * @throws CallObjectException
   */
  public JdeNetCallObjectErrorList(int indexOfFirstError, JdeMsg jdeMsg, RemoteEnv env) throws CallObjectTimeoutException, CallObjectSystemException, CallObjectException {
    // If we get in here we know that there are application errors
    // However, we need to determine how many errors exist
    // they can be in any combination from 0 to n

    int iNumPackets = jdeMsg.getNumPackets();

    // Subtract off the Handle and the Error count packets
    int iPacketsLeft = iNumPackets - indexOfFirstError - 2;

    // We expect groups of 3 packets per error
    // if we have a packet count other than that, report an error
    if (0 != (iPacketsLeft % 3)) {
      // Raised when the trailing packets cannot split into whole groups of three, for example 7
      // packets left after the handle and count, since a partial group cannot be decoded.
      String message = "Bad BSFN Error packets";
      sE1Logger.severe(LogUtils.SYS_KERNEL, message, null, null, null);
      throw new CallObjectSystemException(1012, message);
    }

    // Everything checks out, so get the number of errors...
    int numErrors = iPacketsLeft / 3;

    // OK, read the errors from the remaining packets
    if (numErrors > 0) {
      // Skips the handle and error-count packets. With indexOfFirstError 3 and 11 packets, groups
      // start at 5 and cover 5-7 and 8-10.
      int i = indexOfFirstError + 2; // Advancing index of current error packet
                                      // group

      while (i < iNumPackets) { // Build one error item from each group of 3 packets
        // Java evaluates arguments left to right, so the three post-increments pass packets i, i+1
        // and i+2 in that order and leave i on the next group.
        addError(buildErrorItem((JdeDataPacket) jdeMsg.getPacket(i++), (JdeDataPacket) jdeMsg.getPacket(i++), (JdeDataPacket) jdeMsg.getPacket(i++)));
      }

      // Now, let's attempt to retrieve the alpha description and glossary text for
      // any errors
      retrieveAlphaDescriptionAndGlossaryText(env);

      // Only reached when at least one error was read, so every index below numErrors has an item.
      if (sE1Logger.isDebug()) {
        StringBuffer trace = new StringBuffer(286);
        trace.append("BSFN has ");
        trace.append(numErrors);
        trace.append(" application errors");
        sE1Logger.debug(LogUtils.SYS_KERNEL, trace.toString(), null, null, null);
        for (int index = 0; index < numErrors; index++) {
          CallObjectErrorItem errorItem = this.getItem(index);

          StringBuffer errorMsg = new StringBuffer(1024);
          errorMsg.append("Error #");
          errorMsg.append((index + 1));
          errorMsg.append(" DDItem:");
          errorMsg.append(errorItem.getDDItem());
          errorMsg.append(" ErrLevel:");
          errorMsg.append(errorItem.getErrorLevel());
          errorMsg.append(" errorID:");
          errorMsg.append(errorItem.getErrorID());
          errorMsg.append(" File:");
          errorMsg.append(errorItem.getFileName());
          errorMsg.append(" line:");
          errorMsg.append(errorItem.getLineNumber());
          errorMsg.append("\nAlpha Description: ").append(errorItem.getAlphaDescription());
          errorMsg.append("\nGlossary Text: ").append(errorItem.getGlossaryText());
          
          sE1Logger.debug(LogUtils.SYS_KERNEL, errorMsg.toString(), null, null, null);
        }
      }
    }
  }

  /**
   * The first two packets begin with a 4-byte int followed by UTF-16LE text; the last 2 bytes are
   * dropped as the terminator. A 14-byte packet gives an int and 4 characters. The third packet is
   * decoded whole. Returns null if the encoding lookup fails, and that null is passed to addError.
   */
  private CallObjectErrorItem buildErrorItem(JdeDataPacket pPacket1, JdeDataPacket pPacket2, JdeDataPacket pPacket3) {
    CallObjectErrorItem item = null;
    String sTemp = null;
    try {
      byte[] bytes1 = pPacket1.getData();
      int errID = JdeNetUtil.getInt(bytes1);
      // Needs at least 6 bytes; a shorter packet gives a negative length and the String
      // constructor throws.
      sTemp = new String(bytes1, 4, bytes1.length - 4 - 2, "UTF-16LE");

      byte[] bytes2 = pPacket2.getData();
      int lineNum = JdeNetUtil.getInt(bytes2);
      String fileName = new String(bytes2, 4, bytes2.length - 4 - 2, "UTF-16LE");
      byte[] stuff3 = pPacket3.getData();
      
      String ddName = new String(stuff3, "UTF-16LE");
      item = new CallObjectErrorItem(errID, sTemp, lineNum, fileName, ddName);
    } catch(UnsupportedEncodingException e) { // we should never get here, UTF-16LE is always supported
      sE1Logger.severe(LogUtils.SYS_KERNEL, "CallObjectErrorItem Failed:" + e.toString(), null, null, e);
    }

    return item;
  }
}
