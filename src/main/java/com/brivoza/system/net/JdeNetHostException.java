package com.brivoza.system.net;

/**
 * The host name of a JDENet server could not be resolved.
 */
public class JdeNetHostException extends JdeNetException
{
  /**
   * The message becomes the IOException detail text.
   */
  public JdeNetHostException(String message)
  {
    super(message);
  }
}
