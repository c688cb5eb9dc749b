package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A named link from a scheduled deployment to an outside page.
 */
public class DeploymentExternalLink extends ClientDescribed<DeploymentExternalLink> {

    /**
     * addExternalLink and updateExternalLink send this together with name and description.
     */
    public String link;

    {
        path = "/externalLinks/";
    }
}
