/*
 * A named Release application, sent to /applications/ with its release environments and teams. Its
 * versions and child applications come only from the server.
 */
package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientDescribed;
import com.torrotix.release.rest.framework.JsonReadOnly;
import com.torrotix.release.rest.models.internal.ReleaseEnvironment;

public class Application extends ClientDescribed<Application> {

	public ReleaseEnvironment[] releaseEnvironments;
	public Team[] teams;

	/**
	 * Filled in by read from responses and left out of every save.
	 */
	@JsonReadOnly
	public Version[] versions;
	@JsonReadOnly
	public Application[] children;

	{
		path = "/applications/";
	}

	public Application releaseEnvironments(ReleaseEnvironment... releaseEnvironments) {
		this.releaseEnvironments = releaseEnvironments;
		return this;
	}

	public Application teams(Team... teams) {
		this.teams = teams;
		return this;
	}
}
