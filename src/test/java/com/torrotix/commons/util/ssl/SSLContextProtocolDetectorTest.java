/*
 * Checks what SSLContextProtocolDetector finds on the running JVM against the JSSE API itself,
 * then checks that the two system properties override detection.
 */
package com.torrotix.commons.util.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;

/**
 * J3: protocol detection, cipher suites and protocol lists, with the system-property overrides.
 */
public class SSLContextProtocolDetectorTest {

    /**
     * Both properties are cleared after every test, so a later test sees detected values instead
     * of overrides.
     */
    @After
    public void clearOverrides() {
        System.clearProperty(SSLContextProtocolDetector.SSL_CONTEXT_PROTOCOL);
        System.clearProperty(SSLContextProtocolDetector.SSL_CONTEXT_ENABLED_PROTOCOLS);
    }

    @Test
    public void detectsTheMachinesValues() throws Exception {
        // Assumes the running JVM supports TLSv1.3 and that this is the protocol detection picks.
        assertEquals("TLSv1.3", SSLContextProtocolDetector.detectSslContextProtocol());

        List<String> suggested = Arrays.asList(SSLContextProtocolDetector.getSuggestedCipherSuites());
        assertTrue(suggested.contains("TLS_AES_128_GCM_SHA256"));
        // The suggested list holds the same suite under both its TLS_ and its SSL_ prefixed names.
        assertTrue(suggested.contains("SSL_AES_128_GCM_SHA256"));
        String[] supported = SSLContextProtocolDetector.getSupportedCipherSuites();
        assertTrue(supported.length > 0);
        // Every supported suite must also be suggested, and must be offered by a real TLSv1.3
        // context's socket factory.
        assertTrue(suggested.containsAll(Arrays.asList(supported)));
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(null, null, null);
        assertTrue(Arrays.asList(context.getSocketFactory().getSupportedCipherSuites())
                .containsAll(Arrays.asList(supported)));

        List<String> engine = Arrays.asList(context.createSSLEngine().getSupportedProtocols());
        String[] possible = SSLContextProtocolDetector.getPossibleSslContextProtocols();
        assertEquals("TLSv1.3", possible[0]);
        assertTrue(engine.containsAll(Arrays.asList(possible)));

        // With true, SSLv2Hello is left out; with false, it comes second, right after the
        // preferred protocol.
        assertArrayEquals(new String[] { "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1" },
                SSLContextProtocolDetector.getSupportedSslContextProtocols(true));
        assertArrayEquals(new String[] { "TLSv1.3", "SSLv2Hello", "TLSv1.2", "TLSv1.1", "TLSv1" },
                SSLContextProtocolDetector.getSupportedSslContextProtocols(false));
    }

    @Test
    public void propertiesOverrideTheDetectedValues() {
        System.setProperty(SSLContextProtocolDetector.SSL_CONTEXT_PROTOCOL, " TLSv1.2 ");
        // Surrounding whitespace in the override is trimmed.
        assertEquals("TLSv1.2", SSLContextProtocolDetector.detectSslContextProtocol());

        // Empty entries and unknown protocol names are dropped, and the remaining names keep the
        // order they were listed in, even when that puts TLSv1.2 first.
        System.setProperty(SSLContextProtocolDetector.SSL_CONTEXT_ENABLED_PROTOCOLS, "TLSv1.2,,NoSuchProtocol, TLSv1.3");
        assertArrayEquals(new String[] { "TLSv1.2", "TLSv1.3" },
                SSLContextProtocolDetector.getSupportedSslContextProtocols(true));
    }
}
