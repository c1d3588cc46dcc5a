/*
 * Accepts inbound TCP connections for a JdeServerListener on one port and hands each to its own
 * InConnection thread. The constructor binds the server socket at once and registers it with the
 * listener through addSocket, so a bind failure reaches the caller as JdeNetException before the
 * thread is started. run then loops on accept and checks the listener's active and maximum
 * connection counts for each new socket before starting a handler.
 */
package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class JdeServerListenerThread
  extends Thread
{
  JdeServerListener jdeServerListener;
  int port;
  private static E1Logger sE1Logger = JdeLog.getE1Logger(JdeServerListenerThread.class.getName());
  private ServerSocket serverSocket = null;
  
  public JdeServerListenerThread(JdeServerListener jdeServerListener, int port)
    throws JdeNetException
  {
    // Runs in the listener's thread group under a fixed thread name.
    super(jdeServerListener.getThreadGroup(), "Jde_Server_Listener_Thread");
    this.jdeServerListener = jdeServerListener;
    this.port = port;
    try
    {
      // The second argument is the accept backlog: up to 100 pending connections wait in the
      // operating system until accept takes them.
      this.serverSocket = new ServerSocket(this.port, 100);
      this.jdeServerListener.addSocket(this.serverSocket);
    }
    catch (IOException ex)
    {
      sE1Logger.severe(LogUtils.SYS_NET, "JdeServerListener can not listen on port " + this.port, null, null, ex);
      throw new JdeNetException("Cannot' listen on the port :" + this.port);
    }
    sE1Logger.mandatory(LogUtils.SYS_NET, "Created new JdeServerListenerThread, port=" + this.port, null, null, null);
  }
  
  public void run()
  {
    sE1Logger.debug(LogUtils.SYS_NET, "JdeServerListener on port " + port + " start listening", null, null, null);
    try
    {
      while (true)
      {
        Socket socket = this.serverSocket.accept();
        // Refuse the connection when the listener is already over its limit
        if (this.jdeServerListener.getActiveConnectionCount() > this.jdeServerListener.getMaxConnection())
        {
          // Only a count strictly above the maximum causes refusal; the socket is closed and the
          // loop goes on accepting.
          sE1Logger.severe(LogUtils.SYS_NET, "ServerListener maximum connections " + this.jdeServerListener.getMaxConnection() + " exceed!", null, null, null);
          try
          {
            socket.close();
          }
          catch (IOException ignored) {}
        }
        else
        {
          // Each accepted socket is registered with the listener before its handler thread starts.
          this.jdeServerListener.addSocket(socket);
          InConnection inConnection = new InConnection(socket, this.jdeServerListener);
          
          // Daemon handler threads do not keep the JVM running on their own.
          inConnection.setDaemon(true);
          inConnection.start();
        }
      }
    }
    catch (Exception ex)
    {
      // Any exception, including one thrown by accept, ends the accept loop for good; the thread
      // finishes after the log line in finally.
      sE1Logger.severe(LogUtils.SYS_NET, "ServerListener Exception: " + ex.getMessage(), null, null, ex);
    }
    finally
    {
      sE1Logger.debug(LogUtils.SYS_NET, "JdeServerListener on port " + this.port + " stopped", null, null, null);
    }
  }
}
