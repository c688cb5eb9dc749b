package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A tag on release environments that tasks can target.
 */
public class EnvironmentTag extends ClientDescribed<EnvironmentTag> {

    {
        // Assigned on construction, before any setter can run.
        path = "/environmentTags/";
    }
}
