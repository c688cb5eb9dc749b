package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A checkpoint that signal and wait tasks share.
 */
public class CheckpointPlan extends ClientDescribed<CheckpointPlan> {

    {
        // Set at construction, so every instance uses this collection path.
        path = "/checkpointPlans/";
    }
}
