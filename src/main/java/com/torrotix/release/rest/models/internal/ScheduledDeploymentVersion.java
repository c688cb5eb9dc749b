package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientEntity;
import com.torrotix.release.rest.models.Version;

/**
 * An application version that a scheduled deployment deploys.
 */
public class ScheduledDeploymentVersion extends ClientEntity<ScheduledDeploymentVersion> {

    public Version appVersion;

    {
        // Set in an instance initializer so every constructor uses this resource path; the
        // trailing slash lets ids append directly.
        path = "/scheduledDeploymentVersions/";
    }
}
