/*
 * Factory methods, each returning a new model whose id is null, so its first save() posts it
 * instead of putting it.
 */
package com.torrotix.release.rest.framework;

import com.torrotix.release.rest.models.Application;
import com.torrotix.release.rest.models.EnvironmentReservation;
import com.torrotix.release.rest.models.Release;
import com.torrotix.release.rest.models.Version;

/**
 * New, unsaved instances of the public models.
 */
public class Clients {

	public static Release release() {
		return new Release();
	}

	public static Application application() {
		return new Application();
	}

	public static Version version() {
		return new Version();
	}

	public static EnvironmentReservation environmentReservation() {
		return new EnvironmentReservation();
	}
}
