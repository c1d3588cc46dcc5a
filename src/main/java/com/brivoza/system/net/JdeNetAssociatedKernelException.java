package com.brivoza.system.net;

/**
 * The kernel for an associated message does not exist on the server.
 */
public class JdeNetAssociatedKernelException extends JdeNetException
{
  /**
   * JdeMsg.performExecute throws this for response error code 0x0011.
   */
  public JdeNetAssociatedKernelException(String message)
  {
    super(message);
  }
}
