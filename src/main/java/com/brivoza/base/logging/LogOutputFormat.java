package com.brivoza.base.logging;

/**
 * Marks the formats that lay out the records of a LogOutputHandler.
 *
 */
public interface LogOutputFormat {
}
