package com.brivoza.system.net;

/**
 * The context a JdeNetMessageDispatcher hands to each ProcessKernel it initializes.
 */
public interface ListenerContext
{
}
