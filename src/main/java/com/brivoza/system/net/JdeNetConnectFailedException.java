package com.brivoza.system.net;

/**
 * The JDENet connection or its port negotiation with the server failed.
 */
public class JdeNetConnectFailedException extends JdeNetException
{
  /**
   * The message becomes the IOException detail text.
   */
  public JdeNetConnectFailedException(String message)
  {
    super(message);
  }
}
