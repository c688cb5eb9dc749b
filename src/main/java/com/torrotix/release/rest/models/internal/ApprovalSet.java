package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientEntity;

/**
 * The approvals a scheduled deployment needs.
 */
public class ApprovalSet extends ClientEntity<ApprovalSet> {

    {
        // Set when each instance is constructed, before any other call.
        path = "/approvalSets/";
    }
}
