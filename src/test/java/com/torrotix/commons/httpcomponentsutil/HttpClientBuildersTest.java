/*
 * Starts three local JDK HTTP servers once for the class and checks that both client builders
 * behave the same against them. The servers are a target that wants basic auth and records every
 * Authorization header it sees, a proxy that wants its own credentials and forwards through
 * HttpURLConnection, and an HTTPS server whose key pair keytool makes at startup. Each test passes
 * checkJob a lambda that configures one builder type, and checkJob runs the same fixed sequence of
 * requests against it.
 */
package com.torrotix.commons.httpcomponentsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J1 and J2: both builders' clients against a local server that demands basic auth, through a
 * local proxy that demands its own credentials, and against a local HTTPS server with a
 * self-signed certificate.
 */
public class HttpClientBuildersTest {
    private static HttpServer target;
    private static HttpServer proxy;
    private static HttpsServer tls;
    /**
     * Holds one entry per request the target receives, with null when no Authorization header was
     * sent. It is shared by every client, so checkJob clears it before each step whose request
     * count it checks.
     */
    private static final List<String> authSeen = new ArrayList<>();

    /** The settings both builders share; each test builds its client from them. */
    private interface Builder {
        CloseableHttpClient build(boolean preemptive, boolean useProxy, boolean trustAll);
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 lets the system choose a free port; URLs are later built from
        // getAddress().getPort().
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            authSeen.add(auth);
            if (basic("user", "pw").equals(auth)) {
                reply(ex, 200, "hello", null);
            }
            else {
                // This challenge header is what makes a client without preemptive auth send the
                // request a second time with credentials.
                reply(ex, 401, "", "WWW-Authenticate");
            }
        });
        target.start();

        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            // The proxy checks its own credentials before anything else, and the 407 with
            // Proxy-Authenticate makes the client resend with proxy credentials.
            if (!basic("puser", "ppw").equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                reply(ex, 407, "", "Proxy-Authenticate");
                return;
            }
            // Through a proxy the client puts the full target URL in the request line, so the
            // request URI can be opened directly as the upstream connection.
            HttpURLConnection conn = (HttpURLConnection) ex.getRequestURI().toURL().openConnection();
            conn.setRequestProperty("Authorization", ex.getRequestHeaders().getFirst("Authorization"));
            int code = conn.getResponseCode();
            // HttpURLConnection's getInputStream throws on a 401, so the challenge is relayed
            // without reading a body, and the client can answer it through the proxy.
            if (code == 401) {
                reply(ex, code, "", "WWW-Authenticate");
            }
            else {
                // The prefix shows the body went through the proxy and did not come straight from
                // the target.
                reply(ex, code, "via proxy: " + new String(read(conn.getInputStream()), "UTF-8"), null);
            }
        });
        proxy.start();

        File dir = Files.createTempDirectory("tls").toFile();
        File store = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        // Uses keytool from the running JDK to make a self-signed RSA key pair for CN=localhost in
        // a PKCS12 store. Any nonzero exit fails the setup before the servers are used.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
                store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are supplied, because the server just has to present its certificate;
        // null trust managers and a null random source leave the defaults in place.
        context.init(kmf.getKeyManagers(), null, null);
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(context));
        tls.createContext("/", ex -> reply(ex, 200, "secure", null));
        tls.start();
    }

    @AfterClass
    public static void stopServers() {
        target.stop(0);
        proxy.stop(0);
        tls.stop(0);
    }

    @Test
    public void closeableHttpClientBuilder() throws Exception {
        checkJob((preemptive, useProxy, trustAll) -> {
            CloseableHttpClientBuilder b = new CloseableHttpClientBuilder();
            b.setUsername("user");
            b.setPassword("pw");
            b.setPreemptiveAuthentication(preemptive);
            b.setTimeoutMillis(5000);
            b.setTrustAllCerts(trustAll);
            if (useProxy) {
                b.setProxyHost("127.0.0.1");
                b.setProxyPort(proxy.getAddress().getPort());
                b.setProxyUsername("puser");
                b.setProxyPassword("ppw");
            }
            return b.buildClient();
        });
    }

    @Test
    public void httpClientBuilder() throws Exception {
        checkJob((preemptive, useProxy, trustAll) -> {
            HttpClientBuilder b = new HttpClientBuilder();
            b.setUsername("user");
            b.setPassword("pw");
            b.setPreemptiveAuthentication(preemptive);
            b.setTimeoutMillis(5000);
            b.setTrustAllCerts(trustAll);
            if (useProxy) {
                b.setProxyHost("127.0.0.1");
                b.setProxyPort(proxy.getAddress().getPort());
                b.setProxyUsername("puser");
                b.setProxyPassword("ppw");
            }
            return b.buildClient();
        });
    }

    /**
     * Each build call makes a fresh client and get closes it, so no connection or cached auth
     * state carries from one step to the next.
     */
    private void checkJob(Builder builder) throws Exception {
        String url = "http://127.0.0.1:" + target.getAddress().getPort() + "/data";

        authSeen.clear();
        assertEquals("hello", get(builder.build(true, false, false), url));
        // With preemptive auth the header goes out on the first request, so the target sees
        // exactly one request.
        assertEquals("credentials sent up front", 1, authSeen.size());

        authSeen.clear();
        assertEquals("hello", get(builder.build(false, false, false), url));
        // Without it, the first request has no header (the null entry), the target answers 401,
        // and the retry carries the credentials, giving two entries.
        assertEquals("credentials sent after the challenge", 2, authSeen.size());
        assertNull(authSeen.get(0));

        // This step needs two rounds of challenges: 407 from the proxy, then the target's 401
        // relayed by it, before the body comes back. authSeen is not cleared here because its
        // count is not checked.
        assertEquals("via proxy: hello", get(builder.build(false, true, false), url));

        // The host name localhost matches the CN given to keytool.
        String secure = "https://localhost:" + tls.getAddress().getPort() + "/";
        assertEquals("secure", get(builder.build(false, false, true), secure));
        // Without trustAllCerts the default trust store does not contain the self-signed
        // certificate, so the handshake has to throw SSLException before fail is reached.
        try {
            get(builder.build(false, false, false), secure);
            fail("a self-signed certificate is trusted only when trustAllCerts is set");
        }
        catch (SSLException expected) {
        }
    }

    private static String get(CloseableHttpClient client, String url) throws Exception {
        try {
            // The finally block closes the client on success and on failure alike, including the
            // TLS case that throws.
            return EntityUtils.toString(client.execute(new HttpGet(url)).getEntity());
        }
        finally {
            client.close();
        }
    }

    private static String basic(String user, String password) {
        // The header value is "Basic " followed by Base64 of "user:password", encoded with the
        // platform charset, which only matters for non-ASCII credentials.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String body, String challenge)
            throws java.io.IOException {
        if (challenge != null) {
            ex.getResponseHeaders().set(challenge, "Basic realm=\"test\"");
        }
        byte[] data = body.getBytes("UTF-8");
        // In this server API a length of -1 means no body and 0 means a chunked body of unknown
        // length, so an empty body must be sent as -1.
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
        // The exchange has to be closed even when no body stream was opened, or the response is
        // never finished.
        ex.close();
    }
}
