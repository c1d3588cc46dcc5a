/*
 * Part of the management-console stand-in: a JSSE provider that stubs/console.java.security lists
 * ahead of SunJSSE, for the console stand-in's and the agent's JVMs. Not part of the program.
 */
package stubs.console;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Serves SSLContext "TLSv1", which com.brivoza.mgmt.agent.Server asks for, as SunJSSE's own,
 * except that its socket factory is wrapped by {@link AnonymousSessionSocketFactory}: so the
 * served JMXMP library's TLS server, in the console stand-in and in the agent's listener, gets
 * past SSLSession.getPeerCertificateChain.
 */
public final class AnonymousSessionProvider extends Provider {

    public AnonymousSessionProvider() {
        super("AnonymousSession", "1.0", "SunJSSE's TLSv1 SSLContext for the JMXMP TLS server");
        put("SSLContext.TLSv1", TLSv1Context.class.getName());
    }

    /** SunJSSE's TLSv1 context; only the socket factory differs. */
    public static final class TLSv1Context extends SSLContextSpi {

        private final SSLContext context;

        public TLSv1Context() throws NoSuchAlgorithmException, NoSuchProviderException {
            context = SSLContext.getInstance("TLSv1", "SunJSSE");
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
            context.init(km, tm, random);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return new AnonymousSessionSocketFactory(context.getSocketFactory());
        }

        /**
         * Server sockets and engines are SunJSSE's own, so their sessions still throw on
         * getPeerCertificateChain.
         */
        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return context.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return context.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return context.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return context.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return context.getClientSessionContext();
        }
    }
}
