/*
 * Supplies the JdeLogManager implementation, a java.util.logging LogManager subclass, to callers
 * that use this factory.
 */
package com.brivoza.base.logging.log4j;

import com.brivoza.base.logging.JdeLogManager;
import com.brivoza.base.logging.JdeLogManagerFactory;

public class JdeLog4jManagerFactory implements JdeLogManagerFactory {

    /**
     * Each call returns a new manager that registers its own root logger.
     */
    public JdeLogManager create() {
        return new JdeLogManagerImpl();
    }
}
