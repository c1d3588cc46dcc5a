package com.brivoza.system.net;

/**
 * The server closed the connection while a message was exchanged.
 */
public class JdeNetConnectionClosedException extends JdeNetException
{
  /**
   * JdeMsg.execute throws this when a read reaches end of stream.
   */
  public JdeNetConnectionClosedException(String message)
  {
    super(message);
  }
}
