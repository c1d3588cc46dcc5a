/*
 * Wraps a TCP socket with buffered JDE streams and per-socket traffic counters. It has two
 * lifecycles: the Socket constructor adopts an already accepted inbound connection and builds its
 * streams at once, while the host/port constructor only records the target. For outbound sockets,
 * connect opens the socket, reads a port-negotiation reply from the server and, when the announced
 * port differs, reconnects there. createSocket is the one place outbound sockets and their streams
 * are made, serialised across all instances by a shared lock. port holds the current port and
 * connectPort the one first requested.
 */
package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class JdeSocket
{
  private static E1Logger sE1Logger = JdeLog.getE1Logger(JdeSocket.class.getName());
  /**
   * Same 15000 ms value that connect passes to setSoTimeout while waiting for the negotiation
   * reply; connect resets the timeout to 0 when done.
   */
  static final int SETUP_CONNECTION_TIMEOUT = 15000;
  /**
   * Name returned by the metric registration; stays null when the agent has no instance name.
   */
  private String objectName = null;
  String hostname;
  int port;
  int connectPort;
  Socket socket;
  /**
   * True from the start for inbound sockets; outbound ones start false and change only through
   * setUsed.
   */
  boolean used;
  long msgsRead;
  long msgsWritten;
  boolean inConnection;
  /**
   * Stored and returned as given; nothing in this class reads it.
   */
  long checkoutTime;
  JdeNetOutputStream outStream;
  JdeNetInputStream inStream;
  /**
   * Buffer size in bytes for both stream wrappers; the same value appears as the literal 4096
   * where the streams are built.
   */
  static final int BUFFER_SIZE = 4096;
  /**
   * Static lock shared by every instance, so at most one outbound Socket is being opened in the
   * process at a time.
   */
  static Object oneConnectAtATime = new Object();
  
  public long getBytesRead()
  {
    // Reports zero until streams exist, for example on an outbound socket before connect.
    return this.inStream == null ? 0L : this.inStream.getBytesRead();
  }
  
  public long getBytesWritten()
  {
    return this.outStream == null ? 0L : this.outStream.getBytesWritten();
  }
  
  public long getMsgsRead()
  {
    return this.msgsRead;
  }
  
  public long getCheckoutTime()
  {
    return this.checkoutTime;
  }
  
  void setCheckoutTime(long checkoutTime)
  {
    this.checkoutTime = checkoutTime;
  }
  
  void incrementMsgsRead()
  {
    // Saturating increment: at Long.MAX_VALUE the sum wraps negative, so the counter is pinned at
    // Long.MAX_VALUE instead.
    long l = this.msgsRead + 1L;
    if (l < 0L) {
      l = 9223372036854775807L;
    }
    this.msgsRead = l;
  }
  
  public long getMsgsWritten()
  {
    return this.msgsWritten;
  }
  
  void incrementMsgsWritten()
  {
    long l = this.msgsWritten + 1L;
    if (l < 0L) {
      l = 9223372036854775807L;
    }
    this.msgsWritten = l;
  }
  
  public boolean getInConnection()
  {
    return this.inConnection;
  }
  
  public JdeSocket(Socket socket)
  {
    this.inConnection = true;
    this.used = true;
    this.socket = socket;
    try
    {
      this.inStream = new JdeNetInputStream(new BufferedInputStream(this.socket.getInputStream(), 4096));
      
      // Both streams use byte order 1, the same order createSocket gives outbound streams.
      this.inStream.setByteOrder(1);
      this.outStream = new JdeNetOutputStream(new BufferedOutputStream(this.socket.getOutputStream(), 4096));
      
      this.outStream.setByteOrder(1);
      // For inbound sockets connectPort is the peer's port, port is the local port and the
      // hostname is the fixed label LOCAL.
      this.connectPort = this.socket.getPort();
      this.port = this.socket.getLocalPort();
      this.hostname = "LOCAL";
    }
    catch (IOException ex)
    {
      // A stream setup failure is only logged; any stream not yet built stays null.
      sE1Logger.severe(LogUtils.SYS_NET, "JdeSocket Exception: " + ex.getMessage(), null, null, ex);
    }
  }
  
  public JdeSocket(String hostname, int port)
  {
    this.inConnection = false;
    this.hostname = hostname;
    this.port = port;
    this.connectPort = port;
    // Metric registration happens only when the agent reports an instance name.
    if (E1Agent.getAgent().getInstanceName() != null)
    {
      Hashtable properties = new Hashtable();
      
      properties.put("hostName", hostname);
      properties.put("hostPort", Integer.toString(port));
      // Random suffix for the metric: Double.toString of 0.123456 is "0.123456", and substring(3)
      // keeps "23456".
      properties.put("uniqueId", Double.toString(Math.random()).substring(3));
      String metricType = "connection_pool_socket";
      
      this.objectName = Server.getServer().registerRuntimeMetric(this, properties, metricType);
    }
  }
  
  public JdeInputStream getInputStream()
    throws IOException
  {
    return this.inStream;
  }
  
  public JdeOutputStream getOutputStream()
    throws IOException
  {
    return this.outStream;
  }
  
  public String getHostname()
  {
    return this.hostname;
  }
  
  public int getPort()
  {
    return this.port;
  }
  
  public int getConnectPort()
  {
    return this.connectPort;
  }
  
  public Socket getSocket()
  {
    return this.socket;
  }
  
  public int getUniqueID()
  {
    // The local port doubles as the id shown as SocID; 0 when no socket exists yet.
    return this.socket == null ? 0 : this.socket.getLocalPort();
  }
  
  public boolean getUsed()
  {
    return this.used;
  }
  
  public void setUsed(boolean used)
  {
    this.used = used;
  }
  
  public boolean isSocketGood()
  {
    Socket currentSocket = this.socket;
    
    boolean good = false;
    int oldTimeout = 0;
    if (currentSocket == null) {
      return false;
    }
    // Probe with a 1 ms read: a timeout or available data means the peer is still there
    try
    {
      // The previous timeout is saved so the probe's 1 ms setting can be undone below.
      oldTimeout = currentSocket.getSoTimeout();
      
      currentSocket.setSoTimeout(1);
      // A byte read means the peer is still sending; -1 means the peer closed, so good stays
      // false.
      if (currentSocket.getInputStream().read() != -1) {
        good = true;
      }
    }
    catch (InterruptedIOException ex)
    {
      good = true;
    }
    catch (IOException ignored) {}
    try
    {
      // Restored even after a failed probe so later reads keep their configured timeout.
      currentSocket.setSoTimeout(oldTimeout);
    }
    catch (IOException ignored) {}
    return good;
  }
  
  public void disconnect()
    throws JdeNetException
  {
    JdeNetUtil.traceLog("Disconnecting from host: " + getFormatName());
    try
    {
      this.socket.close();
    }
    catch (IOException ex)
    {
      // Close failures are rethrown as JdeNetException carrying the same message.
      throw new JdeNetException(ex.getMessage());
    }
  }
  
  public void connect()
    throws IOException, JdeNetConnectFailedException, JdeNetHostException
  {
    // Upper bound for the port reply: the packet header's byte count must lie between 2 and 256.
    byte[] portBytes = new byte[256];
    
    JdeNetUtil.traceLog("Connecting to host: " + this.hostname + ":" + this.port);
    
    this.socket = createSocket();
    // Bounds each negotiation read at 15 seconds, so a silent server makes connect fail instead of
    // hang.
    this.socket.setSoTimeout(15000);
    try
    {
      // The message header is read and discarded; only a read failure matters, reported as
      // JdeNetConnectFailedException.
      new JdeMsgHdr(this.inStream);
    }
    catch (IOException ex)
    {
      throw new JdeNetConnectFailedException("Error in JDENET port negotiation: " + ex.getMessage());
    }
    // This packet header gives the byte length of the port text that follows.
    JdePacketHdr packetHdr = new JdePacketHdr(this.inStream);
    
    String portText = null;
    if ((packetHdr.nBytes < 2) || (packetHdr.nBytes > portBytes.length)) {
      throw new JdeNetConnectFailedException("Unable to get port number information for jdeNet");
    }
    try
    {
      int bytesRead = this.inStream.read(portBytes, 0, packetHdr.nBytes);
      JdeNetUtil.traceLog("Read connect port, bytes read: " + bytesRead);
    }
    catch (IOException ex)
    {
      throw new JdeNetConnectFailedException("Unable to get port number information for jdeNet");
    }
    try
    {
      // The last 2 bytes are left out as the UTF-16LE terminator: a 10-byte reply yields 8 bytes,
      // the 4 characters "6016".
      portText = new String(portBytes, 0, packetHdr.nBytes - 2, "UTF-16LE");
    }
    catch (Exception ignored) {}
    int newPort = Integer.parseInt(portText);
    if (newPort < 0) {
      // A negative value is moved into the unsigned 16-bit range: -1 becomes 65535.
      newPort += 65536;
    }
    JdeNetUtil.traceLog("Connect port: " + newPort);
    
    // A second packet header after the port text is read and discarded.
    new JdePacketHdr(this.inStream);
    // The server may hand out a different port; reconnect there
    if (newPort != this.port)
    {
      // The first socket is closed and createSocket replaces socket and streams; connectPort keeps
      // the requested port, so getFormatName shows both.
      this.socket.close();
      this.port = newPort;
      this.socket = createSocket();
    }
    // A timeout of 0 disables the read timeout, so reads on the connected socket block until data
    // arrives.
    this.socket.setSoTimeout(0);
  }
  
  public void setTimeout(long timeout)
  {
    try
    {
      // The long is narrowed to int; a failure becomes an unchecked Error rather than a checked
      // exception.
      this.socket.setSoTimeout((int)timeout);
    }
    catch (SocketException ex)
    {
      throw new Error("JdeSocket: Set timeout failed");
    }
  }
  
  public long getTimeout()
  {
    // With no socket yet the timeout is reported as 0.
    if (this.socket == null) {
      return 0L;
    }
    try
    {
      return this.socket.getSoTimeout();
    }
    catch (SocketException ex)
    {
      throw new Error("JdeSocket: Get timeout failed");
    }
  }
  
  private Socket createSocket()
    throws JdeNetException, JdeNetHostException
  {
    try
    {
      synchronized (oneConnectAtATime)
      {
        // The Socket constructor resolves and connects inside the lock, so a slow connect holds up
        // connects from other instances.
        Socket newSocket = new Socket(this.hostname, this.port);
        
        // Streams are replaced before returning, so after a reconnect in connect they read from
        // the new socket.
        this.inStream = new JdeNetInputStream(new BufferedInputStream(newSocket.getInputStream(), 4096));
        
        this.inStream.setByteOrder(1);
        this.outStream = new JdeNetOutputStream(new BufferedOutputStream(newSocket.getOutputStream(), 4096));
        
        this.outStream.setByteOrder(1);
        return newSocket;
      }
    }
    catch (UnknownHostException ex)
    {
      // An unknown host clears socket and throws JdeNetHostException, leaving the existing streams
      // as they were.
      this.socket = null;
      throw new JdeNetHostException("Unknown Host: " + this.hostname);
    }
    catch (IOException ex)
    {
      try
      {
        // Whatever socket this.socket still holds is closed, then socket and both streams are
        // cleared before JdeNetException is thrown.
        if (this.socket != null) {
          this.socket.close();
        }
      }
      catch (IOException ignored) {}
      this.socket = null;
      this.inStream = null;
      this.outStream = null;
      throw new JdeNetException("JdeSocket error:" + ex.getMessage());
    }
  }
  
  public String getFormatName()
  {
    // Format is host:connectPort(port) SocID:localPort; a connect to 6015 moved to 6016 gives
    // something like "host:6015(6016) SocID:51234".
    StringBuffer buffer = new StringBuffer(40);
    
    buffer.append(this.hostname);
    buffer.append(':');
    buffer.append(this.connectPort);
    buffer.append('(');
    buffer.append(this.port);
    buffer.append(')');
    buffer.append(" SocID:");
    buffer.append(getUniqueID());
    return buffer.toString();
  }
  
  public String toString()
  {
    // Adds the in-use flag and counters: Bw and Br are bytes written and read, Mw and Mr messages
    // written and read.
    StringBuffer buffer = new StringBuffer(75);
    
    buffer.append(getFormatName());
    buffer.append(" InUse:");
    buffer.append(this.used);
    buffer.append(" Bw:");
    buffer.append(getBytesWritten());
    buffer.append(" Br:");
    buffer.append(getBytesRead());
    buffer.append(" Mw:");
    buffer.append(getMsgsWritten());
    buffer.append(" Mr:");
    buffer.append(getMsgsRead());
    return buffer.toString();
  }
}
