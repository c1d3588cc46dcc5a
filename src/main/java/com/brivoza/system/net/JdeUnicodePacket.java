/*
 * Carries a packet whose payload is UTF-16LE text, read from or written to a JDE stream behind a
 * JdePacketHdr. Both constructors keep the raw bytes and decode them into text without the final
 * character. write sends the raw bytes unchanged after a header built from their length. getString
 * returns the decoded text and getData the raw bytes.
 */
package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class JdeUnicodePacket
  extends JdePacket
{
  byte packetType;
  private byte[] data;
  private String text;
  private static E1Logger sE1Logger = JdeLog.getE1Logger(JdeUnicodePacket.class.getName());
  
  public JdeUnicodePacket(JdeInputStream jdeNetInputStream, JdePacketHdr packetHdr)
    throws IOException
  {
    int nBytes = packetHdr.nBytes;
    // A negative length from the header is rejected before the buffer is allocated.
    if (nBytes < 0) {
      throw new IOException("Invalid packet length: " + nBytes);
    }
    
    this.data = new byte[nBytes];
    // Reads exactly the header's byte count, so the stream is left at the start of whatever
    // follows this payload.
    jdeNetInputStream.readFully(this.data, 0, nBytes);
    this.packetType = nUnicodePacket;
    // Decode and drop the trailing terminator character
    try
    {
      this.text = new String(this.data, "UTF-16LE");
      // For example, 10 bytes decode to 5 characters and text keeps the first 4. Empty data makes
      // substring throw StringIndexOutOfBoundsException, so the payload must hold at least one
      // character.
      this.text = this.text.substring(0, this.text.length() - 1);
    }
    catch (UnsupportedEncodingException ex)
    {
      // The failure is only printed; text stays null and construction goes on.
      System.out.println("Cannot conver unicode data");
    }
    if (JdeNetUtil.getNetTraceFlag()) {
      JdeNetUtil.traceLog("Read Unicode Data Packet- " + this);
    }
  }
  
  public JdeUnicodePacket(byte[] data)
  {
    // The array is kept as given and decoded the same way as in the stream constructor.
    this.data = data;
    this.packetType = nUnicodePacket;
    try
    {
      this.text = new String(this.data, "UTF-16LE");
      this.text = this.text.substring(0, this.text.length() - 1);
    }
    catch (UnsupportedEncodingException ex)
    {
      System.out.println("Cannot conver unicode data");
      ex.printStackTrace();
    }
  }
  
  public void write(JdeOutputStream stream, short packetId)
    throws IOException
  {
    // The header carries the raw payload length, the caller's packet id, type code 3 from getType
    // and a zero final byte.
    JdePacketHdr packetHdr = new JdePacketHdr(length(), packetId, getType(), (byte)0);
    
    packetHdr.write(stream);
    stream.write(this.data);
    if (JdeNetUtil.getNetTraceFlag()) {
      JdeNetUtil.traceLog("Write Unicode Data Packet- " + this);
    }
  }
  
  public String getString()
  {
    return this.text;
  }
  
  public byte[] getData()
  {
    return this.data;
  }
  
  public byte getType()
  {
    return 3;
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
    StringBuffer buffer = new StringBuffer(70);
    
    buffer.append("Type: ").append(JdeUnicodePacket.class.toString()).append(" ");
    buffer.append("Length: ").append(length()).append(" ");
    // Shows the raw bytes decoded with the platform default charset, not the UTF-16LE text held in
    // text.
    buffer.append("Data: ").append(new String(this.data)).append(" ");
    return buffer.toString();
  }
}
