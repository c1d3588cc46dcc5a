/*
 * Stand-in for the management console, the server that the management agent (com.brivoza.mgmt)
 * registers with over JMXMP and that commands the agents; it is not rebuilt here. This plain
 * stand-in lets the agent's side of that link run on this machine. Not part of the program.
 */
package stubs.console;

import com.brivoza.mgmt.agent.Server;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A JMXMP connector server of the served JMXMP library on the console port, with the JMX
 * environment of the agent's own {@link Server} (TLS profile, TLSv1,
 * SSL_DH_anon_WITH_3DES_EDE_CBC_SHA), over an MBeanServer of its own that holds, for each open
 * connection, the console MBean that the agent calls:
 * {@code jde:targetType=client_connection,connectionId=<id>}, under the project's client_connection
 * descriptor. On it, {@code register(hostName, port, agentType, jdeHome)} answers the port that the
 * agent is to listen on: the first client port, or the next one that no other connection from the
 * same host holds, and the same port on each later heartbeat of that connection; hostName,
 * hostPort and agentType (read by Server.queryNamesAcrossAgents) are what the agent registered.
 * A closed connection's MBean goes away. Nothing else of the console is here.
 *
 * <p>The JDK refuses that TLS by default, and the library's TLS server fails on it: this JVM and
 * the agent's run with {@code -Djava.security.properties=stubs/console.java.security}, which allows
 * it and puts {@link AnonymousSessionProvider} ahead of SunJSSE.
 *
 * <p>Start: {@code java -Djava.security.properties=stubs/console.java.security -cp <classes>:<libraries>
 * stubs.console.ConsoleStandIn [port [firstClientPort]]} (defaults 14501 and 14502, as the
 * agent's management.server.port and management.client.port).
 */
public final class ConsoleStandIn implements NotificationListener {

    public static final int DEFAULT_PORT = 14501;
    public static final int DEFAULT_CLIENT_PORT = 14502;

    private static final String CLIENT_CONNECTION = "jde:targetType=client_connection";

    private final MBeanServer mBeanServer = MBeanServerFactory.newMBeanServer();
    private final int firstClientPort;

    /**
     * Starts the stand-in's JMXMP server on the port (all addresses); agents are given ports from
     * firstClientPort on.
     */
    public ConsoleStandIn(int port, int firstClientPort) throws Exception {
        this.firstClientPort = firstClientPort;
        JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("jmxmp", null, port),
                Server.getServer().getJmxEnvironment(), mBeanServer);
        connectorServer.addNotificationListener(this, null, null);
        connectorServer.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int clientPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_CLIENT_PORT;
        new ConsoleStandIn(port, clientPort);
        System.out.println("Management console stand-in listening on jmxmp port " + port + "; agents get ports from " + clientPort);
        Thread.currentThread().join();
    }

    /** Registers a client_connection MBean for each opened connection and drops it when it ends. */
    @Override
    public void handleNotification(Notification notification, Object handback) {
        if (!(notification instanceof JMXConnectionNotification)) {
            return;
        }
        String id = ((JMXConnectionNotification) notification).getConnectionId();
        try {
            ObjectName name = new ObjectName(CLIENT_CONNECTION + ",connectionId=" + ObjectName.quote(id));
            if (JMXConnectionNotification.OPENED.equals(notification.getType())) {
                mBeanServer.registerMBean(Server.getServer().getRegistry().findManagedBean("client_connection")
                        .createMBean(new ClientConnection()), name);
            } else if ((JMXConnectionNotification.CLOSED.equals(notification.getType())
                    || JMXConnectionNotification.FAILED.equals(notification.getType())) && mBeanServer.isRegistered(name)) {
                mBeanServer.unregisterMBean(name);
            }
        } catch (Exception e) {
            System.err.println("Connection " + id + ": " + e);
        }
    }

    /** The console's record of one agent connection. */
    public final class ClientConnection {

        private String hostName;
        private int hostPort;
        private int agentType = -1;

        public synchronized int register(String name, int port, int type, String jdeHomeLocation) throws Exception {
            if (hostPort <= 0) {
                int free = firstClientPort;
                while (!mBeanServer.queryNames(new ObjectName(CLIENT_CONNECTION + ",*"), Query.and(
                        Query.eq(Query.attr("hostName"), Query.value(name)),
                        Query.eq(Query.attr("hostPort"), Query.value(free)))).isEmpty()) {
                    free++;
                }
                hostName = name;
                agentType = type;
                hostPort = free;
                System.out.println("Agent on " + name + " (" + jdeHomeLocation + ", agent type " + type + ") registered; it listens on port " + free);
            }
            return hostPort;
        }

        public String getHostName() {
            return hostName;
        }

        public int getHostPort() {
            return hostPort;
        }

        public int getAgentType() {
            return agentType;
        }
    }
}
