package com.torrotix.urelease.integration.jenkins;

import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.models.internal.IntegrationProvider;

/**
 * Syncs the jobs of a Jenkins server into task plans of an integration provider on the Release
 * server.
 * Arguments: Jenkins URL, Jenkins user, Jenkins password, Release server URL, Release user,
 * Release password, integration provider id
 */
public class JenkinsSync {

	/**
	 * Arguments are read by position with no count check, so fewer than seven throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) {
		String jenkinsUrl = args[0];
		// These RestAssured settings are static and apply to every later RestAssured request in
		// this JVM.
		RestAssured.baseURI = args[3];
		RestAssured.authentication = RestAssured.preemptive().basic(args[4], args[5]);
		IntegrationProvider provider = (IntegrationProvider) new IntegrationProvider().id(args[6]).get();
		JenkinsEntityFactory factory = new JenkinsEntityFactory(jenkinsUrl, args[1], args[2], 0);
		factory.setProvider(provider);
		factory.syncJobTemplate(factory.getJenkinsJobs(jenkinsUrl));
	}
}
