package com.brivoza.system.net;

import java.io.IOException;

/**
 * Base of the JDENet failures: a socket, connection or message exchange with a JDENet peer failed.
 */
public class JdeNetException extends IOException
{
  /**
   * Being an IOException, it is caught by any catch (IOException) block.
   */
  public JdeNetException(String message)
  {
    super(message);
  }
}
