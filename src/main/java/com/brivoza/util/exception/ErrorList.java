package com.brivoza.util.exception;

/**
 * A message list that holds errors.
 */
public interface ErrorList extends MessageList {
}
