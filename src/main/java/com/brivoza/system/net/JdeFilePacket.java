/*
 * Moves a file over a JDENET stream as a series of packets. First comes a name packet holding the
 * user file name in UTF-16LE with a trailing NUL. Then come data packets of up to 32768 bytes
 * each, and finally an empty packet flagged 0x08. The sending constructor checks that the disk
 * file opens, and write streams the file in chunks and can delete it afterwards. The receiving
 * constructor reads the name packet, picks a path in the temp directory and drains data packets to
 * disk until the last-packet flag. Flag bits: 0x01 binary, 0x02 unicode name, 0x04 data, 0x08
 * last, 0x10 keep the user's file name.
 */
package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;
import com.brivoza.system.lib.JdeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class JdeFilePacket extends JdePacket 
{
    /**
     * Read size for each data packet on send, and the starting receive buffer size; the receive
     * buffer grows when a data packet announces more bytes.
     */
    private final int FILEPACKETSIZE = 32768;
    private byte packetType; 
    private boolean bBinary;
    private String userFileName;
    private String diskFileName;
    private boolean bDelete;
    private boolean bDest;
    private long nBytes;
    /**
     * Shared by every instance, so received files without a kept name get numbered temp names
     * across the whole class.
     */
    private static int fileNumber = 0;
    /**
     * Lock object for fileNumber; a receiver takes it only around the increment and read.
     */
    private static Integer fileNumberSem = new Integer(0);
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JdeFilePacket.class.getName());

    
    /**
     * Expects hdr to have been read already from inputStream, with hdr.nBytes giving the length of
     * the name packet body that follows.
     */
    public JdeFilePacket(JdeInputStream inputStream, JdePacketHdr hdr)
        throws IOException, JdeNetException 
    {
        byte[] dataBuf = new byte[FILEPACKETSIZE];
        boolean writeFailed = false;
        FileOutputStream fileOutputStream = null;

        if(JdeNetUtil.getNetTraceFlag())
            JdeNetUtil.traceLog("Receiving file packet...");
        
        // 0x02: unicode file name
        if ((hdr.packetFlags & 2) != 0) {     
            // Look for the file name packet (one record)
            inputStream.readFully(dataBuf, 0, hdr.nBytes);
            // Two bytes per char, so a 12-byte body "a.txt\0" decodes to 6 chars, and the NUL cut
            // below leaves "a.txt".
            String fileNamePacketData = new String(dataBuf, 0, hdr.nBytes, "UTF-16LE");
            int nulIndex = fileNamePacketData.indexOf('\000');
            if (nulIndex >= 0)
                fileNamePacketData = fileNamePacketData.substring(0, nulIndex);
            if(JdeNetUtil.getNetTraceFlag())
                JdeNetUtil.traceLog("Read file name packet, file name " + fileNamePacketData);
            
            // Set file type
            if(( hdr.packetFlags & 1 ) != 0)
                this.bBinary = true;
            else
                this.bBinary = false;

            // user wants the file saved in back in their hands (maybe)
            if(( hdr.packetFlags & 0x10 ) != 0)
            {
                // getName keeps only the last path part, so with '/' separators "reports/out.pdf"
                // lands in the temp directory as "out.pdf".
                this.diskFileName = JdeUtil.gettempFileDir() + new File(fileNamePacketData).getName();
                this.bDest = true;
            }
            else
            {
                int thisFileNumber;
                // Increment and read happen together under the lock, so two receivers can't take
                // the same number; the third such file becomes NET_TEMP3.
                synchronized (fileNumberSem)
                {
                    fileNumber++;
                    thisFileNumber = fileNumber;
                }
                String tmpDirectory = JdeUtil.gettempFileDir();
                String tmpName  = "NET_TEMP" + thisFileNumber;
                this.diskFileName = tmpDirectory + tmpName;
                this.bDest = false;
            }   

            // Now read the file data packets
            // If we get an error on the destination file, try to keep reading
            // to keep the input stream in sync
            try
            {
                fileOutputStream = 
                    new FileOutputStream(this.diskFileName);
            }
            catch (IOException e)
            {
                // writeFailed makes the data branch skip writes, and stops the close step from
                // rethrowing, so the packets are still consumed.
                writeFailed = true;
                e.getMessage();
            }
            
            while (true) 
            {        
                // Each pass reads one header; the loop ends only by the return on the last-packet
                // flag or by a thrown exception.
                JdePacketHdr pktHdr = new JdePacketHdr(inputStream);
    
                // 0x08: last packet
                if ((pktHdr.packetFlags & 8) != 0)
                {    
                    // Once we read all the data packets of the file then close up shop
                    try
                    {
                        if(fileOutputStream != null)
                            fileOutputStream.close();
                    }
                    catch (IOException e)
                    {
                        // If we already had a write failure then avoid cascading exceptions
                        if (!writeFailed) 
                            throw e;
                    } 
                    
                    // Failures are only logged; the constructor still returns normally with
                    // diskFileName set, even if that file is missing or partial.
                    if(fileOutputStream == null) 
                        sE1Logger.severe(LogUtils.SYS_NET, new StringBuffer().append("JDENET can not open temporary file ").append(diskFileName).toString(), null, null, null);
                    else 
                    { 
                        if(writeFailed) 
                            sE1Logger.severe(LogUtils.SYS_NET, new StringBuffer().append("JDENET can not write to temporary file ").append(diskFileName).toString(), null, null, null);
                    }    
                    if(JdeNetUtil.getNetTraceFlag())
                        JdeNetUtil.traceLog("EOF- nCompelte");
                    return;
                }                
                // 0x04: data packet
                else if ((pktHdr.packetFlags & 4) != 0) 
                {
                    int nByteLength = pktHdr.nBytes;
                    // The larger buffer is kept for later packets, so one oversized packet doesn't
                    // cause a new allocation for every chunk after it.
                    if(nByteLength > dataBuf.length)
                        dataBuf = new byte[nByteLength];
                        
                    // The body is read even when writing is off, so exactly nByteLength bytes
                    // leave the stream and the next header lines up.
                    inputStream.readFully(dataBuf, 0, nByteLength);
                    if(JdeNetUtil.getNetTraceFlag())
                        JdeNetUtil.traceLog("Read file date packet");
                    
                    try
                    {
                       if(!writeFailed && fileOutputStream != null)
                            fileOutputStream.write(dataBuf, 0, nByteLength);
                    }
                    catch (IOException e)
                    {
                        writeFailed = true;
                        e.getMessage();
                    }
                }   
                else 
                {
                    if(JdeNetUtil.getNetTraceFlag())
                        JdeNetUtil.traceLog("JDENET: Unknown Packet Flag");
                    throw new JdeNetException("JDENET: Unknown Packet Flag");
                }
            }
        }
        else 
        {
            if(JdeNetUtil.getNetTraceFlag())
                JdeNetUtil.traceLog("JDENET: Unknown Packet Flag");
            // A name packet without the unicode bit is rejected before its body is read.
            throw new JdeNetException("JDENET: Unknown Packet Flag");
        }
    }

    /**
     * Builds a packet for sending; opening and closing the file here makes a missing or unreadable
     * disk file fail in the constructor rather than later in write.
     */
    public JdeFilePacket (boolean bBinary, boolean bDelete,
                          String diskFileName, String userFileName, boolean bDest)
        throws IOException 
    {
        this.packetType = nFilePacket;
        this.bBinary = bBinary;
        this.bDelete = bDelete;
        this.bDest = bDest;
        this.diskFileName = diskFileName;
        this.userFileName = userFileName;

        FileInputStream fileInputStream = new FileInputStream(this.diskFileName);
        try {
            fileInputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Sends the name packet, then the data packets, then the end packet, all with the same
     * sequence number. The file is opened before anything is written, so an open failure sends
     * nothing.
     */
    public void write(JdeOutputStream outputStream, short nSequence)
         throws IOException 
    {
        // Open the input file stream
        FileInputStream fileInputStream = new FileInputStream(diskFileName);

        // Set packet flags
        byte packetFlags = 2;
        // A binary file with bDest set gets flags 0x02 | 0x01 | 0x10 = 0x13.
        if(bBinary)
            packetFlags |= 1;
        if(bDest)
            packetFlags |= 0x10;
        
        try {
            // remember the null
            String fileName = userFileName + "\000";
            // The appended NUL is what lets the receiver trim its decoded name; "a.txt" becomes 12
            // bytes, the length put in the header.
            byte[] packetData = fileName.getBytes("UTF-16LE");
            
            JdePacketHdr fileHdr = new JdePacketHdr(packetData.length, nSequence, getType(), packetFlags);
            if(JdeNetUtil.getNetTraceFlag())
                JdeNetUtil.traceLog("Sending file packet...");
            fileHdr.write(outputStream);
            outputStream.write(packetData); 
            
            // If the file is large then we have to read into smaller chunks
            if(JdeNetUtil.getNetTraceFlag())
                JdeNetUtil.traceLog("Write file name packet, file name " + fileName);
            int nLength;
            byte[] dataBuf = new byte[FILEPACKETSIZE];
            // read may return fewer than 32768 bytes, so each header carries the real count. An
            // empty file sends no data packets at all, only the name and end packets.
            while ( (nLength = fileInputStream.read(dataBuf, 0, FILEPACKETSIZE)) != -1)
            {
                JdePacketHdr dataHdr = new JdePacketHdr(nLength, nSequence, getType(), (byte)4);
                dataHdr.write(outputStream);
                outputStream.write(dataBuf, 0, nLength);
                if(JdeNetUtil.getNetTraceFlag())
                    JdeNetUtil.traceLog("Write file data packet");
            }
            
            // Write the end of file
            JdePacketHdr hdr = new JdePacketHdr(0, nSequence, getType(), (byte)8);
            // The end header has length 0, so no body follows it.
            hdr.write(outputStream);
            if(JdeNetUtil.getNetTraceFlag())
                JdeNetUtil.traceLog("EOF- nComplete");
        } 
        finally {
            // Closing here releases the file even when a stream write throws; an exception also
            // skips the delete below, so a file is removed only after a full send.
            try { fileInputStream.close(); } catch (IOException e) {}
        }
        
        // Do we remove the file?
        if(this.bDelete)
           (new File(diskFileName)).delete();
    }

    /**
     * Type 2 goes into every header that write sends.
     */
    public byte getType() 
    {
        return 2;
    }
    
    public String getUserFileName()
    {
    	return this.userFileName;
    }
    
    public String getDiskFileName()
    {
    	return this.diskFileName;
    }

    /**
     * Builds a one-line summary of the packet's fields, for tracing.
     */
    public String toString() {
    	StringBuffer sb = new StringBuffer(125);
    	
    	sb.append("Type:").append(JdeFilePacket.class.toString()).append(" ");  	
        sb.append("Length:").append(nBytes).append(" ");
        sb.append("UserFileName:").append(userFileName).append(" ");
        sb.append("DiskFileName:").append(diskFileName).append(" ");        
        sb.append("bBinary:").append(bBinary).append(" ");        
        sb.append("bDelete:").append(bDelete).append(" ");        
        sb.append("bDest:").append(bDest);
        
        return sb.toString();
    }
}
