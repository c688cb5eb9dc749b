/*
 * Turns on FIPS mode in one test that first checks the refusal outside IBM Java, then adds the
 * FIPS provider, sets java.vendor to IBM's vendor string for the length of a second enableFips
 * call, and finally checks the provider order and the socket factory setting that call leaves.
 */
package com.torrotix.commons.util.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;

import java.security.Security;

import org.junit.Test;

/**
 * J4: enabling FIPS mode. It changes JVM-wide security settings; the build runs each test class
 * in a JVM of its own, so no other test sees them.
 */
public class FIPSHelperTest {

    @Test
    public void enableFipsRefusesOtherJavaThenRunsUnderIbmVendor() {
        System.setProperty(FIPSHelper.IBM_FIPS_FLAG, "true");
        assertTrue(FIPSHelper.isFipsRequested());
        // Setting the flag only marks FIPS as requested; it is not enabled until enableFips
        // succeeds.
        assertFalse(FIPSHelper.isFipsEnabled());

        String vendor = System.getProperty("java.vendor");
        try {
            FIPSHelper.enableFips();
            fail("needs IBM Java");
        }
        catch (RuntimeException e) {
            // The message must match exactly and name the vendor that was actually detected.
            assertEquals("IBM Java is required for FIPS compliance, but the detected vendor was " + vendor,
                    e.getMessage());
        }

        // The provider has to be registered before the vendor check passes, so that enableFips can
        // find and reorder it.
        Security.addProvider(new IBMJCEFIPS());
        System.setProperty("java.vendor", "IBM Corporation");
        try {
            FIPSHelper.enableFips();
        }
        finally {
            // The real vendor comes back even when enableFips throws, so later code in this JVM
            // sees the true value.
            System.setProperty("java.vendor", vendor);
        }
        assertTrue(FIPSHelper.isFipsEnabled());
        // enableFips must leave the FIPS JCE provider first in the provider list.
        assertEquals(FIPSHelper.FIPS_JCE_PROVIDER, Security.getProviders()[0].getClass().getName());
        assertEquals(FIPSHelper.FIPS_SOCKET_PROVIDER, Security.getProperty(FIPSHelper.SSL_SOCKET_FACTORY_PROVIDER));
    }
}
