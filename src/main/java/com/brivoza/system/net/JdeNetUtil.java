/*
 * Static helpers shared by the network layer. They cover a trace switch that is read lazily and
 * gates debug logging, four-byte integer decoding in either byte order, and byte order and
 * alignment rules per platform storage code. They also provide UTF-16LE string encoding, a
 * fixed-width audit-info packet built on JdeNetOutputStream, and lookups of the local IP, listen
 * port and host name. Several values come from configuration or the host once and are kept in
 * static fields (traceINI, ip, port), so only the first call does the lookup. The message-type
 * constants and the two parallel range arrays describe blocks of type numbers, one block per
 * index.
 */
package com.brivoza.system.net;

import com.brivoza.base.audit.AuditInfo;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.HAP;
import com.brivoza.system.lib.JdeProperty;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class JdeNetUtil
{

	static Class jdeNetUtilClass;
	/**
	 * Logger named after this class. The ternary loads the class through classForName and stores
	 * it in jdeNetUtilClass, which is still null here because it is declared just above with no
	 * value.
	 */
	private static E1Logger sE1Logger = JdeLog.getE1Logger(jdeNetUtilClass == null ? (jdeNetUtilClass = classForName("com.brivoza.system.net.JdeNetUtil")).getName() : jdeNetUtilClass.getName());
	static HAP GlossaryTextServer = null;
	/**
	 * Raw netTrace setting. While it is null, traceLog reads configuration; after a non-null value
	 * arrives, configuration is no longer consulted.
	 */
	static String traceINI = null;
	public static final int eInvalidRequest = 3;
	public static final int eAssociatedKernelNotExist = 17;
	public static final int eConnectionClosed = 9;
	public static final byte PLATFORM_STORAGE_TYPE = 1;
	public static final int NID_SIZE = 11;
	public static final int MAXLEN_MATH_NUMERIC = 32;
	public static final short LITTLE_ENDIAN = 0;
	public static final short BIG_ENDIAN = 1;
	public static final short DEFAULT_BYTE_ORDER = 0;
	/**
	 * Set by traceOn, either directly or from the netTrace setting; packet headers check it
	 * through getNetTraceFlag before building trace text.
	 */
	private static boolean TRACE_FLAG = false;
	public static final short NO_TIMEOUT = 0;
	public static final int NET_DEFAULT_FLAGS = 0;
	public static final int NET_DEFAULT_PRIORITY = 0;
	public static final int NET_SYNC_RESPONSE = 2;
	/**
	 * Cached local address as a big-endian int; 0 means not resolved yet.
	 */
	static int ip = 0;
	/**
	 * Cached listen port; 0 means not read from configuration yet.
	 */
	static short port = 0;
	public static final int JDENET_RESERVED_RANGE_START = 0;
	public static final int JDENET_RESERVED_RANGE_END = 255;
	public static final int UBE_RANGE_START = 256;
	public static final int UBE_RANGE_END = 511;
	public static final int REPLICATION_RANGE_START = 512;
	public static final int REPLICATION_RANGE_END = 550;
	public static final int SECURITY_RANGE_START = 551;
	public static final int SECURITY_RANGE_END = 600;
	public static final int LOCK_MAN_RANGE_START = 601;
	public static final int LOCK_MAN_RANGE_END = 650;
	public static final int CALLOBJECT_RANGE_START = 901;
	public static final int CALLOBJECT_RANGE_END = 1156;
	public static final int JDBNET_RANGE_START = 1201;
	public static final int JDBNET_RANGE_END = 1456;
	public static final int PACKAGE_INSTALL_RANGE_START = 1501;
	public static final int PACKAGE_INSTALL_RANGE_END = 1756;
	public static final int SAW_RANGE_START = 2000;
	public static final int SAW_RANGE_END = 2256;
	public static final int SCHEDULER_RANGE_START = 2501;
	public static final int SCHEDULER_RANGE_END = 2756;
	public static final int PACKAGE_RANGE_START = 3001;
	public static final int PACKAGE_RANGE_END = 3256;
	public static final int UBESUB_RANGE_START = 3501;
	public static final int UBESUB_RANGE_END = 3756;
	public static final int WORK_FLOW_RANGE_START = 4001;
	public static final int WORK_FLOW_RANGE_END = 4256;
	public static final int XML_TRANSACTION_RANGE_START = 5001;
	public static final int XML_TRANSACTION_RANGE_END = 5256;
	public static final int XML_LIST_RANGE_START = 5257;
	public static final int XML_LIST_RANGE_END = 5512;
	public static final int EVN_RANGE_START = 12001;
	public static final int EVN_RANGE_END = 13000;
	public static final int IEO_RANGE_START = 13001;
	public static final int IEO_RANGE_END = 13256;
	public static final int OPE_RANGE_START = 13257;
	public static final int OPE_RANGE_END = 13512;
	public static final int XMLDISPATCH_RANGE_START = 13513;
	public static final int XMLDISPATCH_RANGE_END = 14000;
	public static final int XTS_RANGE_START = 14001;
	public static final int XTS_RANGE_END = 14250;
	public static final int JDENET_TEST1_RANGE_START = 14501;
	public static final int JDENET_TEST1_RANGE_END = 14750;
	public static final int JDENET_TEST2_RANGE_START = 14751;
	public static final int JDENET_TEST2_RANGE_END = 15000;
	public static final int JAVA_APP_SERVER_RANGE_START = 15501;
	public static final int JAVA_MSG_TRIGGER = 15501;
	public static final int JAVA_MSG_EVENT_CACHE_CLEAR = 15502;
	public static final int Java_MSG_SUBSCRIBER_CACHE_CLEAR = 15503;
	public static final int JAVA_APP_SERVER_RANGE_END = 15750;
	public static final int SBF_JAVA_KERNEL_RANGE_START = 16201;
	public static final int SBF_JAVA_KERNEL_RANGE_END = 16450;
	/**
	 * Start of each message-type block; entry i pairs with ENDINGMSGTYPE[i]. Both arrays hold 29
	 * entries, so index 1 covers 256 to 511.
	 */
	public static final int BEGINNINGMSGTYPE[] = { 0, 256, 512, 551, 601, 901, 1201, 1501, 2000, 2501, 
		3001, 3501, 4001, 4512, 5001, 5257, 5513, 6513, 12001, 13001, 
		13257, 13513, 14001, 14251, 14501, 14751, 15001, 15501, 16201 };
	public static final int ENDINGMSGTYPE[] = { 255, 511, 550, 600, 650, 1156, 1456, 1756, 2256, 2756, 
		3256, 3756, 4256, 4550, 5256, 5512, 6001, 7001, 13000, 13256, 
		13512, 14000, 14250, 14500, 14750, 15000, 15250, 15750, 16450 };
	/**
	 * Storage codes: even values are natural alignment and odd values packed, which is what
	 * isNatualAlignment and getByteOrder test.
	 */
	public static final byte WIN32_NATURAL_STORAGE = 0;
	public static final byte WIN32_PACKED_STORAGE = 1;
	public static final byte AS400_NATURAL_STORAGE = 2;
	public static final byte AS400_PACKED_STORAGE = 3;
	public static final byte AIX_NATURAL_STORAGE = 4;
	public static final byte AIX_PACKED_STORAGE = 5;
	public static final byte HPUX_NATURAL_STORAGE = 6;
	public static final byte HPUX_PACKED_STORAGE = 7;
	public static final byte MVS_NATURAL_STORAGE = 8;
	public static final byte MVS_PACKED_STORAGE = 9;
	public static final byte SNI_NATURAL_STORAGE = 10;
	public static final byte SNI_PACKED_STORAGE = 11;
	public static final byte SUN_NATURAL_STORAGE = 12;
	public static final byte SUN_PACKED_STORAGE = 13;
	public static final byte LINUX_NATURAL_STORAGE = 14;
	public static final byte LINUX_PACKED_STORAGE = 15;

	private JdeNetUtil()
	{
	}

	public static void traceOn(boolean traceFlag)
	{
		TRACE_FLAG = traceFlag;
	}

	public static void traceLog(String traceInfo)
	{
		if(traceINI == null)
		{
			traceINI = JdeProperty.getProperty("JDENET", "netTrace", "false");
			if(sE1Logger.isDebug())
				sE1Logger.debug(LogUtils.SYS_NET, (new StringBuffer()).append("netTrace in [JDENET] read and set to ").append(traceINI).toString(), null, null, null);
			if(traceINI == null || traceINI != null && traceINI.trim().length() < 1)
			{
				traceOn(false);
			} else
			{
				// Only TRUE in any letter case, or 1, after trimming, turns tracing on; any other
				// text such as yes leaves it off.
				if(traceINI.trim().toUpperCase().equals("TRUE") || traceINI.trim().equals("1"))
					traceOn(true);
				else
					traceOn(false);
			}
		}
		// Both the trace flag and the logger's debug level must be on for the text to be written.
		if(TRACE_FLAG)
			if(sE1Logger.isDebug())
				sE1Logger.debug(LogUtils.SYS_NET, traceInfo, null, null, null);
	}

	public static boolean getNetTraceFlag()
	{
		return TRACE_FLAG;
	}

	/**
	 * Little-endian decode of b[0..3]. Each signed byte is mapped to 0..255 by adding 256 when
	 * negative, then shifted by 0, 8, 16 and 24 bits, so bytes 0x01, 0x02, 0, 0 give 0x0201 = 513.
	 * The array needs at least four bytes.
	 */
	public static int getInt(byte b[])
	{
		int i = (b[0] >= 0 ? b[0] : b[0] + 256) << 0;
		i += (b[1] >= 0 ? b[1] : b[1] + 256) << 8;
		i += (b[2] >= 0 ? b[2] : b[2] + 256) << 16;
		i += (b[3] >= 0 ? b[3] : b[3] + 256) << 24;
		return i;
	}

	public static int getInt(byte b[], int byteOrder)
	{
		int b1 = b[0] >= 0 ? b[0] : b[0] + 256;
		int b2 = b[1] >= 0 ? b[1] : b[1] + 256;
		int b3 = b[2] >= 0 ? b[2] : b[2] + 256;
		int b4 = b[3] >= 0 ? b[3] : b[3] + 256;
		int ii;
		// byteOrder 1 (BIG_ENDIAN) puts b[0] in the top byte; any other value decodes
		// little-endian. Bytes 0, 0, 1, 0 therefore give 256 big-endian and 65536 little-endian.
		if(byteOrder == 1)
		{
			ii = (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
		} else
		{
			ii = (b1 << 0) + (b2 << 8) + (b3 << 16) + (b4 << 24);
		}
		return ii;
	}

	/**
	 * Changes g in place by XORing each byte with the key bytes, starting again at the first key
	 * byte when the key runs out. Applying it twice restores the input, so the same call both
	 * encodes and decodes.
	 */
	public static void encrypt(byte g[])
	{
		byte ptable[] = "ENCRYPTION_KEY_PLACEHOLDER".getBytes();
		int index = 0;
		int counter = 0;
		for(int length = g.length; length-- > 0;)
		{
			if(counter == ptable.length)
				counter = 0;
			g[index++] ^= ptable[counter++];
		}

	}

	/**
	 * Appends in, then NUL characters up to fixedLen characters in total, so ab with fixedLen 4
	 * becomes ab followed by two NULs. A string of fixedLen or more characters is appended whole,
	 * with no padding and no truncation.
	 */
	public static void addString(StringBuffer sb, String in, int fixedLen)
	{
		sb.append(in);
		for(int len = fixedLen - in.length(); len > 0; len--)
			sb.append('\0');

	}

	public static int getByteOrder(byte platform)
	{
		// Codes 0, 1, 14 and 15 (the WIN32 and LINUX storage types) return 0, little-endian; every
		// other code returns 1, big-endian, which matches the byteOrder argument of getInt.
		return platform != 0 && platform != 1 && platform != 14 && platform != 15 ? 1 : 0;
	}

	public static boolean isNatualAlignment(byte platform)
	{
		// True only for the even codes 0 through 14, the NATURAL_STORAGE constants; odd codes and
		// values outside 0..15 give false.
		return platform == 0 || platform == 2 || platform == 4 || platform == 6 || platform == 8 || platform == 10 || platform == 12 || platform == 14;
	}

	public static int getLocalIP()
	{
		InetAddress localhost = null;
		// Resolved once and cached. On failure the exception is logged, ip stays 0 and the next
		// call tries again. The first four address bytes are read big-endian, so bytes 10, 0, 0, 1
		// become 0x0A000001.
		if(ip == 0)
			try
			{
				localhost = InetAddress.getLocalHost();
				ip = getInt(localhost.getAddress(), 1);
			}
			catch(UnknownHostException ex)
			{
				sE1Logger.severe(LogUtils.SYS_NET, "UnknownHostException in getLocalIP", null, null, ex);
			}
		return ip;
	}

	public static short getLocalListenPort()
	{
		if(port == 0)
			port = (short)JdeProperty.getProperty("JDENET", "serviceNameListen", 6003);
		return port;
	}

	public static byte[] getUnicodeBytes(String source)
			throws UnsupportedEncodingException
	{
		// UTF-16LE writes two bytes per UTF-16 unit, low byte first, so AB gives hex 41 00 42 00.
		return source.getBytes("UTF-16LE");
	}

	public static HAP getGlossaryTextServer()
	{
		// Read again on every call. When the property is absent, the error is logged and the HAP
		// stored by an earlier successful call is returned, or null if there was none.
		String glossaryTextServer = JdeProperty.getProperty("SERVER", "glossaryTextServer", null);
		if(glossaryTextServer == null)
			sE1Logger.severe(LogUtils.SYS_NET, "glossaryTextServer not defined in section [SERVER] of JAS.INI file.", null, null, null);
		else
			GlossaryTextServer = new HAP(glossaryTextServer);
		return GlossaryTextServer;
	}

	public static byte[] createAuditInfoPacket(String methodName, AuditInfo auditInfoObj, String encoding)
			throws IOException
	{
		byte auditInfoPacket[] = null;
		JdeNetOutputStream jnos = null;
		// The encoding argument is overwritten, so the text is always written as UTF-16LE whatever
		// the caller passes.
		encoding = "UTF-16LE";
		try
		{
			jnos = new JdeNetOutputStream();
			jnos.setEncoding(encoding);
			if(sE1Logger.isDebug())
			{
				StringBuffer messageText = new StringBuffer(286);
				messageText.append("Sending AuditInfo for ");
				messageText.append(methodName);
				messageText.append(": GUID [");
				messageText.append(auditInfoObj.getGUID());
				messageText.append("], WID [");
				messageText.append(auditInfoObj.getWorkstationName());
				messageText.append("], PID[");
				messageText.append(auditInfoObj.getContext().getObjectName());
				messageText.append("], IPAddr[");
				messageText.append(auditInfoObj.getIPAddress());
				messageText.append("]");
				sE1Logger.debug(LogUtils.SYS_NET, messageText.toString(), null, null, null);
			}
			// Fields are written in a fixed order with pad widths 37, 16, 11 and 41 for GUID,
			// workstation, object name and IP address. A null GUID becomes DUMMYAUDITINFO and the
			// other null fields become empty strings padded to width, so the layout does not
			// change.
			if(auditInfoObj.getGUID() != null)
			{
				jnos.writeUnicodeStringPad(auditInfoObj.getGUID(), 37);
			} else
			{
				String tempBuff = "DUMMYAUDITINFO";
				jnos.writeUnicodeStringPad(tempBuff, 37);
			}
			if(auditInfoObj.getWorkstationName() != null)
			{
				jnos.writeUnicodeStringPad(auditInfoObj.getWorkstationName(), 16);
			} else
			{
				String tempBuff = "";
				jnos.writeUnicodeStringPad(tempBuff, 16);
			}
			if(auditInfoObj.getContext().getObjectName() != null)
			{
				jnos.writeUnicodeStringPad(auditInfoObj.getContext().getObjectName(), 11);
			} else
			{
				String tempBuff = "";
				jnos.writeUnicodeStringPad(tempBuff, 11);
			}
			if(auditInfoObj.getIPAddress() != null)
			{
				jnos.writeUnicodeStringPad(auditInfoObj.getIPAddress(), 41);
			} else
			{
				String tempBuff = "";
				jnos.writeUnicodeStringPad(tempBuff, 41);
			}
			// Flushing before getBytes lets buffered writes reach the stream before its bytes are
			// taken.
			jnos.flush();
			auditInfoPacket = jnos.getBytes();
		}
		catch(IOException e)
		{
			// Logged, then rethrown so the caller still sees the failure.
			sE1Logger.severe(LogUtils.SYS_NET, "Error while creating AuditInfo packet: ", null, null, e);
			throw e;
		}
		return auditInfoPacket;
	}

	public static String getHostName()
	{
		InetAddress ip = null;
		// Returned, uppercased, when the local host cannot be resolved.
		String hostName = "UNKNOWN";
		try
		{
			ip = InetAddress.getLocalHost();
			hostName = ip.getHostName();
		}
		catch(UnknownHostException e)
		{
			if(sE1Logger.isDebug())
				sE1Logger.debug(LogUtils.SYS_NET, (new StringBuffer()).append("Error in getting HostName :").append(e.getMessage()).toString(), null, null, e);
		}
		// Keeps only the part before the first dot, then uppercases it, so srv1 followed by any
		// domain suffix gives SRV1.
		if(hostName.indexOf(".") >= 0)
			hostName = hostName.substring(0, hostName.indexOf("."));
		return hostName.toString().toUpperCase();
	}

	/**
	 * Loads a class by name and turns ClassNotFoundException into an unchecked
	 * NoClassDefFoundError with the original as cause. This lets it run inside a static field
	 * initializer.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException ex)
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}

}
