/*
 * Holds the fixed message header that JdeMsg sends before its packets and parses from each reply.
 * Outgoing headers get a process-wide increasing message ID and always carry the request flag. The
 * read constructor parses seven ints followed by four unsigned shorts, and write emits fields in
 * the same order. Both must stay in step with the peer's layout.
 */
package com.brivoza.system.net;

import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.IOException;

public class JdeMsgHdr
{
  /**
   * Shared by all headers and starting at 1. It wraps to negative values after Integer.MAX_VALUE
   * by Java int overflow.
   */
  static int nextMsgId = 1;
  int msgId, msgType, msgRange;
  int reqnet, resnet;
  int reqkrnl, reskrnl;
  int msgFlags, msgPrty, msgErr, msgState;

  JdeMsgHdr(int type, int aFlags, int priority)
  {
      msgType = type;
      // Every locally built header is a request; JdeMsg.setResponseFlag clears this bit afterwards
      // when needed.
      msgFlags = aFlags | JdeMsg.nRequest;
      msgPrty = priority;
      msgId = getNextMsgId();
      reqnet = 0;//overwritten with the unique ID
  }

  JdeMsgHdr(JdeInputStream inStream) throws IOException
  {
	// The mark lets JdeMsg.recv rewind to the header start if a read times out; the limit of 37 is
	// just over the bytes this constructor reads.
	inStream.mark(37);
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("START Read Message Header");
	
	msgId = inStream.readInt  ();
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("ID Read Message Header");
	
	msgType = inStream.readInt();
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("TYPE Read Message Header");
	
	msgRange = inStream.readInt();
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("RANGE Read Message Header");
	
	reqnet = inStream.readInt();
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("REQNET Read Message Header");
	
	resnet = inStream.readInt();
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("RESNET Read Message Header");
	
	reqkrnl = inStream.readInt();
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("REQKRNL Read Message Header");
	
	reskrnl = inStream.readInt();
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("RESKRNL Read Message Header");
	
	// Read as unsigned, so a flags value with the request bit set comes back as 32768 or more
	// rather than negative.
	msgFlags = inStream.readUnsignedShort();
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("MSGFLAGS Read Message Header");
	
	msgPrty  = inStream.readUnsignedShort();
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("MSGPRTY Read Message Header");
	
	msgErr   = inStream.readUnsignedShort();
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("MSGERR Read Message Header");
	
	msgState = inStream.readUnsignedShort();
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("MSGSTATE Read Message Header");
	
	if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("Read Message Header- " + this);
  }

  public void write(int uniqueID, JdeOutputStream outStream) throws IOException
  {
    outStream.writeInt  ( msgId         );
    outStream.writeInt  ( msgType       );
    outStream.writeInt  ( msgRange      );
    // The caller's unique ID goes in the request-net slot, so the reqnet field itself is never
    // sent.
    outStream.writeInt  ( uniqueID      );
    outStream.writeInt  ( resnet        );
    // A zero request kernel is replaced on the wire by the unique ID; the field itself stays zero.
    if(reqkrnl == 0)
      outStream.writeInt  ( uniqueID   );
    else
      outStream.writeInt  ( reqkrnl   );
    outStream.writeInt  ( reskrnl       );
    outStream.writeShort( msgFlags      );
    outStream.writeShort( msgPrty       );
    outStream.writeShort( msgErr        );
    outStream.writeShort( msgState      );
    
    if (JdeNetUtil.getNetTraceFlag()) JdeNetUtil.traceLog("Write Message Header- " + this);
  }

  public int getRemotePid()
  {
    return reskrnl;
  }

  public int getSenderPid()
  {
   return reqkrnl;
  }

  public void setRemotePid(int krnl)
  {
    reskrnl = krnl;
  }

  public String toString()
  {
    StringBuffer out = new StringBuffer(150);

    out.append("msgId:");     out.append(msgId);
    out.append(" msgType:");  out.append(msgType);
    out.append(" msgRange:"); out.append(msgRange);
    out.append(" reqnet:");   out.append(reqnet);
    out.append(" resnet:");   out.append(resnet);
    out.append(" reqkrnl:");  out.append(reqkrnl);
    out.append(" reskrnl:");  out.append(reskrnl);
    out.append(" msgFlags:"); out.append(msgFlags);
    out.append(" msgPrty:");  out.append(msgPrty);
    out.append(" msgErr:");   out.append(msgErr);
    out.append(" msgState:"); out.append(msgState);

    return out.toString();
  }

  public int getMsgId()
  {
    return msgId;
  }

  public int getMsgErr()
  {
    return msgErr;
  }

  public int getMsgType()
  {
    return msgType;
  }

  synchronized int getNextMsgId()
  {
    // the counter is shared by all headers
    synchronized (JdeMsgHdr.class)
    {
      return nextMsgId++;
    }
  }
}
