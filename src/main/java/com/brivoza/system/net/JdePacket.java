/*
 * Base type for the packets in a message, plus the factory that reads one from a stream.
 * readPacket consumes the header, then hands the stream and header to the subclass that matches
 * packetType, and that subclass reads the body. A header flagged 8, the end-of-message marker,
 * gives null so callers can stop reading. An unknown type raises JdeNetException.
 */
package com.brivoza.system.net;

import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.IOException;

public abstract class JdePacket
{

	public static final byte nNoPacket = 0;
	public static final byte nDataPacket = 1;
	public static final byte nFilePacket = 2;
	public static final byte nUnicodePacket = 3;
	public static final byte nShortArrayPacket = 4;
	public static final byte nIntArrayPacket = 5;

	public JdePacket()
	{
	}

	public static JdePacket readPacket(JdeInputStream ds)
			throws IOException
	{
		JdePacket packet = null;
		JdePacketHdr hdr = new JdePacketHdr(ds);
		// Flag 8 matches JdePacketHdr.EOMPacket; no body follows, so nothing more is read.
		if(hdr.packetFlags == 8)
		{
			packet = null;
		} else
		{
			if(hdr.packetType == nDataPacket)
				packet = new JdeDataPacket(ds, hdr);
			else
			if(hdr.packetType == nUnicodePacket)
				packet = new JdeUnicodePacket(ds, hdr);
			else
			if(hdr.packetType == nShortArrayPacket)
				packet = new JdeShortArrayPacket(ds, hdr);
			else
			if(hdr.packetType == nIntArrayPacket)
				packet = new JdeIntArrayPacket(ds, hdr);
			else
			if(hdr.packetType == nFilePacket)
				packet = new JdeFilePacket(ds, hdr);
			else
				throw new JdeNetException((new StringBuffer()).append("JdePacket: packetType: ").append(hdr.packetType).append(" not supported!").toString());
		}
		return packet;
	}

	public abstract void write(JdeOutputStream out, short packetNum)
			throws IOException;

	public abstract byte getType();

	public abstract String toString();
}
