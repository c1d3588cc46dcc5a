/*
 * Carries an opaque byte payload over the network connection. One constructor reads exactly as
 * many bytes as a header announces from the input stream, and the other wraps an array from the
 * caller. write sends a new header built from the payload length, the caller's sequence number and
 * the type, followed by the bytes. JdeNetUtil logs each read and write when its trace flag is set.
 */
package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;
import com.brivoza.system.lib.JdeUtil;

import java.io.IOException;

public class JdeDataPacket extends JdePacket 
{
    private byte[] data;
    byte packetType;

    private static E1Logger sE1Logger = JdeLog.getE1Logger(JdeDataPacket.class.getName());
    public JdeDataPacket(JdeInputStream inputStream, JdePacketHdr hdr)
        throws IOException 
    {
        // The header's byte count sizes the buffer, so the header must already be read and the
        // payload must follow it directly in the stream.
        int nByteLength = hdr.nBytes;
        data = new byte[nByteLength];
        inputStream.readFully(data, 0, nByteLength);
        packetType = nDataPacket;
        if(JdeNetUtil.getNetTraceFlag())
            JdeNetUtil.traceLog("Read Data Packet- " + this);
    }

    public JdeDataPacket(byte[] data) 
    {
        this.data = data;
        packetType = nDataPacket;
    }

    public void write(JdeOutputStream outputStream, short nSequence)
        throws IOException 
    {
        // length() is computed first so the header tells the reader how many payload bytes follow
        // it.
        JdePacketHdr hdr = new JdePacketHdr(length(), nSequence, getType(), (byte)0);
        hdr.write(outputStream);
        outputStream.write(data);
        if(JdeNetUtil.getNetTraceFlag())
            JdeNetUtil.traceLog("Write Data Packet- " + this);
    }

    public byte getType() 
    {
        return packetType;
    }

    /**
     * A null payload is reported as 0 after the current call stack is logged and dumped to stderr,
     * so the caller that built it can be found.
     */
    public int length() 
    {
        if (data == null) {
        	sE1Logger.severe(LogUtils.SYS_NET, "Adding 0 length packet, see stderr for call stack", null, null, null);
            Thread.dumpStack();
            return 0;
        } else {
            return data.length;
        }
    }

    public byte[] getData() {
        return data;
    }
    
  
    public String toString() {
    	StringBuffer sb = new StringBuffer(100);
    	
    	sb.append("Type:");
        sb.append( JdeDataPacket.class.toString() ).append(" ");
        
        sb.append("Length: ").append(data.length).append(" ");
        sb.append("Data Hex String:").append(JdeUtil.makeHexString(data)).append(" ");
        // new String(data) decodes with the platform default charset, so binary payloads show as
        // garbled text beside the hex form.
        sb.append("Data: ").append(new String(data)).append(" ");
    	
        return sb.toString();
    }
    
}
