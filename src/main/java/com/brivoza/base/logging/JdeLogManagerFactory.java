package com.brivoza.base.logging;

/**
 * Creates the JdeLogManager; JdeLog loads the implementation by name.
 *
 */
public interface JdeLogManagerFactory {

    JdeLogManager create();
}
