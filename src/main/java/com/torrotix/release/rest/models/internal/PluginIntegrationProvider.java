package com.torrotix.release.rest.models.internal;

import static com.jayway.restassured.RestAssured.given;

import com.torrotix.release.rest.framework.JsonReadOnly;

import java.util.HashMap;
import java.util.Map;

/**
 * An integration provider run by an installed plugin; its settings are the plugin's property
 * values.
 */
public class PluginIntegrationProvider<T extends PluginIntegrationProvider> extends IntegrationProvider<T> {

	public Plugin plugin;
	public String defaultStep;
	public Map<String, String> propertyValues = new HashMap<String, String>();

	@JsonReadOnly
	public String lastExecutionReport;

	{
		// This runs after IntegrationProvider's initializer, so path is kept and the type is
		// PLUGIN from construction. getAll leaves these entries as they are.
		integrationType = IntegrationProviderType.PLUGIN;
	}

	public T plugin(Plugin plugin) {
		this.plugin = plugin;
		return (T) this;
	}

	public T defaultStep(String defaultStep) {
		this.defaultStep = defaultStep;
		return (T) this;
	}

	public T property(String name, String value) {
		// A repeated name overwrites the earlier value.
		propertyValues.put(name, value);
		return (T) this;
	}

	/**
	 * Runs the plugin's step for this provider on the server; this takes the provider as the
	 * step left it.
	 */
	public T runPluginStep(String stepName, String pluginId) {
		// pluginId is sent as a query parameter; a status other than 200 throws before the
		// response is read.
		return read(given().queryParam("pluginId", pluginId)
				.expect().statusCode(200).when().put(path(id) + "/runPluginStep/" + stepName));
	}
}
