package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;
import com.torrotix.release.rest.framework.JsonReadOnly;

/**
 * A phase of a release, with the deployment plan its deployments follow.
 */
public class Phase extends ClientDescribed<Phase> {

    /**
     * Filled from the server; provisionSimpleDeployment uses it as the deployment's plan.
     */
    @JsonReadOnly public DeploymentPlan deploymentPlan;

    {
        path = "/phases/";
    }
}
