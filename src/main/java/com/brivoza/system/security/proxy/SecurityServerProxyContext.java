package com.brivoza.system.security.proxy;

import com.brivoza.system.lib.JdeProperty;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Configuration of the security server proxy. From the [SECURITY] section (keys in upper case, as
 * JdeProperty keeps them): SecurityServer, the security kernel hosts, primary first, separated by
 * commas; StorageType, RemoteCP and RemoteOS, the storage type, code page and platform of the
 * security data sent to the kernel (defaults 0, 1252, 0). From [JDENET]: serviceNameConnect, the
 * port (default 6003), and enterpriseServerTimeout (default 90000 ms). From [OWWEB]: StandAlone.
 */
public class SecurityServerProxyContext {

    /** Security kernel hosts, primary first, then the backups to fail over to */
    String[] servers;
    int port;
    long timeout;
    private final int storageType;
    private final int remoteCP;
    private final int remoteOS;
    private final boolean standAlone;

    public SecurityServerProxyContext() {
        this(JdeProperty.getSection(JdeProperty.SECURITY));
    }

    /**
     * A null table is treated as empty. That gives no servers and the defaults for StorageType,
     * RemoteCP and RemoteOS.
     */
    public SecurityServerProxyContext(Hashtable props) {
        if (props == null) {
            props = new Hashtable();
        }
        String serverList = (String) props.get("SECURITYSERVER");
        // Example: " hostA , hostB" gives {"hostA", "hostB"}. StringTokenizer merges adjacent
        // commas. An absent key gives an empty array, and every request loop then runs zero times.
        StringTokenizer st = new StringTokenizer(serverList == null ? "" : serverList, ",");
        this.servers = new String[st.countTokens()];
        for (int i = 0; i < this.servers.length; i++) {
            this.servers[i] = st.nextToken().trim();
        }
        this.storageType = intValue(props, "STORAGETYPE", 0);
        this.remoteCP = intValue(props, "REMOTECP", 1252);
        this.remoteOS = intValue(props, "REMOTEOS", 0);
        // Port, timeout and StandAlone always come from JdeProperty, so a table passed in only
        // replaces the [SECURITY] keys.
        this.port = JdeProperty.getProperty(JdeProperty.JDENET, "serviceNameConnect", 6003);
        this.timeout = JdeProperty.getProperty(JdeProperty.JDENET, "enterpriseServerTimeout", 90000);
        this.standAlone = JdeProperty.getProperty(JdeProperty.OWWEB, "StandAlone", false);
    }

    /**
     * A blank value falls back to defValue. A non-numeric value throws NumberFormatException out
     * of the constructor.
     */
    private static int intValue(Hashtable props, String key, int defValue) {
        String value = (String) props.get(key);
        if (value == null || value.trim().length() == 0) {
            return defValue;
        }
        return Integer.parseInt(value.trim());
    }

    public int getPort() {
        return this.port;
    }

    public int getStorageType() {
        return this.storageType;
    }

    public int getRemoteCP() {
        return this.remoteCP;
    }

    public int getRemoteOS() {
        return this.remoteOS;
    }

    /**
     * @return true when no security kernel is used: the EnterpriseOne user and password are the
     *         database user and password
     */
    public boolean isStandAlone() {
        return this.standAlone;
    }
}
