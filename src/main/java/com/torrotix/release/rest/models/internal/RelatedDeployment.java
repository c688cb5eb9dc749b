package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A deployment related to a scheduled deployment.
 */
public class RelatedDeployment extends ClientDescribed<RelatedDeployment> {

    {
        // Set when each instance is constructed.
        path = "/relatedDeployments/";
    }
}
