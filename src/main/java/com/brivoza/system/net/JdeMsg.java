/*
 * Builds, sends and receives one network message: a header (JdeMsgHdr) plus an ordered list of
 * payload packets. Callers add packets with the addData/addFile family, then call execute, which
 * sends the message and reads replies until one carries the same message ID. send writes the
 * header, each packet with its index and an end-of-message packet, then empties the list. recv
 * replaces the packet list with what it reads, so any packets added before a reply arrives are
 * lost.
 */
package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class JdeMsg
{
  private static E1Logger sE1Logger = JdeLog.getE1Logger(JdeMsg.class.getName());

  public static final int eNetDispatchEcho = 3;
  public static final int eNetConnectToPort = 8;
  public static final int nBinaryData = 1;
  public static final int nUserData = 2;
  public static final int nFileData = 4;
  public static final int nComplete = 8;
  public static final int nKnownDest = 16;
  public static final int nBroadcast = 16384;
  public static final int nRequest = 32768;

  /**
   * Replaced by the reply header after execute, and by every header recv reads when the socket
   * reports an in-bound connection.
   */
  JdeMsgHdr msgHdr;
  long host;
  /**
   * Empty at construction; reset to a new empty Vector after each successful send and when a stale
   * reply is discarded.
   */
  Vector packets;//Vector of JdePacket
  /**
   * Only set by the four-argument constructor or setJdeSocket; execute, send and recv use the
   * socket passed to them instead.
   */
  JdeSocket jdeSoc;

  public JdeMsg(int type, int aFlags, int priority)
  {
    msgHdr = new JdeMsgHdr(type, aFlags, priority);
    packets = new Vector();
  }

  public JdeMsg(JdeMsg msg, int type, int aFlags, int priority)
  {
    this(type, aFlags, priority);
    setKernelPID(msg.getKernelPID());
  }

  public JdeMsg(int kernelID, int type, int aFlags, int priority)
  {
    this(type, aFlags, priority);
    setKernelPID(kernelID);
  }

  public JdeMsg(int type, int aFlags, int priority, JdeSocket soc)
  {
    this.msgHdr = new JdeMsgHdr(type, aFlags, priority);
    this.packets = new Vector();
    this.jdeSoc = soc;
  }

  /**
   * An EOFException from the stream means the peer closed the connection, so it is turned into
   * JdeNetConnectionClosedException; other IOExceptions, including JdeNetTimeoutException from
   * recv, pass through unchanged.
   */
  public void execute(JdeSocket soc) throws IOException, JdeNetConnectionClosedException, JdeNetAssociatedKernelException, JdeNetInvalidRequestException
  {
    try
    {
      performExecute(soc);
    }
    catch(EOFException ex)
    {
      throw new JdeNetConnectionClosedException("Connection closed by server");
    }
  }

  private void performExecute(JdeSocket soc) throws IOException, JdeNetAssociatedKernelException, JdeNetInvalidRequestException
  {
    // The ID is captured before sending because the reply loop below shadows msgHdr with a local,
    // and replies are matched only by this value.
    int myMsgID = msgHdr.getMsgId();
    JdeMsgHdr msgHdr = null;
    this.send(soc);

    while(true)
    {
      msgHdr = this.recv(soc);
      // A reply with another ID is a leftover answer to an earlier request, so its packets are
      // dropped and reading continues; the error codes are checked only on a matching reply.
      if(msgHdr.getMsgId() != myMsgID)
      {
        this.clearPackets();

        if (JdeNetUtil.getNetTraceFlag())
          JdeNetUtil.traceLog("Got an old response, try again to get mine: " + soc);
      }
      else if (msgHdr.getMsgErr() == 0x0011)
        throw new JdeNetAssociatedKernelException("Kernel for associated message not exist");
      else if (msgHdr.getMsgErr() == 0x0003)
        throw new JdeNetInvalidRequestException("message type not recognized by server");

      if (msgHdr.getMsgId() == myMsgID)
        break;
    }

    // Only reached with a matching, error-free reply, whose header then becomes this message's
    // header.
    this.msgHdr = msgHdr;
  }

  public void send(JdeSocket soc) throws IOException
  {
    JdeOutputStream outStream = soc.getOutputStream();

    try
    {
      // The socket's unique ID is passed in because JdeMsgHdr.write puts it in the request-net
      // slot, and in the request-kernel slot when that is zero.
      msgHdr.write(soc.getUniqueID(), outStream);
      // Each packet is written with its position as its index, so the order of the add calls is
      // the order on the wire.
      for(short i = 0; i < packets.size(); i++)
        writePacket(outStream, i);

      // The end-of-message packet lets the reader's packet loop stop; without it the peer would
      // keep reading packets.
      JdePacketHdr eom = JdePacketHdr.getEOMPacket();
      eom.write(outStream);
      outStream.flush();
    }
    catch(IOException e)
    {
      //Log message and throw exception
      StringBuffer msg = new StringBuffer(286);
      msg.append("trying socket send\n");
      msg.append("******** Send error: ");
      msg.append(e.getClass().getName());
      msg.append(" ");
      msg.append(e.getMessage());
      sE1Logger.severe(LogUtils.SYS_NET, msg.toString(), null, null, e);
      // Rethrown before clearPackets, so after a failed send the packets are still queued.
      throw e;
    }

    clearPackets();
    soc.incrementMsgsWritten();
  }

  public JdeMsgHdr recv(JdeSocket soc) throws IOException, JdeNetAssociatedKernelException, JdeNetInvalidRequestException
  {
    JdeInputStream inStream = soc.getInputStream();
    JdeMsgHdr msgHdr = null;
    long timeout = soc.getTimeout();

    try
    {
      if (soc.getInConnection())
      {
        this.msgHdr = new JdeMsgHdr(inStream);
        msgHdr = this.msgHdr;
      }
      else
        msgHdr = new JdeMsgHdr(inStream);

      // The timeout only limits waiting for the header. Once a header arrives, the packets are
      // read with no timeout and the old value is restored in finally.
      soc.setTimeout(0L);//make sure we don't time out while reading the packet data
      while(readPacket(inStream));//continue
    }
    catch (InterruptedIOException e)
    {
      try
      {
        // The header constructor marked the stream with a read limit of 37, which covers its seven
        // ints and four shorts. Resetting rewinds a partly read header so a later read starts at
        // the header's beginning.
        inStream.reset();
      }
      catch(IOException ef)
      {
        sE1Logger.severe(LogUtils.SYS_NET, "trying is.reset()", null, null, ef);
      }

      throw new JdeNetTimeoutException();
    }
    finally 
    {
      soc.setTimeout(timeout);
    }

    soc.incrementMsgsRead();
    return msgHdr;
  }

  public JdePacket getPacket(int index)
  {
    return (JdePacket)packets.elementAt(index);
  }

  public JdeMsgHdr getMsgHdr()
  {
    return msgHdr;
  }

  public void clearPackets()
  {
    packets = new Vector();
  }

  public int getKernelPID()
  {
    return msgHdr.reskrnl;
  }

  public void setKernelPID(int pid)
  {
    msgHdr.reskrnl = pid;
  }

  public int getNumPackets()
  {
    return packets.size();
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    // Indexes are shorts here, as in send, so listing breaks down past 32767 packets.
    short i = 0;
    while (i < getNumPackets())
    {
      buf.append("Package #" + i + ":" + getPacket(i).toString() + "\n");
      i++;
    }
    return buf.toString();
  }

  // type: 1 = data, 3 = unicode, 4 = short array, 5 = int array
  private void addData(byte[] data, byte type)
  {
    int len = data.length;

    if(type == JdePacket.nDataPacket)
      packets.addElement(new JdeDataPacket(data));
    else if(type == JdePacket.nIntArrayPacket)
      packets.addElement(new JdeIntArrayPacket(data));
    else if(type == JdePacket.nShortArrayPacket)
      packets.addElement(new JdeShortArrayPacket(data));
    else if(type == JdePacket.nUnicodePacket)
      packets.addElement(new JdeUnicodePacket(data));
  }

  public void addData(byte data)
  {
    byte[] bytes = {data};
    addData(bytes,JdePacket.nDataPacket);
  }

  public void addData(byte[] data)
  {
     addData(data, JdePacket.nDataPacket);
  }

  public void addData(String data)
  {
    // The NUL terminator is encoded too, so "ab" becomes six bytes: 61 00 62 00 00 00. Java
    // requires every platform to support UTF-16LE, so the catch branch is not expected to run.
    data = data + "\0";

    try
    {
      byte[] stringAsbytes = data.getBytes("UTF-16LE");
      addData(stringAsbytes);
    }
    catch (UnsupportedEncodingException e)
    {
      sE1Logger.severe(LogUtils.SYS_NET, "addData exception "+e.getMessage(), null, null, e);
    }
  }

  public void addUnicodeData(String data)
  {
    // Same bytes as addData(String), but queued as a Unicode packet instead of a plain data
    // packet.
    data = data + "\0";

    try
    {
      byte[] stringAsbytes = data.getBytes("UTF-16LE");
      addData(stringAsbytes, JdePacket.nUnicodePacket);
    }
    catch (UnsupportedEncodingException e)
    {
      sE1Logger.severe(LogUtils.SYS_NET, "addUnicodeData exception "+e.getMessage(), null, null, e);
    }
  }

  public void addShortArrayData(short[] data)
  {
    int len = data.length;
    JdeNetOutputStream out = new JdeNetOutputStream();

    // The byte order is set on this stream before writing, so the packet bytes follow that order
    // rather than the stream's default.
    out.setByteOrder(0);

    try
    {
      for(int i=0; i < len; i++)
        out.writeShort(data[i]);

      addData(out.getBytes(), JdePacket.nShortArrayPacket );
    }
    catch(IOException e)
    {
      sE1Logger.severe(LogUtils.SYS_NET, "AddShortArrayData Exception "+e.getMessage(), null, null, e);
    }
  }

  public void addIntArrayData(int[] data)
  {
    int len = data.length;
    JdeNetOutputStream out = new JdeNetOutputStream();

    out.setByteOrder(0);

    try
    {
      for(int i=0; i < len; i++)
        out.writeInt(data[i]);

      addData(out.getBytes(), JdePacket.nIntArrayPacket);
    }
    catch(IOException e)
    {
      sE1Logger.severe(LogUtils.SYS_NET, "AddIntArrayData Exception "+e.getMessage(), null, null, e);
    }
  }

  public void addFile(boolean writeToTemp,
                      boolean removeWhenClose,
                      String name,
                      String permissions,
                      boolean ascii) throws IOException, JdeNetException
  {
      JdeFilePacket filePacket =
          new JdeFilePacket(writeToTemp, removeWhenClose,
              name, permissions, ascii);

      // The file packet is built from its arguments before being queued; if the JdeFilePacket
      // constructor throws, nothing is added.
      packets.addElement( filePacket );
  }

  private void writePacket(JdeOutputStream out, short i) throws IOException
  {
    ((JdePacket)packets.elementAt(i)).write(out, i);
  }

  private boolean readPacket(JdeInputStream inStream) throws IOException
  {
    /*Read in a packet and add it to the packets vector*/
    JdePacket p = JdePacket.readPacket(inStream);
    if(p != null)
    {
      packets.addElement(p);
      return true;
    }

    return false;
  }

  public void setResNet(int mid)
  {
    msgHdr.resnet = mid;
  }

  public void setResponseFlag()
  {
    // Clears the request bit (nRequest, 0x8000) and keeps the others. For example, 0x8002 becomes
    // 0x0002.
    msgHdr.msgFlags = msgHdr.msgFlags & 0x7FFF;
  }

  public JdeSocket getJdeSocket()
  {
    return jdeSoc;
  }

  protected void setJdeSocket(JdeSocket soc)
  {
    jdeSoc = soc;
  }

  public boolean expectResponse()
  {
    // True only when the flag bit with value 2 is set; other bits are ignored.
    if((msgHdr.msgFlags & 2) == 2)
      return true;

    return false;
  }

  /* Allow class loading methods to throw a NoClassDefFoundError 
   * instead of a ClassNotFoundException.
   */
	
  static Class classForName(String className)
  {
    try 
    {
      // NoClassDefFoundError is unchecked, so callers need no throws clause.
      return Class.forName(className);
    } 
    catch (ClassNotFoundException e) 
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
