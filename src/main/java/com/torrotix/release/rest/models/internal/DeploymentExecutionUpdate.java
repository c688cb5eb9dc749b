/*
 * Update model under /deploymentExecutionUpdates/ that carries the scheduled deployment it belongs
 * to; the setter links that deployment, and getUpdate then reads the entity.
 */
package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientEntity;

/**
 * The changes of a scheduled deployment's execution, read under the deployment's id.
 */
public class DeploymentExecutionUpdate extends ClientEntity<DeploymentExecutionUpdate> {

    public ScheduledDeployment scheduledDeployment;

    {
        path = "/deploymentExecutionUpdates/";
    }

    public DeploymentExecutionUpdate scheduledDeployment(ScheduledDeployment scheduledDeployment) {
        this.scheduledDeployment = scheduledDeployment;
        return this;
    }

    /**
     * A plain delegate to the inherited get(), returned as this class.
     */
    public DeploymentExecutionUpdate getUpdate() {
        return get();
    }
}
