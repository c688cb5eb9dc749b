package com.torrotix.commons.util.ssl;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.FIPSHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

/**
 * Detects the supported values for {@code SSLContext.getInstance}.
 *
 */
public class SSLContextProtocolDetector {
    private static final Logger log = Logger.getLogger(SSLContextProtocolDetector.class);

    /**
     * systemProperty=sslContextProtocol
     */
    public static final String SSL_CONTEXT_PROTOCOL = "com.torrotix.commons.util.ssl.sslContextProtocol";

    /**
     * Environment-variable equivalent of {@link #SSL_CONTEXT_PROTOCOL}.
     */
    public static final String SSL_CONTEXT_PROTOCOL_ENVVAR = "UC_SSL_CONTEXT_PROTOCOL";

    /**
     * systemProperty=sslContextEnabledProtocols
     * <p>
     * Comma-separated list of protocol names.
     * Note: This differs from {@link #SSL_CONTEXT_PROTOCOL}, which is for global context initialization;
     * this configures per-SSLEngine enabled protocols.
     */
    public static final String SSL_CONTEXT_ENABLED_PROTOCOLS = "com.torrotix.commons.util.ssl.sslContextEnabledProtocols";

    /**
     * systemProperty=sslContextEnabledCiphers
     * <p>
     * Comma-separated (whitespace allowed) list of cipher suite names.
     * Used in determining which cipher suites to advertise.
     */

    public static final String SSL_CONTEXT_ENABLED_CIPHERS = "com.torrotix.commons.util.ssl.sslContextEnabledCiphers";

    /**
     * Environment-variable equivalent of {@link #SSL_CONTEXT_ENABLED_PROTOCOLS}.
     */
    public static final String SSL_CONTEXT_ENABLED_PROTOCOLS_ENVVAR = "UC_SSL_CONTEXT_ENABLED_PROTOCOLS";

    /**
     * @return the configured system property/envvar value split on commas, or null if none is configured
     */
    private final static String[] parseProtocolsProperty() {
        String[] result = null;
        String protocols = getConfiguredSSLContextEnabledProtocols();
        if (!StringUtil.isEmpty(protocols)) {
            // Runs of commas count as one separator, and the whitespace around it is dropped, so
            // "TLSv1.2, TLSv1.3" yields "TLSv1.3" without a leading space.
            result = protocols.split("\\s*,+\\s*");
        }
        return result;
    }

    /**
     * A list of supported protocols in order of preference, most-preferred first.
     */
    private static final String[] sslContextProtocols = { "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1" };

    /**
     * A list of suggested cipher suites to use. This list includes the suggested cipher suites in
     * suggestedciphersuites.txt and the cipher suites listed by system property
     * {@link #SSL_CONTEXT_ENABLED_CIPHERS}, with each name prefixed with "TLS_" and "SSL_".
     */
    private static final String[] suggestedCipherSuites;
    static {
        // LinkedHashSet drops the duplicates from the file and the property while keeping
        // first-seen order.
        Set<String> cipherSuites = new LinkedHashSet<>();
        // A missing resource fails class initialization, so every later use of this class fails
        // with NoClassDefFoundError.
        InputStream suiteStream = SSLContextProtocolDetector.class.getResourceAsStream("suggestedciphersuites.txt");
        if (suiteStream == null) {
            throw new RuntimeException("Could not find resource suggestedciphersuites.txt");
        }
        try {
            BufferedReader suiteReader = new BufferedReader(new InputStreamReader(suiteStream, "UTF-8"));
            // Starts with "" instead of reading first; the empty first pass is skipped by the
            // isEmpty check, and the loop stops when readLine returns null at end of stream.
            for (String line = ""; line != null; line = suiteReader.readLine()) {
                // trim off comments and whitespace
                line = substringBefore(line, "#").trim();
                if (!StringUtil.isEmpty(line)) {
                    // add both the "TLS_" and "SSL_" prefix
                    cipherSuites.add("TLS_" + line.toUpperCase(Locale.US));
                    cipherSuites.add("SSL_" + line.toUpperCase(Locale.US));
                }
            }
            suiteReader.close();
            suiteStream.close();
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is a required JVM encoding, so this cannot happen
            throw new AssertionError(e);
        }
        catch (IOException e) {
            // this should also not happen in any seemingly normal circumstances
            throw new RuntimeException(e);
        }
        String enabledCiphers = System.getProperty(SSL_CONTEXT_ENABLED_CIPHERS);
        if (enabledCiphers != null) {
            // break the ciphers on whitespace or punctuation other than underscore,
            // and add the prefixes to them.
            for (String element : enabledCiphers.split("\\W")) {
                element = element.trim();
                if (element.length() > 0) {
                    // add both the "TLS_" and "SSL_" prefix
                    cipherSuites.add("TLS_" + element.toUpperCase(Locale.US));
                    cipherSuites.add("SSL_" + element.toUpperCase(Locale.US));
                }
            }
        }

        suggestedCipherSuites = cipherSuites.toArray(new String[0]);
    }

    /**
     * Finds an SSLContext protocol that is supported.
     *
     * @return the preferred SSLContext protocol that is supported
     */
    public static String detectSslContextProtocol() {
        // see if configured
        String result = getConfiguredSSLContextProtocol();
        // A configured value is returned as is, without checking that SSLContext supports it.
        if (result == null) {
            // no, need to detect it
            for (String protocol : sslContextProtocols) {
                try {
                    SSLContext.getInstance(protocol);
                    result = protocol;
                    break;
                } catch (NoSuchAlgorithmException e) {
                    // try the next algorithm
                    continue;
                }
            }
        }
        // Null when nothing is configured and none of the known protocols is available.
        return result;
    }

    /**
     * Return the suggested cipher suites.
     *
     * @return the suggested cipher suites.
     */
    public static String[] getSuggestedCipherSuites() {
        // Returns a copy so callers cannot alter the shared array.
        return suggestedCipherSuites.clone();
    }

    /**
     * Find the supported suggested cipher suites.
     *
     * @return the suggested cipher suites that are supported by the JRE.
     */
    public static String[] getSupportedCipherSuites() {
        Set<String> supportedCipherSuites = new LinkedHashSet<>();
        try {
            // this will only get the suites from the detected protocol
            SSLContext context = SSLContext.getInstance(SSLContextProtocolDetector.detectSslContextProtocol());
            context.init(null, null, null);
            for (String cipher : context.getSocketFactory().getSupportedCipherSuites()) {
                // Upper-cased so it matches the upper-cased entries in suggestedCipherSuites.
                supportedCipherSuites.add(cipher.toUpperCase(Locale.US));
            }
        }
        catch (NoSuchAlgorithmException e) {
            // return the contents of the suggested cipher suites file,
            // unfiltered
            return suggestedCipherSuites.clone();
        }
        catch (KeyManagementException e) {
            // this also shouldn't happen
            return suggestedCipherSuites.clone();
        }

        // on IBM Java, also add a "TLS" variant for every suite that starts with "SSL"
        if (FIPSHelper.isIBMJava()) {
            List<String> additional = new ArrayList<>();
            for (String c : supportedCipherSuites) {
                if (c.startsWith("SSL")) {
                    // For example "SSL_RSA_WITH_AES_128_CBC_SHA" also adds
                    // "TLS_RSA_WITH_AES_128_CBC_SHA", so suites that IBM Java reports only with
                    // the SSL prefix still match TLS-named entries.
                    additional.add("TLS" + c.substring("SSL".length()));
                }
            }
            // Collected first and added afterward, because changing the set during iteration would
            // throw ConcurrentModificationException.
            supportedCipherSuites.addAll(additional);
        }

        // remove the suites that aren't in the master list.
        supportedCipherSuites.retainAll(Arrays.asList(suggestedCipherSuites));

        return supportedCipherSuites.toArray(new String[0]);
    }

    /**
     * This gets a list of protocols at least somewhat likely to be supported by the
     * default SSLContext protocol.
     * <p>
     * Note: This is a best effort, and probably does not verify availability of
     * certificates, etc.
     *
     * @return The protocols, in order of preference.
     */
    public static String[] getPossibleSslContextProtocols() {
        // the list containing the protocols being examined
        List<String> possibleSslContextProtocols = new ArrayList<>();
        // the list of protocols, in order of preference
        Collections.addAll(possibleSslContextProtocols, sslContextProtocols);
        // determine the default SSL context protocol
        String protocol = detectSslContextProtocol();
        try {
            SSLContext defaultContext = SSLContext.getInstance(protocol);
            defaultContext.init(null, null, null);
            String[] supportedProtocols = defaultContext.createSSLEngine().getSupportedProtocols();
            // Removes known protocols the engine does not support but keeps the preference order;
            // if an exception occurs above, the full unfiltered list is returned.
            possibleSslContextProtocols.retainAll(Arrays.asList(supportedProtocols));
        }
        catch (NoSuchAlgorithmException e) {
            // this is normal in the case that there is no more-commonly-supported protocol such as TLS
            log.debug(e, e);
        }
        catch (KeyManagementException e) {
            // this indicates a protocol was found but initialization fails
            // this is something to report as an error if the protocol is expected
            log.error("Unable to initialize SSLContext for protocol " + protocol + ".", e);
        }
        return possibleSslContextProtocols.toArray(new String[0]);
    }


    /**
     * Returns a list of the protocols from among the known list that are supported for the default SSLContext.
     *
     * This method includes SSLv2Hello separately in the supported protocols because this is a special case.
     * In terms of the JRE protocols, the SSLContext protocol should be the client protocol, with the possible
     * addition of the SSLv2Hello protocol for server sockets.
     *
     * @return the list of supported protocols, most-supported first, including SSLv2Hello (if available).
     *
     * @deprecated use {@link #getSupportedSslContextProtocols(boolean)} instead.
     */
    @Deprecated
    public static String[] getSupportedSslContextProtocols() {
        return getSupportedSslContextProtocols(false);
    }
        
    /**
     * Returns a list of the protocols from among the known list that are supported for the default SSLContext.
     *
     * This method includes SSLv2Hello separately in the supported protocols because this is a special case.
     * In terms of the JRE protocols, the SSLContext protocol should be the client protocol, with the possible
     * addition of the SSLv2Hello protocol for server sockets (if isClient is <code>false</code>).
     *
     * @return the list of supported protocols, most-supported first, including SSLv2Hello for server sockets
     *         (if available).
     */
    public static String[] getSupportedSslContextProtocols(boolean isClient) {
        Set<String> result = new LinkedHashSet<>();
        String[] protocolsToEnable = sslContextProtocols;

        String[] userSpecifiedProtocols = parseProtocolsProperty();
        // A configured list replaces the built-in list entirely, including its order.
        if (userSpecifiedProtocols != null) {
            // a user-specified protocol list is in play, trust it and use it.
            protocolsToEnable = userSpecifiedProtocols;
        }

        boolean helloAdded = false;
        for (String protocol : protocolsToEnable) {
            try {
                SSLContext context = SSLContext.getInstance(protocol);
                // Added once getInstance succeeds, even if init fails below; a
                // KeyManagementException then only skips the SSLv2Hello check.
                result.add(protocol);
                // SSLv2Hello is a server-side special case, checked only until one context reports
                // it, and placed right after the protocol that first supports it.
                if (!helloAdded && !isClient) {
                    context.init(null, null, null);
                    List<String> supportedProtocols =
                        Arrays.asList(context.createSSLEngine().getSupportedProtocols());
                    if (supportedProtocols.contains("SSLv2Hello")) {
                        result.add("SSLv2Hello");
                        helloAdded = true;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                if (log.isDebugEnabled()) {
                    log.debug("No such algorithm: " + protocol);
                }
            } catch (KeyManagementException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to initialize SSLContext for protocol " + protocol + ".", e);
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("getSupportedSslContextProtocols result: " + result);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * @return the configured system property/envvar value, looking first for the system property, then for the envvar
     */
    private static String getConfiguredSSLContextProtocol() {
        // Blank values are treated as unset, so an empty system property falls through to the
        // environment variable.
        String protocol = StringUtil.trimToNull(System.getProperty(SSL_CONTEXT_PROTOCOL));
        if (protocol == null) {
            protocol = StringUtil.trimToNull(System.getenv(SSL_CONTEXT_PROTOCOL_ENVVAR));
        }
        return protocol;
    }

    /**
     * @return the configured system property/envvar value, looking first for the system property, then for the envvar
     */
    private static String getConfiguredSSLContextEnabledProtocols() {
        String protocols = StringUtil.trimToNull(System.getProperty(SSL_CONTEXT_ENABLED_PROTOCOLS));
        if (protocols == null) {
            protocols = StringUtil.trimToNull(System.getenv(SSL_CONTEXT_ENABLED_PROTOCOLS_ENVVAR));
        }
        return protocols;
    }

    private static String substringBefore(String str, String separator) {
        if (StringUtil.isEmpty(str) || separator == null) {
            return str;
        }
        // An empty separator would match at index 0, so the result is empty.
        if (separator.length() == 0) {
            return "";
        }
        int pos = str.indexOf(separator);
        if (pos == -1) {
            return str;
        }
        return str.substring(0, pos);
    }

    private SSLContextProtocolDetector() {
        // no instantiation
    }
}
