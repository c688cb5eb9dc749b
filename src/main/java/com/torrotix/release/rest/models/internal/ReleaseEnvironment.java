package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * An environment that releases deploy to.
 */
public class ReleaseEnvironment extends ClientDescribed<ReleaseEnvironment> {

    /**
     * The first development environment a new server is installed with.
     */
    public static final ReleaseEnvironment DEV_1 = new ReleaseEnvironment().id("00000000-0000-0000-0000-000000000003").name("DEV-1");

    {
        // This also runs for DEV_1, which is one shared instance for all callers.
        path = "/releaseEnvironments/";
    }
}
