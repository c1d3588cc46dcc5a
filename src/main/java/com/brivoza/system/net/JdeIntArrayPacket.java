/*
 * Carries an array of ints over the network connection. The stream constructor reads the byte
 * count a header announces, then decodes that buffer four bytes at a time into ints through a
 * JdeNetInputStream over the same bytes. The byte-array constructor only stores the raw bytes and
 * leaves the int array unset. write sends a header built from the raw byte length, the sequence
 * number and the type, followed by the raw bytes.
 */
package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.IOException;

/**
 * Integer array support
 */

public class JdeIntArrayPacket extends JdePacket 
{
    byte packetType;
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JdeIntArrayPacket.class.getName());
    private byte[] data;
    private int[] ia;

    public JdeIntArrayPacket(JdeInputStream inputStream, JdePacketHdr hdr)
        throws IOException {
        int nByteLength = hdr.nBytes;
        data = new byte[nByteLength];
        inputStream.readFully(data, 0, nByteLength);
        packetType = nIntArrayPacket;
        JdeNetInputStream inputNetSream = new JdeNetInputStream(data);
        // The byte order is set before any readInt, so every element is decoded the same way.
        inputNetSream.setByteOrder(0);
        
        // Integer division drops a partial trailing group: 10 bytes give 2 ints, and the last 2
        // bytes are never decoded.
        int n = nByteLength / 4;
        ia = new int[n];
        
        for(int i=0; i<n; i++)
        	ia[i] = inputNetSream.readInt();
        
        
        if(JdeNetUtil.getNetTraceFlag())
            JdeNetUtil.traceLog("Read Int Array Data Packet- " + this);
    }

    /**
     * ia stays null here, so for packets built this way getIntArray returns null and toString
     * prints no elements.
     */
    public JdeIntArrayPacket(byte[] data) {
        this.data = data;
        packetType = nIntArrayPacket;
    }

    public void write(JdeOutputStream outputStream, short nSequence)
        throws IOException {
        JdePacketHdr hdr = new JdePacketHdr(length(), nSequence, getType(), (byte)0);
        hdr.write(outputStream);
        outputStream.write(data);
        if(JdeNetUtil.getNetTraceFlag())
            JdeNetUtil.traceLog("Write Int Array Data Packet- " + this);
    }

    public byte getType() {
        return 5;
    }
    
    
    public int[] getIntArray() {
        return this.ia;
    }

    private int length() {
        if (data == null) {
        	sE1Logger.severe(LogUtils.SYS_NET, "Adding 0 length packet, see stderr for call stack", null, null, null);
            Thread.dumpStack();
            return 0;
        } else {
            return data.length;
        }
    }

    public String toString() {
    	StringBuffer sb = new StringBuffer(100);
    	
    	sb.append("Type: ").append(JdeIntArrayPacket.class.toString()).append(" ");
        
        sb.append("Length: ").append(data.length).append(" ");
        sb.append("Data: ").append(new String(data));
        
        if(null != this.ia)
	        for(int i=0; i<ia.length; i++)
	        	sb.append("IntArray [").append(i).append("]: ").append(ia[i]);
        
        
        return sb.toString();
    }
}
