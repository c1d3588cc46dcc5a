package com.brivoza.system.net;

/**
 * No reply or no free connection came within the allowed time.
 */
public class JdeNetTimeoutException extends JdeNetException
{
  /**
   * Creates the exception with a null message passed to JdeNetException.
   */
  public JdeNetTimeoutException()
  {
    super(null);
  }

  public JdeNetTimeoutException(String message)
  {
    super(message);
  }
}
