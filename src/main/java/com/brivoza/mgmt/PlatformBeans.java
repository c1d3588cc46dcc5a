package com.brivoza.mgmt;

import com.brivoza.mgmt.agent.Server;

import java.lang.management.ManagementFactory;
import java.lang.management.PlatformManagedObject;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;

/**
 * <p>Makes the JVM's platform MXBeans (memory, threads, runtime, ...) reachable through the
 * agent's MBeanServer.</p>
 *
 * When the agent uses the platform MBeanServer they are there already; when it had to create
 * its own server (IBM JVMs) they are registered into it once.
 */
public class PlatformBeans {

    private static Logger logger = Logger.getLogger(PlatformBeans.class.getName());

    private static PlatformBeans instance = null;

    private PlatformBeans() {
        MBeanServer mBeanServer = Server.getServer().getMBeanServer();
        // With no agent MBeanServer nothing is registered, yet getInstance still keeps this
        // object, so later calls do not try again.
        if (mBeanServer == null) {
            return;
        }
        for (Iterator it = ManagementFactory.getPlatformManagementInterfaces().iterator(); it.hasNext();) {
            Class type = (Class) it.next();
            // A failure stops only the remaining beans of this interface type. The other types are
            // still registered.
            try {
                for (Iterator beans = ManagementFactory.getPlatformMXBeans(type).iterator(); beans.hasNext();) {
                    PlatformManagedObject bean = (PlatformManagedObject) beans.next();
                    // Beans already present, as on the platform server, are skipped, so
                    // registerMBean does not throw for a name that is already taken.
                    if (!mBeanServer.isRegistered(bean.getObjectName())) {
                        mBeanServer.registerMBean(bean, bean.getObjectName());
                    }
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Unable to register the platform bean " + type.getName(), e);
            }
        }
    }

    /**
     * Registers the platform beans on the first call.
     */
    public static synchronized PlatformBeans getInstance() {
        if (instance == null) {
            instance = new PlatformBeans();
        }
        return instance;
    }
}
