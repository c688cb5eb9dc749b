package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientDescribed;

public class Team extends ClientDescribed<Team> {

	/**
	 * The sample team a new server is installed with.
	 */
	public static final Team SAMPLE_TEAM = new Team().id("00000000-0000-0000-0000-000000000001").name("Sample Team");

	{
		// Set per instance at construction, so SAMPLE_TEAM also carries this path.
		path = "/teams/";
	}
}
