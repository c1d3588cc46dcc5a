package com.brivoza.system.net;

/**
 * The server did not recognize the message type of the request.
 */
public class JdeNetInvalidRequestException extends JdeNetException
{
  /**
   * The message is passed unchanged to JdeNetException; this class adds no other state.
   */
  public JdeNetInvalidRequestException(String message)
  {
    super(message);
  }
}
