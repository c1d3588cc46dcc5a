/*
 * Serves one accepted socket on its own thread: it sends a connect message carrying the local
 * port, then reads messages in a loop. Valid messages go to the listener with a 180000 ms limit,
 * and invalid ones are logged. The listener's connection count is raised after the handshake
 * attempt and lowered after the socket is closed. A failed handshake skips the read loop entirely.
 */
package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.io.IOException;
import java.net.Socket;

class InConnection extends Thread
{
  Socket socket;
  JdeServerListener jdeServerListener;
  static final int BUFFER_SIZE = 4096;

  private static E1Logger sE1Logger = JdeLog.getE1Logger(InConnection.class.getName());
  /**
   * Shared by all instances; each constructor uses the current value in the thread name and then
   * increments it, so the first thread is In_Connection_1.
   */
  static int idx = 1;

  public InConnection(Socket siSocket, JdeServerListener jdeServerListener)
  {
    // The thread is placed in the listener's thread group.
    super(jdeServerListener.getThreadGroup(),
          "In_Connection_" + idx++);
    this.socket = siSocket;
    this.jdeServerListener = jdeServerListener;
    sE1Logger.severe(LogUtils.SYS_NET, "Created new InConnection, port=" + this.socket.getLocalPort(), null, null, null);
  }

  public void run()
  {
    boolean connectionOK = true;
    JdeSocket jdeSocket = new JdeSocket(this.socket);
    JdeMsg connectMsg = new JdeMsg(8, 0, 0);
    try
    {
      // add the local port to the connect message
      int jasPort = this.socket.getLocalPort();
      connectMsg.addUnicodeData(new Integer(jasPort).toString());
      connectMsg.send(jdeSocket);
    }
    catch (Exception e)
    {
      sE1Logger.severe(LogUtils.SYS_NET, "InConnection.run() Exception: " + e.getMessage(), null, null, e);
      connectionOK = false;
    }
    finally
    {
      // increment the connection count
      this.jdeServerListener.updateConnectionCount(true);
      sE1Logger.debug(LogUtils.SYS_NET, "ServerListener new connections: " +
                      this.jdeServerListener.getActiveConnectionCount(), null, null, null);
    }
    JdeMsg jdeMsg = null;
    while (connectionOK)
    {
      try
      {
        jdeMsg = new JdeMsg(0, 0, 0, jdeSocket);
        jdeMsg.recv(jdeSocket);
        try
        {
          if (this.jdeServerListener.isMessageValid(jdeMsg))
          {
            this.jdeServerListener.putMsg(jdeMsg, 180000);
          }
          else
          {
            sE1Logger.severe(LogUtils.SYS_NET, "Invalid message type: " +
                             jdeMsg.getMsgHdr().getMsgType(), null, null, null);
          }
        }
        catch (JdeNetException e)
        {
          sE1Logger.severe(LogUtils.SYS_NET, "InConnection putMsg failed: " + e.getMessage(), null, null, e);
        }
      }
      catch (IOException e)
      {
        // Any IOException from recv ends the loop, while a JdeNetException from putMsg is only
        // logged and reading continues.
        connectionOK = false;
      }
    }
    try
    {
      this.socket.close();
    }
    catch (IOException e)
    {
      sE1Logger.severe(LogUtils.SYS_NET, "InConnection socket.close() failed" + e.getMessage(), null, null, e);
    }
    // decrement the connection count
    this.jdeServerListener.updateConnectionCount(false);
    sE1Logger.debug(LogUtils.SYS_NET, "InConnection connection end, connection count: " +
                    this.jdeServerListener.getActiveConnectionCount(), null, null, null);
  }
}
