package com.torrotix.release.rest.framework;

import com.torrotix.release.rest.models.internal.IntegrationProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * An entity that an integration provider keeps in step with an outside system: it carries the
 * provider, its id in that system, the plugin step that runs it and the step's property values.
 */
public abstract class ClientIntegrated<T extends ClientIntegrated> extends ClientDescribed<T> {

	public IntegrationProvider integrationProvider;
	public String externalId;
	public String executionStep;
	/**
	 * Starts empty so property() needs no null check; a HashMap keeps no order.
	 */
	public Map<String, String> propertyValues = new HashMap<String, String>();

	public T integrationProvider(IntegrationProvider integrationProvider) {
		this.integrationProvider = integrationProvider;
		return (T) this;
	}

	public T externalId(String externalId) {
		this.externalId = externalId;
		return (T) this;
	}

	public T executionStep(String executionStep) {
		this.executionStep = executionStep;
		return (T) this;
	}

	/**
	 * A repeated name replaces the earlier value.
	 */
	public T property(String name, String value) {
		propertyValues.put(name, value);
		return (T) this;
	}
}
