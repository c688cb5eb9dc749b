/*
 * Assembles an Apache HttpClient 4.x builder from flat settings, then optionally builds the client
 * itself. Setters only store values, and buildClientBuilder reads them all at once. It chooses
 * between an internally sized pool with its own TLS socket factory and a caller-supplied
 * connection manager. It then wires in the proxy, credentials, timeouts, socket options and
 * request interceptors. buildClient finishes the builder and, when idleConnectionTimeout is
 * positive, starts a ConnectionCleaner bound to the new client. The connection manager and the two
 * pool limits clear each other, so whichever setter runs last wins.
 */
package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.ssl.OpenX509TrustManager;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthProtocolState;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.protocol.HttpContext;

public class CloseableHttpClientBuilder {
    private boolean trustAllCerts = false;
    /**
     * Stays -1 until set and is passed through TimeoutHelper at build time, which derives the
     * timeout actually used.
     */
    private int timeoutMillis = -1;
    private String username = null;
    private String password = null;
    private String proxyHost = null;
    /**
     * Left at -1, HttpHost falls back to the scheme's default port.
     */
    private int proxyPort = -1;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private boolean preemptiveAuthentication = false;
    /**
     * -1 means unset; at build time an unset per-route limit becomes 20 and an unset total becomes
     * 100.
     */
    private int maxConnsPerRoute = -1;
    private int maxConns = -1;
    /**
     * Milliseconds; zero or below means buildClient starts no cleaner thread.
     */
    private long idleConnectionTimeout = 30 * 1000;
    HttpClientConnectionManager connectionManager = null;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * A non-null manager puts both pool limits back to -1, their unset state; passing null leaves
     * the limits as they were.
     */
    public void setConnectionManager(HttpClientConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        if (connectionManager != null) {
            maxConnsPerRoute = -1;
            maxConns = -1;
        }
    }

    /**
     * Sets the maximum number of connections per route. Applies only when a connection manager hasn't
     * been set.
     */
    public void setMaxConnsPerRoute(int maxConnsPerRoute) {
        // Discards any manager set earlier so this limit takes effect; calling
        // setConnectionManager afterwards undoes it.
        connectionManager = null;
        this.maxConnsPerRoute = maxConnsPerRoute;
    }

    /**
     * Sets the maximum total number of connections. Applies only when a connection manager hasn't
     * been set.
     */
    public void setMaxConns(int maxConns) {
        connectionManager = null;
        this.maxConns = maxConns;
    }

    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    public void setIdleConnectionTimeout(long idleConnectionTimeout) {
        this.idleConnectionTimeout = idleConnectionTimeout;
    }

    public org.apache.http.impl.client.HttpClientBuilder buildClientBuilder() {
        org.apache.http.impl.client.HttpClientBuilder clientBuilder =
                org.apache.http.impl.client.HttpClientBuilder.create();

        // set connection manager details
        if (connectionManager == null) {
            // Works on local copies, so the defaults and clamping below never overwrite the stored
            // settings and repeated builds start from the same values.
            int maxConnsPerRoute = this.maxConnsPerRoute;
            int maxConns = this.maxConns;
            if (maxConnsPerRoute < 0) {
                maxConnsPerRoute = 20;
            }
            if (maxConns < 0) {
                maxConns = 100;
            }
            // The total is raised to at least the per-route limit. For example, per-route 150 with
            // the total unset gives 150 and 100, so the total becomes 150.
            if (maxConns < maxConnsPerRoute) {
                maxConns = maxConnsPerRoute;
            }
            // The Apache builder uses these pool limits and this socket factory only when it
            // creates its own connection manager, which is why they sit in this branch.
            clientBuilder.setMaxConnPerRoute(maxConnsPerRoute);
            clientBuilder.setMaxConnTotal(maxConns);
            clientBuilder.setSSLSocketFactory(buildSocketFactory());
        }
        else {
            clientBuilder.setConnectionManager(connectionManager);
        }

        clientBuilder.setRedirectStrategy(new DefaultRedirectStrategy());

        // One provider holds both kinds of credentials: proxy credentials are scoped to the proxy
        // host and port, target credentials to AuthScope.ANY.
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // set proxy details
        if (proxyHost != null && proxyHost.length() > 0) {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            clientBuilder.setProxy(proxy);

            // set proxy username/password
            if (StringUtils.isNotEmpty(proxyUsername)) {
                ProxyAuthenticationStrategy strat = new ProxyAuthenticationStrategy();
                clientBuilder.setProxyAuthenticationStrategy(strat);
                Credentials proxyCredentials = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
                credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), proxyCredentials);
            }
        }

        // Both must be non-null; empty strings count as set.
        if (username != null && password != null) {
            Credentials clientCredentials = new UsernamePasswordCredentials(username, password);
            credsProvider.setCredentials(AuthScope.ANY, clientCredentials);
        }
        clientBuilder.setDefaultCredentialsProvider(credsProvider);

        // set timeouts
        int timeout = new TimeoutHelper().getTimeout(timeoutMillis);
        // The derived timeout goes unconditionally into the socket, connect and pool-lease
        // timeouts, whereas the socket option below takes it only when positive. The stale check
        // makes the client test a pooled connection before reusing it.
        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setStaleConnectionCheckEnabled(true)
                .build();

        clientBuilder.setDefaultRequestConfig(defaultRequestConfig);

        // set socket configuration
        SocketConfig.Builder socketConfig = SocketConfig.custom()
                .setSoReuseAddress(true)
                .setTcpNoDelay(true);

        if (timeout > 0) {
            socketConfig.setSoTimeout(timeout);
        }
        clientBuilder.setDefaultSocketConfig(socketConfig.build());

        // add preemptive authentication request interceptor if it is enabled
        if (preemptiveAuthentication) {
            // Added even when no user credentials exist; the interceptor then finds none and
            // leaves the request alone.
            clientBuilder.addInterceptorFirst(new PreemptiveAuthInterceptor());
        }

        // with a custom connection manager, supply our SSL socket factory through the request context
        if (connectionManager != null) {
            clientBuilder.addInterceptorFirst(new ApplySSLSocketFactory(buildSocketFactory()));
        }

        return clientBuilder;
    }

    /**
     * Builds http client and starts up a cleaner thread if idleConnectionTimeout
     * is positive (default is 30 seconds). Remove the idle connection cleaner
     * thread by setting the idleConnectionTimeout to a small negative value.
     */
    public CloseableHttpClient buildClient() {

        CloseableHttpClient client = buildClientBuilder().build();

        // spawn a connection cleaner thread if needed
        if (idleConnectionTimeout > 0) {
            new ConnectionCleaner(client, idleConnectionTimeout).start();
        }

        return client;
    }

    /**
     * Creates a new SSL context on every call, so the pooled path and the interceptor path each
     * get their own factory.
     */
    private SSLConnectionSocketFactory buildSocketFactory() {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance(SSLContextProtocolDetector.detectSslContextProtocol());

            // With trustAllCerts, OpenX509TrustManager is the only trust manager. Otherwise the
            // null arguments make JSSE use the platform's default key and trust managers.
            if (trustAllCerts) {
                sslContext.init(null, new TrustManager[] { new OpenX509TrustManager() }, null);
            }
            else {
                sslContext.init(null, null, null);
            }
        }
        catch (KeyManagementException e) {
            // Context setup failures are rethrown unchecked, so building a client fails outright
            // instead of returning a partly configured builder.
            throw new RuntimeException(e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        SSLSocketFactory factory = sslContext.getSocketFactory();
        // The protocol list comes from a throwaway engine of the same context, so
        // FlexibleSSLSocketFactory receives every protocol that context supports.
        String[] supportedProtocols = sslContext.createSSLEngine().getSupportedProtocols();

        FlexibleSSLSocketFactory flexibleSSLSocketFactory = new FlexibleSSLSocketFactory(factory, supportedProtocols);
        // Stays null unless trustAllCerts is set, leaving the choice of verifier to
        // SSLConnectionSocketFactory.
        X509HostnameVerifier hostNameVerifier = null;
        if (trustAllCerts) {
            // ignore host ssl verification
            hostNameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
        }
        return new SSLConnectionSocketFactory(flexibleSSLSocketFactory, hostNameVerifier);
    }

    /**
     * Puts a socket factory registry using the given SSL socket factory into the request context,
     * unless the context already has one.
     */
    static class ApplySSLSocketFactory implements HttpRequestInterceptor {
        SSLConnectionSocketFactory sslSocketFactory;

        /**
         * Built once per interceptor, mapping http to the plain factory and https to the supplied
         * TLS factory, and reused for every request.
         */
        Registry<ConnectionSocketFactory> registry;

        public ApplySSLSocketFactory(SSLConnectionSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            this.registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslSocketFactory)
                    .build();
        }

        public void process(HttpRequest request, HttpContext oldContext) throws HttpException, IOException {
            HttpClientContext context = HttpClientContext.adapt(oldContext);
            // A registry already present in the context is left in place; this one is only a
            // fallback.
            if (context.getAttribute("http.socket-factory-registry") == null) {
                context.setAttribute("http.socket-factory-registry", registry);
            }
        }
    }

    /**
     * Primes the target auth state with Basic auth, so credentials go out with the first request
     * instead of after a 401 challenge.
     */
    static class PreemptiveAuthInterceptor implements HttpRequestInterceptor {
        public PreemptiveAuthInterceptor() {
            super();
        }

        public void process(final HttpRequest request, final HttpContext oldContext)
                throws HttpException, IOException {
            HttpClientContext context = HttpClientContext.adapt(oldContext);

            // If no auth scheme available yet, try to initialize it preemptively
            AuthState authState = context.getTargetAuthState();
            // Acts only when no scheme is set yet, so a scheme established by an earlier exchange
            // is not replaced.
            if (authState.getAuthScheme() == null) {
                CredentialsProvider credsProvider = context.getCredentialsProvider();
                HttpHost targetHost = context.getTargetHost();
                // Target credentials stored under AuthScope.ANY match any host and port here, so
                // they are found for every target.
                Credentials creds =
                        credsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
                if (creds != null) {
                    // Marking the state CHALLENGED and attaching BasicScheme with the credentials
                    // makes the client's auth step add an Authorization header, as if a challenge
                    // had already arrived.
                    authState.setState(AuthProtocolState.CHALLENGED);
                    authState.update(new BasicScheme(), creds);
                }
            }
        }
    }
}
