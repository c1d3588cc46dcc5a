package com.brivoza.util.exception;

/**
 * A message list that holds warnings.
 */
public interface WarningList extends MessageList {
}
