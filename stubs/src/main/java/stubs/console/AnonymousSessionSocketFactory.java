/*
 * Part of the management-console stand-in (ConsoleStandIn). Not part of the program.
 */
package stubs.console;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS socket factory of {@link AnonymousSessionProvider}'s TLSv1 context, which the agent's
 * Server hands to the served JMXMP library (jmx.remote.tls.socket.factory). It hands every call on
 * to SunJSSE's factory and wraps the sockets that it layers over a connection, so that their
 * session answers getPeerCertificateChain, which throws UnsupportedOperationException on current
 * JDKs, the way the JDK answers getPeerCertificates for the anonymous session:
 * SSLPeerUnverifiedException, which the library takes as "no client certificate".
 * Everything else goes to the JDK's socket and session.
 */
final class AnonymousSessionSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory factory;

    AnonymousSessionSocketFactory(SSLSocketFactory factory) {
        this.factory = factory;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Only sockets layered over an existing connection are wrapped. The other createSocket
        // overloads return SunJSSE's sockets as they are, so their sessions keep the JDK's
        // getPeerCertificateChain.
        return new SessionSocket((SSLSocket) factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /** The JDK's socket; only getSession differs. */
    private static final class SessionSocket extends SSLSocket {

        /**
         * Only the methods overridden below reach this socket. Other Socket methods, such as
         * setSoTimeout or isClosed, act on the wrapper's own unconnected socket, not on the JDK's.
         */
        private final SSLSocket socket;

        SessionSocket(SSLSocket socket) {
            this.socket = socket;
        }

        @Override
        public SSLSession getSession() {
            SSLSession session = socket.getSession();
            return (SSLSession) Proxy.newProxyInstance(SessionSocket.class.getClassLoader(), new Class<?>[] { SSLSession.class },
                    (proxy, method, args) -> {
                        // Where the JDK throws UnsupportedOperationException, this throws
                        // SSLPeerUnverifiedException for an anonymous peer. For a verified peer it
                        // returns null rather than a chain.
                        if ("getPeerCertificateChain".equals(method.getName())) {
                            session.getPeerCertificates(); // SSLPeerUnverifiedException for an anonymous peer
                            return null;
                        }
                        try {
                            return method.invoke(session, args);
                        } catch (InvocationTargetException e) {
                            // Rethrows the session's own exception, not the reflection wrapper, so
                            // callers see what the JDK session threw.
                            throw e.getCause();
                        }
                    });
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public synchronized void close() throws IOException {
            socket.close();
        }

        @Override
        public InetAddress getInetAddress() {
            return socket.getInetAddress();
        }

        @Override
        public int getPort() {
            return socket.getPort();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return socket.getSupportedCipherSuites();
        }

        @Override
        public String[] getEnabledCipherSuites() {
            return socket.getEnabledCipherSuites();
        }

        @Override
        public void setEnabledCipherSuites(String[] suites) {
            socket.setEnabledCipherSuites(suites);
        }

        @Override
        public String[] getSupportedProtocols() {
            return socket.getSupportedProtocols();
        }

        @Override
        public String[] getEnabledProtocols() {
            return socket.getEnabledProtocols();
        }

        @Override
        public void setEnabledProtocols(String[] protocols) {
            socket.setEnabledProtocols(protocols);
        }

        @Override
        public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
            socket.addHandshakeCompletedListener(listener);
        }

        @Override
        public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
            socket.removeHandshakeCompletedListener(listener);
        }

        @Override
        public void startHandshake() throws IOException {
            socket.startHandshake();
        }

        @Override
        public void setUseClientMode(boolean mode) {
            socket.setUseClientMode(mode);
        }

        @Override
        public boolean getUseClientMode() {
            return socket.getUseClientMode();
        }

        @Override
        public void setNeedClientAuth(boolean need) {
            socket.setNeedClientAuth(need);
        }

        @Override
        public boolean getNeedClientAuth() {
            return socket.getNeedClientAuth();
        }

        @Override
        public void setWantClientAuth(boolean want) {
            socket.setWantClientAuth(want);
        }

        @Override
        public boolean getWantClientAuth() {
            return socket.getWantClientAuth();
        }

        @Override
        public void setEnableSessionCreation(boolean flag) {
            socket.setEnableSessionCreation(flag);
        }

        @Override
        public boolean getEnableSessionCreation() {
            return socket.getEnableSessionCreation();
        }
    }
}
