package com.torrotix.release.rest.models;

import static com.jayway.restassured.RestAssured.given;

import com.torrotix.release.rest.framework.ClientDescribed;
import com.torrotix.release.rest.framework.JsonReadOnly;
import com.torrotix.release.rest.models.internal.Phase;

public class Release extends ClientDescribed<Release> {

	/**
	 * Epoch milliseconds; the data generator sets it to the current time plus 32 days.
	 */
	public Long targetDate;
	public Team[] teams;

	@JsonReadOnly
	public Phase[] phases;
	@JsonReadOnly
	public Application[] applications;
	@JsonReadOnly
	public Application baseApplication;

	{
		path = "/releases/";
	}

	public Phase[] getPhases() {
		return phases;
	}

	public Application[] getApplications() {
		return applications;
	}

	public Release targetDate(Long targetDate) {
		this.targetDate = targetDate;
		return this;
	}

	/**
	 * What a new release needs besides its name and date: the sample team.
	 */
	public Release defaults() {
		// This replaces any teams already set, since teams assigns the array rather than adding to
		// it.
		return teams(Team.SAMPLE_TEAM);
	}

	public Release teams(Team... teams) {
		this.teams = teams;
		return this;
	}

	/**
	 * Adds the application on the server and re-reads this release.
	 */
	public Release addApplication(Application application) {
		// A status other than 200 fails the expectation and throws before the re-read.
		given().expect().statusCode(200).when().post(path(id) + "/applications/" + application.id);
		return get();
	}
}
