/*
 * Application version model under /versions/; the application setter fills the application field
 * and returns this instance for chaining.
 */
package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A version of an application.
 */
public class Version extends ClientDescribed<Version> {

	public Application application;

	{
		path = "/versions/";
	}

	public Version application(Application application) {
		this.application = application;
		return this;
	}
}
