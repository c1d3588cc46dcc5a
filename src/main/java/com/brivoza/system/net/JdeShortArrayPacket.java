/*
 * Carries a packet whose payload is an array of 16-bit values, read from or written to a JDE
 * stream behind a JdePacketHdr. The stream constructor reads exactly the header's byte count,
 * keeps the raw bytes and also decodes them into shorts. The byte-array constructor keeps only the
 * raw bytes. write sends the raw bytes after a header built from their length, so the decoded
 * array is never encoded again.
 */
package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.IOException;

public class JdeShortArrayPacket
  extends JdePacket
{
  byte packetType;
  private byte[] data;
  private short[] shortArray;
  private static E1Logger sE1Logger = JdeLog.getE1Logger(JdeShortArrayPacket.class.getName());
  
  public JdeShortArrayPacket(JdeInputStream jdeNetInputStream, JdePacketHdr packetHdr)
    throws IOException
  {
    // The header's length drives both the raw read and the decode; a negative length is rejected
    // before any allocation.
    int nBytes = packetHdr.nBytes;
    if (nBytes < 0) {
      throw new IOException("Invalid packet length: " + nBytes);
    }
    
    this.data = new byte[nBytes];
    jdeNetInputStream.readFully(this.data, 0, nBytes);
    this.packetType = nShortArrayPacket;
    // Decoding works on the in-memory copy, so nothing more is read from the source stream past
    // the payload.
    JdeNetInputStream dataStream = new JdeNetInputStream(this.data);
    
    dataStream.setByteOrder(0);
    // Integer division drops an odd trailing byte: 7 bytes give 3 shorts, and the seventh byte
    // stays only in data.
    int count = nBytes / 2;
    
    this.shortArray = new short[count];
    for (int index = 0; index < count; index++) {
      this.shortArray[index] = dataStream.readShort();
    }
    if (JdeNetUtil.getNetTraceFlag()) {
      JdeNetUtil.traceLog("Read Short Array Data Packet- " + this);
    }
  }
  
  public JdeShortArrayPacket(byte[] data)
  {
    // shortArray stays null here, so getShortArray returns null for packets built this way.
    this.data = data;
    this.packetType = nShortArrayPacket;
  }
  
  public void write(JdeOutputStream stream, short packetId)
    throws IOException
  {
    // The header carries the raw payload length, the caller's packet id, type code 4 from getType
    // and a zero final byte.
    JdePacketHdr packetHdr = new JdePacketHdr(length(), packetId, getType(), (byte)0);
    
    packetHdr.write(stream);
    stream.write(this.data);
    if (JdeNetUtil.getNetTraceFlag()) {
      JdeNetUtil.traceLog("Write Short Array Data Packet- " + this);
    }
  }
  
  public byte getType()
  {
    return 4;
  }
  
  public short[] getShortArray()
  {
    return this.shortArray;
  }
  
  private int length()
  {
    // A null payload is logged with a stack dump on stderr and treated as length 0 instead of
    // failing.
    if (this.data == null)
    {
      sE1Logger.severe(LogUtils.SYS_NET, "Adding 0 length packet, see stderr for call stack", null, null, null);
      
      Thread.dumpStack();
      return 0;
    }
    return this.data.length;
  }
  
  public String toString()
  {
    // Capacity estimate of 25 characters per short plus 70 for the fixed text; with no array it is
    // just 70.
    StringBuffer buffer = new StringBuffer(25 * (this.shortArray == null ? 0 : this.shortArray.length) + 70);
    
    buffer.append("Type:").append(JdeShortArrayPacket.class.toString()).append(" ");
    buffer.append("Length: ").append(this.data.length).append(" ");
    buffer.append("Data: ").append(new String(this.data));
    for (int i = 0; this.shortArray != null && i < this.shortArray.length; i++) {
      buffer.append("ShortArray [").append(i).append("]: ").append(this.shortArray[i]);
    }
    return buffer.toString();
  }
}
