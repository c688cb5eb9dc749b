/*
 * A reservation resource at /environmentReservations/, with chained setters for its dates,
 * environment and phase. Its nested environment and phase are written as whole objects through
 * Gson.
 */
package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientEntity;
import com.torrotix.release.rest.models.internal.Phase;
import com.torrotix.release.rest.models.internal.ReleaseEnvironment;

/**
 * Books an environment for a phase from startDate to endDate (epoch milliseconds).
 */
public class EnvironmentReservation extends ClientEntity<EnvironmentReservation> {

	/**
	 * The dates are boxed Long values, so an unset date stays null. Gson leaves null fields out of
	 * the JSON it writes unless they are marked with handleNull.
	 */
	public Long startDate;
	public Long endDate;
	public ReleaseEnvironment environment;
	public Phase phase;

	{
		path = "/environmentReservations/";
	}

	public EnvironmentReservation startDate(Long startDate) {
		this.startDate = startDate;
		return this;
	}

	public EnvironmentReservation endDate(Long endDate) {
		this.endDate = endDate;
		return this;
	}

	public EnvironmentReservation environment(ReleaseEnvironment environment) {
		this.environment = environment;
		return this;
	}

	public EnvironmentReservation phase(Phase phase) {
		this.phase = phase;
		return this;
	}
}
