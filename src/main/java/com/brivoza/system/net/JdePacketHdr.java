/*
 * Fixed header that comes before each packet: a four-byte length, a two-byte packet number, a type
 * byte and a flags byte. The stream constructor reads these and write emits them in the same
 * order, and the two orders must stay matched.
 */
package com.brivoza.system.net;

import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.IOException;

class JdePacketHdr
{

	/**
	 * Shared end-of-message header: zero length, type nNoPacket and flag 8, the value
	 * JdePacket.readPacket treats as the end.
	 */
	static final JdePacketHdr EOMPacket = new JdePacketHdr(0, (short)0, (byte)0, (byte)8);
	int nBytes;
	short packetNum;
	byte packetType;
	byte packetFlags;

	JdePacketHdr(JdeInputStream ds)
			throws IOException
	{
		nBytes = ds.readInt();
		// Read as unsigned but stored in a short, so numbers above 32767 appear negative; 40000
		// becomes -25536.
		packetNum = (short)ds.readUnsignedShort();
		packetType = ds.readByte();
		packetFlags = ds.readByte();
		if(JdeNetUtil.getNetTraceFlag())
			JdeNetUtil.traceLog((new StringBuffer()).append("Read Packet Header- ").append(this).toString());
	}

	public JdePacketHdr(int nBytes, short packetNum, byte packetType, byte packetFlags)
	{
		this.nBytes = nBytes;
		this.packetNum = packetNum;
		this.packetType = packetType;
		this.packetFlags = packetFlags;
	}

	public static JdePacketHdr getEOMPacket()
	{
		return EOMPacket;
	}

	public void write(JdeOutputStream ds)
			throws IOException
	{
		ds.writeInt(nBytes);
		ds.writeShort(packetNum);
		ds.writeByte(packetType);
		ds.writeByte(packetFlags);
		if(JdeNetUtil.getNetTraceFlag())
			JdeNetUtil.traceLog((new StringBuffer()).append("Write Packet Header- ").append(this).toString());
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(80);
		sb.append("nBytes:");
		sb.append(nBytes);
		sb.append(" packetNum:");
		sb.append(packetNum);
		sb.append(" packetType:");
		sb.append(packetType);
		sb.append(" packetFlags:");
		sb.append(packetFlags);
		return sb.toString();
	}
}
