package com.brivoza.system.security.proxy;

import com.brivoza.system.net.JdeMsg;

/**
 * A message exchanged with one security kernel, with that kernel's host and port. Kept in the
 * login context ("SecurityHandle") so later requests of the same login go to the same kernel.
 */
public class SecMsgHandle {

    private final JdeMsg jdeMsg;
    private final String host;
    private final int port;

    /**
     * The fields are final. Host and port pick the kernel that later requests of the same login go
     * to, so a handle is never re-pointed at another server.
     */
    public SecMsgHandle(JdeMsg jdeMsg, String host, int port) {
        this.jdeMsg = jdeMsg;
        this.host = host;
        this.port = port;
    }

    public JdeMsg getJdeMsg() {
        return this.jdeMsg;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }
}
