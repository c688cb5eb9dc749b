package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A deployment federated with a scheduled deployment.
 */
public class FederatedDeployment extends ClientDescribed<FederatedDeployment> {

    {
        // Set when each instance is constructed.
        path = "/federatedDeployments/";
    }
}
