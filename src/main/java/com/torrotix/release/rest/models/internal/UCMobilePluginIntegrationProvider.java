/*
 * Plugin integration provider for a cloud reporting plugin. The constructor presets the service
 * URL and binds the latest version of the plugin found by name, and fluent methods fill in the
 * admin and phase properties. Registration saves the admin details and then runs the plugin's
 * register step, while isUCRRegistered treats a non-empty token property as registered. The static
 * helpers either create a provider or reuse an existing one of the same plugin, and register it
 * when needed.
 */
package com.torrotix.release.rest.models.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;


public class UCMobilePluginIntegrationProvider extends PluginIntegrationProvider<UCMobilePluginIntegrationProvider> {

	private static String URL_PROP = "cloudHostName";
	private static String PHASE_PROP = "phasesSelected";
	private static String ADMIN_EMAIL_PROP = "adminEmail";
	private static String ADMIN_NAME_PROP = "adminName";
	private static String ADMIN_PHONE_PROP = "adminPhone";
	private static String UCR_TOKEN_PROP = "ucr_token";
	
	
	private static String UCCLOUD_URL = "https://reporting-cloud.example";
	private static String REGISTER_STEP = "registerUCRButton";
	private static String PLUGIN_NAME = "IBM TorroTix Cloud Reporting Service";
	
	public UCMobilePluginIntegrationProvider() {
		property(URL_PROP, UCCLOUD_URL);
		// Looks the plugin up on the server, so each construction makes a request.
		plugin(InternalClients.plugin().getLatestVersionByName(PLUGIN_NAME));
	}
	
	//Properties
	public UCMobilePluginIntegrationProvider adminName(String adminName) {
		return property(ADMIN_NAME_PROP, adminName);
	}
	
	public UCMobilePluginIntegrationProvider adminEmail(String adminEmail) {
		return property(ADMIN_EMAIL_PROP, adminEmail);
	}
	
	public UCMobilePluginIntegrationProvider adminPhone(String adminPhone) {
		return property(ADMIN_PHONE_PROP, adminPhone);
	}
	
	public UCMobilePluginIntegrationProvider phases(PhaseModel... phases) {
		JsonArray ja = new JsonArray();
		for(PhaseModel pm : phases) {
			// Stores the phase ids as a JSON array string, for example ["p1","p2"] for two phases.
			ja.add(new JsonPrimitive(pm.id));
		}
		return property(PHASE_PROP, ja.toString());
	}
	
	public boolean isUCRRegistered() {
		// Both a null and an empty token count as not registered.
		if(propertyValues.get(UCR_TOKEN_PROP) != null && !propertyValues.get(UCR_TOKEN_PROP).isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	public void registerUCR(String adminName, String adminEmail, String adminPhone) {
		adminEmail(adminEmail)
		.adminName(adminName)
		.adminPhone(adminPhone).save();
		// Runs only after save() has persisted the admin properties set above.
		runPluginStep(REGISTER_STEP, plugin.id);
	}
	
	//HELPER METHODS
	/**
	 * Sets up the UCMobile integration including plugin registration by running the registerUCR step.
	 * @param integrationProviderName The name for this integration.
	 * @param skipIfExists boolean to skip creating the integration if an integration of the same plugin type exists.
	 * @return an integration instance
	 */
	public static UCMobilePluginIntegrationProvider createAndRegister(String integrationProviderName, boolean skipIfExists) {
		
		UCMobilePluginIntegrationProvider result;
		
		// Without skipIfExists a new provider is always created and registered; with it, an
		// existing match is reused and is registered only if it has no token.
		if(!skipIfExists) {
			result = createIntegration(integrationProviderName);
			
			result
			.registerUCR("Demo Admin", "demo.admin@mail.example", "000-000-0000");
			
		} else {
			result = createIntegrationIfNoneExists(integrationProviderName);
			if(!result.isUCRRegistered()) {
				result.registerUCR("Demo Admin", "demo.admin@mail.example", "000-000-0000");
			}
		}
			return result;
	}
	
	public static UCMobilePluginIntegrationProvider createIntegration(String integrationProviderName){
		return InternalClients.ucmobilePluginIntegrationProvider()
				.defaultStep("Integration")
				.name(integrationProviderName)
				.save();
	}

	public static UCMobilePluginIntegrationProvider createIntegrationIfNoneExists(String integrationProviderName) {
		IntegrationProvider[] ips = InternalClients.integrationProvider().getAll();
		
		for(IntegrationProvider ip : ips) {
			// Only plugin-type providers are cast; the first one whose plugin name matches,
			// ignoring case, is reloaded through the typed client, and the name argument is not
			// used.
			if(ip.integrationType == IntegrationProvider.IntegrationProviderType.PLUGIN) {
				if(((PluginIntegrationProvider)ip).plugin.name.equalsIgnoreCase(PLUGIN_NAME)) {
					return InternalClients.ucmobilePluginIntegrationProvider().id(ip.id).get();
				}
			}
		}
		// When no provider matches, a new one is created here; the caller registers it.
		return createIntegration(integrationProviderName);
	}
	
}
