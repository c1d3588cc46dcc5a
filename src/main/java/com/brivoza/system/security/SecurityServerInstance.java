package com.brivoza.system.security;

import com.brivoza.system.lib.JdeProperty;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Installs and hands out the process's security server. With a SecurityServer host list in
 * the [SECURITY] section of the configuration, the proxy that talks to the security kernels over
 * JDENet is installed; without one, the security server that reads the security tables through
 * the database layer.
 */
public class SecurityServerInstance {

    static final String PROXY_CLASS = "com.brivoza.system.security.proxy.SecurityServerProxyImpl";
    static final String DB_CLASS = "com.brivoza.system.security.db.SecurityServerDBImpl";

    private static SecurityServer instance = null;

    /**
     * Synchronized, so concurrent first callers install only one server. Once installed, the
     * configuration is not read again. A failed install throws and leaves instance null, so the
     * next call tries again.
     */
    public static synchronized SecurityServer getInstance() throws SecurityServerException {
        if (instance == null) {
            String servers = JdeProperty.getProperty(JdeProperty.SECURITY, "SecurityServer", null);
            instance = install(servers != null ? PROXY_CLASS : DB_CLASS, JdeProperty.getSection(JdeProperty.SECURITY));
        }
        return instance;
    }

    /**
     * Calls the implementation's static install(Hashtable), which keeps it as that class's
     * single instance.
     */
    private static SecurityServer install(String className, Hashtable props) throws SecurityServerException {
        try {
            Method install = Class.forName(className).getDeclaredMethod("install", Hashtable.class);
            // Needed because install need not be public; SecurityServerDBImpl's is protected.
            install.setAccessible(true);
            return (SecurityServer) install.invoke(null, props);
        } catch (Exception e) {
            throw new SecurityServerException(e, "Unable to install the security server " + className);
        }
    }
}
