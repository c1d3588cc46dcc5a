package com.brivoza.system.lib;

/**
 * An unrecoverable misuse or misconfiguration found at run time (bad host string, missing OCM,
 * unknown data type). Unchecked, so callers need not declare it.
 */
public class JdeError extends RuntimeException
{
  /**
   * Carries only a message, with no constructor that takes a cause.
   */
  public JdeError(String message)
  {
    super(message);
  }
}
