/*
 * Builds a client on the older DefaultHttpClient API from the same kind of flat settings as
 * CloseableHttpClientBuilder. buildClient picks a connection manager, either a new pooling manager
 * sized from the limits or the caller's own. It registers an https scheme from buildTLSScheme on
 * that manager. It then configures a PreemptiveAuthHttpClient through its HttpParams and
 * credentials provider. When idleConnectionTimeout is positive, a ConnectionCleaner is started for
 * the returned client, and the connection manager and pool limits clear each other so that the
 * last setter wins.
 */
package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.ssl.OpenX509TrustManager;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class HttpClientBuilder {
    private boolean trustAllCerts = false;
    private int timeoutMillis = -1;
    private String username = null;
    private String password = null;
    private String proxyHost = null;
    private int proxyPort = -1;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private boolean preemptiveAuthentication = false;
    private int maxConnsPerRoute = -1;
    private int maxConns = -1;
    /**
     * Milliseconds; zero or below means buildClient starts no cleaner thread.
     */
    private long idleConnectionTimeout = 1000L*30;
    ClientConnectionManager connectionManager = null;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Deprecated
    public void setTimeoutRetry(int timeoutRetry) {
    }

    public void setTrustAllCerts(boolean trustAll) {
        trustAllCerts = trustAll;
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
     * A non-null manager puts both limits back to -1; null leaves them as they were.
     */
    public void setConnectionManager(ClientConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        if (connectionManager != null) {
            this.maxConnsPerRoute = -1;
            this.maxConns = -1;
        }
    }

    /**
     * Sets the maximum number of connections per route. Applies only when a connection manager hasn't
     * been set.
     */
    public void setMaxConnsPerRoute(int maxConnsPerRoute) {
        // Discards any manager set earlier, so the pool limits apply again.
        this.connectionManager = null;
        this.maxConnsPerRoute = maxConnsPerRoute;
    }

    /**
     * Sets the maximum total number of connections. Applies only when a connection manager hasn't
     * been set.
     */
    public void setMaxConns(int maxConns) {
        this.connectionManager = null;
        this.maxConns = maxConns;
    }

    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    public void setIdleConnectionTimeout(long idleConnectionTimeout) {
        this.idleConnectionTimeout = idleConnectionTimeout;
    }

    /**
     * Builds http client and starts up a cleaner thread if idleConnectionTimeout
     * is positive (default is 30 seconds). Remove the idle connection cleaner
     * thread by setting the idleConnectionTimeout to a small negative value.
     */
    public DefaultHttpClient buildClient() {
        ClientConnectionManager manager = null;
        if (connectionManager == null) {
            // Unset limits become 20 per route and 100 in total, then the total is raised to the
            // per-route value. For example, a total of 10 with a per-route limit of 30 becomes 30
            // and 30.
            int maxConnsPerRoute = this.maxConnsPerRoute;
            int maxConns = this.maxConns;
            if (maxConnsPerRoute < 0) {
                maxConnsPerRoute = 20;
            }
            if (maxConns < 0) {
                maxConns = 100;
            }
            if (maxConns < maxConnsPerRoute) {
                maxConns = maxConnsPerRoute;
            }

            // The default registry already holds http and https schemes; the https one is replaced
            // below.
            SchemeRegistry schemeRegistry = SchemeRegistryFactory.createDefault();
            PoolingClientConnectionManager pool = new PoolingClientConnectionManager(schemeRegistry);
            pool.setDefaultMaxPerRoute(maxConnsPerRoute);
            pool.setMaxTotal(maxConns);
            manager = pool;
        }
        else {
            manager = connectionManager;
        }

        Scheme openTlsScheme = buildTLSScheme();
        // Registering under the name https replaces any existing https scheme. This also changes a
        // caller-supplied manager's registry in place.
        manager.getSchemeRegistry().register(openTlsScheme);

        // create a client that supports preemptive authentication
        PreemptiveAuthHttpClient client = new PreemptiveAuthHttpClient(manager);
        HttpParams params = client.getParams();
        CredentialsProvider credentialProvider = client.getCredentialsProvider();
        params.removeParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE);

        // set timeouts
        int timeout = new TimeoutHelper().getTimeout(timeoutMillis);
        // Unlike CloseableHttpClientBuilder, timeouts are set only when positive; otherwise the
        // params keep their defaults.
        if (timeout > 0) {
        	params.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
        }

        params.setBooleanParameter(CoreConnectionPNames.SO_REUSEADDR, true);
        params.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);

        if (proxyHost != null && proxyHost.length() > 0) {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            // With proxyPort left at -1, HttpHost uses the scheme's default port.
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

            // Proxy credentials need a non-empty user name; a null proxy password is still
            // accepted.
            if (StringUtils.isNotEmpty(proxyUsername)) {
                UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
                AuthScope proxyScope = new AuthScope(proxyHost, proxyPort);
                credentialProvider.setCredentials(proxyScope, proxyCredentials);
            }
        }

        if (username != null && password != null) {
            UsernamePasswordCredentials clientCredentials = new UsernamePasswordCredentials(username, password);
            credentialProvider.setCredentials(AuthScope.ANY, clientCredentials);
            // The preemptive flag reaches the client only when both user name and password are
            // non-null; otherwise the client keeps its default.
            client.setPreemptiveAuthentication(preemptiveAuthentication);
        }

        client.setRedirectStrategy(new DefaultRedirectStrategy());

        // spawn a connection cleaner thread if needed
        if (idleConnectionTimeout > 0) {
            // The cleaner holds the client weakly and stops by itself once the client is
            // collected.
            new ConnectionCleaner(client, idleConnectionTimeout).start();
        }

        return client;
    }

    /**
     * Uses the same SSL context setup as CloseableHttpClientBuilder.buildSocketFactory, but wraps
     * the result in the older scheme socket factory and binds it to https on port 443.
     */
    private Scheme buildTLSScheme() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance(SSLContextProtocolDetector.detectSslContextProtocol());

            // With trustAllCerts, OpenX509TrustManager is the only trust manager; otherwise the
            // nulls give the platform's default managers.
            if (trustAllCerts) {
                sslContext.init(null, new TrustManager[] { new OpenX509TrustManager() }, null);
            }
            else {
                sslContext.init(null, null, null);
            }
        }
        catch (KeyManagementException e) {
            // Setup failures surface as unchecked exceptions from buildClient.
            throw new RuntimeException(e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        SSLSocketFactory factory = sslContext.getSocketFactory();
        // Every protocol the context supports is passed on to FlexibleSSLSocketFactory.
        String supportedProtocols[] = sslContext.createSSLEngine().getSupportedProtocols();

        FlexibleSSLSocketFactory flexibleSSLSocketFactory = new FlexibleSSLSocketFactory(factory, supportedProtocols);
        // Stays null unless trustAllCerts is set, so the choice of verifier falls to the wrapping
        // factory.
        X509HostnameVerifier hostNameVerifier = null;
        if (trustAllCerts) {
            // ignore host ssl verification
            hostNameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
        }
        SchemeSocketFactory schemeSocketFactory =new org.apache.http.conn.ssl.SSLSocketFactory(flexibleSSLSocketFactory, hostNameVerifier);
        return new Scheme("https", 443, schemeSocketFactory);
    }
}
