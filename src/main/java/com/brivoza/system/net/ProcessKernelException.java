package com.brivoza.system.net;

/**
 * A ProcessKernel failed to initialize, process a message or shut down.
 */
public class ProcessKernelException extends Exception
{
}
