package com.torrotix.commons.util.crypto;

import com.torrotix.commons.util.logging.LogUtil;

import java.lang.reflect.Constructor;
import java.security.Provider;
import java.security.Security;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Helper class for enabling FIPS compliant mode
 */
public class FIPSHelper {
    private static final Logger log = Logger.getLogger(FIPSHelper.class);

    public final static String IBM_FIPS_FLAG = "com.ibm.jsse2.usefipsprovider";

    public final static String SSL_SOCKET_FACTORY_PROVIDER = "ssl.SocketFactory.provider";
    public final static String SSL_SERVER_SOCKET_FACTORY_PROVIDER = "ssl.ServerSocketFactory.provider";

    public final static String FIPS_SOCKET_PROVIDER = "com.ibm.jsse2.SSLSocketFactoryImpl";
    public final static String FIPS_SERVER_SOCKET_PROVIDER = "com.ibm.jsse2.SSLServerSocketFactoryImpl";

    public final static String FIPS_JCE_PROVIDER = "com.ibm.crypto.fips.provider.IBMJCEFIPS";

    /**
     * The fipsRequested flag.
     * If not initialized yet, value is null.
     * If <strong>fipsRequested</strong> is not null, it can be safely accessed outside a synchronized block.
     */
    private volatile static Boolean fipsRequested = null;

    /**
     * The fipsEnabled flag.
     * If not initialized yet, value is null.
     * If <strong>fipsEnabled</strong> is not null, it can be safely accessed outside a synchronized block.
     */
    private volatile static Boolean fipsEnabled = null;

    /**
     * @return <code>true</code> if the FIPS flag is set as a system property
     */
    public static boolean isFipsRequested() {
        Boolean fr = fipsRequested;
        if (fr == null) {
            synchronized (FIPSHelper.class) {
                /* Use local variable to read initialized variable field again.
                 * That way, we only access the variable one additional time after it has been correctly set.
                 */
                fr = fipsRequested;
                if (fr == null) {
                    // Boolean.getBoolean is true only when the system property equals "true",
                    // ignoring case; an absent property gives false and is cached.
                    fipsRequested = fr = Boolean.getBoolean(IBM_FIPS_FLAG);
                }
            }
        }
        return fr;
    }

    /**
     * @return <code>true</code> if FIPS mode is requested <em>and</em> FIPS mode is running correctly.
     */
    public static boolean isFipsEnabled() {
        Boolean fe = fipsEnabled;
        if (fe == null) {
            synchronized (FIPSHelper.class) {
                /* Use local variable to read initialized variable field again.
                 * That way, we only access the variable one additional time after it has been correctly set.
                 */
                fe = fipsEnabled;
                if (fe == null) {
                    // Once set, the result is cached for the JVM's lifetime; enableFips later
                    // overwrites it with true, so a false here is not final.
                    fipsEnabled = fe = initIsFipsEnabled();
                }
            }
        }
        return fe;
    }

    /**
     * Only called, if <code>fipsEnabled</code> is uninitialized yet ({@code null}).
     * <strong>Must</strong> be called while holding lock (synchronized on <code>FIPSHelper.class</code>).
     */
    private static boolean initIsFipsEnabled() {
        boolean result = false;

        if (isFipsRequested()) {
            result = true;

            Provider[] providers = Security.getProviders();
            Class<Provider> ibmjcefips = null;

            try {
                ibmjcefips = (Class<Provider>)Class.forName(FIPS_JCE_PROVIDER);

            }
            catch (Exception e) {
                LogUtil.logDebug(log, "Deploy is configured to run in FIPS-compliant mode, but the IBMJCEFIPS provider was not found!", e);
                result = false;
            }

            // Only the first (most preferred) provider counts; if the class failed to load,
            // ibmjcefips is null and this comparison also fails, so result is false either way.
            if (!providers[0].getClass().equals(ibmjcefips)) {
                LogUtil.logDebug(log, "The IBMJCEFIPS provider was not found at its expected position in the Java provider list.");
                result = false;
            }

            String serverSocketFactory = Security.getProperty(SSL_SERVER_SOCKET_FACTORY_PROVIDER);
            String socketFactory = Security.getProperty(SSL_SOCKET_FACTORY_PROVIDER);

            // Both factories must match exactly; a missing security property (null) counts as
            // misconfigured.
            if (!FIPS_SERVER_SOCKET_PROVIDER.equals(serverSocketFactory)
                    || !FIPS_SOCKET_PROVIDER.equals(socketFactory)) {
                LogUtil.logDebug(log, "Socket Factories are not properly configured for FIPS compliant mode. Found: "
                        + serverSocketFactory
                        + ", "
                        + socketFactory);
                result = false;
            }
        }

        return result;
    }

    /**
     * Enables FIPS 140-2 compliant mode.<br/>
     * <br/>
     * This requires the following:
     * <ul>
     * <li>IBM Java version 1.6 Service Refresh 12 or above
     * <li>The JVM must be launched with the system property &quot;com.ibm.jsse2.usefipsprovider=true&quot;
     * </ul>
     */
    public static void enableFips() {
        // No-op unless the flag is set and the current configuration does not already pass the
        // checks, so repeated calls do nothing once enabled.
        if (isFipsRequested() && !isFipsEnabled()) {
            LogUtil.logTrace(log, "Enabling FIPS. Checking Java vendor...");
            String javaVendor = System.getProperty("java.vendor");

            if (!isIBMJava()) {
                throw new RuntimeException("IBM Java is required for FIPS compliance, but the detected vendor was "
                        + javaVendor);
            }

            LogUtil.logTrace(log, "IBM Vendor found. Checking Java version...");
            String javaSpecVersion = System.getProperty("java.specification.version");
            // strip off "1." for versions before 9
            String javaSpecVersionNumber = javaSpecVersion.startsWith("1.") ? javaSpecVersion.substring(2) : javaSpecVersion;
            int javaSpecVersionInt = Integer.parseInt(javaSpecVersionNumber);

            if (javaSpecVersionInt < 6) {
                throw new RuntimeException("To run in FIPS mode, a minimum version of IBM Java 1.6 SR12 is required.");
            }
            else if ("1.6".equals(javaSpecVersion)) {
                log.warn("IBM Java 1.6 detected. Please note that a minimum Service Refresh of 12 is required for this version.");
            }

            LogUtil.logTrace(log, "Found version " + javaSpecVersion + ". Configuring providers...");
            // Socket factory properties are set before the provider is inserted, so if provider
            // loading fails below these properties remain changed.
            Security.setProperty(SSL_SOCKET_FACTORY_PROVIDER, FIPS_SOCKET_PROVIDER);
            Security.setProperty(SSL_SERVER_SOCKET_FACTORY_PROVIDER, FIPS_SERVER_SOCKET_PROVIDER);

            try {
                @SuppressWarnings("unchecked")
                Constructor<Provider> ibmjcefips = (Constructor<Provider>)Class.forName(FIPS_JCE_PROVIDER)
                    .getConstructor();

                // Position 1 is the most preferred slot, which is what initIsFipsEnabled checks
                // via providers[0]. A provider already registered elsewhere is removed first, as
                // insertProviderAt does not move it.
                Provider provider = ibmjcefips.newInstance();
                Security.removeProvider(provider.getName());
                Security.insertProviderAt(provider, 1);

            }
            catch (Exception e) {
                throw new RuntimeException("An error occurred while trying configure the server for FIPS compliance.", e);
            }

            LogUtil.logDebug(log, "FIPS 140-2 Compliant Mode Enabled");

            // Set directly instead of re-running the checks; this write is outside the lock, which
            // the volatile field makes visible to other threads.
            fipsEnabled = true;
        }
    }

    /**
     * @return <code>true</code>, if the underlying JVM is IBM Java
     */
    public static boolean isIBMJava() {
        String javaVendor = System.getProperty("java.vendor");
        // Locale.US keeps lowercasing independent of the default locale; any vendor string
        // containing "ibm" matches.
        return javaVendor != null && javaVendor.toLowerCase(Locale.US).contains("ibm");
    }

    private FIPSHelper() {
    }
}
