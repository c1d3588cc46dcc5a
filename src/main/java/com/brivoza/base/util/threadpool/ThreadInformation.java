package com.brivoza.base.util.threadpool;

/**
 * Marks the threads of a JDEThreadPool.
 */
public interface ThreadInformation
{
}
