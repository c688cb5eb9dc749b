package com.ibm.crypto.fips.provider;

import java.security.Provider;

/**
 * Stand-in for the IBM FIPS JCE provider, which only IBM Java ships: a plain provider with no
 * services, so that FIPSHelper.enableFips can insert it and run its whole path here.
 */
public class IBMJCEFIPS extends Provider {
    private static final long serialVersionUID = 1L;

    public IBMJCEFIPS() {
        super("IBMJCEFIPS", 1.0, "Stand-in for the IBM FIPS JCE provider");
    }
}
