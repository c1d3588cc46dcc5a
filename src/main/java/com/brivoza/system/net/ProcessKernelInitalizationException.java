package com.brivoza.system.net;

/**
 * A ProcessKernel could not be initialized; the dispatcher then drops the message meant for it.
 */
public class ProcessKernelInitalizationException extends ProcessKernelException
{
}
