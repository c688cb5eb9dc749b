/*
 * Plugin integration provider for a deployment server that keeps its host name and token as named
 * properties and reads import figures back from the provider's last execution report.
 * getStepString re-reads the provider from the server and returns the report text that follows a
 * step's heading. The two public parsers then take an item count and a time from that text.
 */
package com.torrotix.release.rest.models.internal;

public class UCDPluginIntegrationProvider extends PluginIntegrationProvider<UCDPluginIntegrationProvider> {	
	
	// ENUMS
	public enum UCDIntegrationSteps {
		IMPORT_STATUSES,
		IMPORT_COMPONENTS,
		IMPORT_APPLICATIONS,
		IMPORT_ENVIRONMENTS,
		IMPORT_PROCESSES,
		IMPORT_COMP_VERSIONS,
		IMPORT_SNAPSHOTS,
		IMPORT_INVENTORIES,
		UPDATE_EXECUTING_TASKS;
	}
	
	// METHODS
	
	public UCDPluginIntegrationProvider udeployUrl(String udeployUrl) {
		return property("deployHostName", udeployUrl);
	}
	
	public UCDPluginIntegrationProvider udeployAdminToken(String udeployAdminToken) {
		return property("deployToken", udeployAdminToken);
	}
	
	public String getUdeployUrl() {
		return propertyValues.get("deployHostName");
	}
	
	public String getUdeployAdminToken() {
		return propertyValues.get("deployToken");
	}
	
	public int numberOfItemsImported(UCDIntegrationSteps step) {
		String stepString = getStepString(step);
		// For a section whose first ": " is followed by, for example, "42 in 1.5s", this keeps "42
		// in 1.5" (the text before the first "s") and then "42"; a section with no ": " throws
		// ArrayIndexOutOfBoundsException.
		String numInTime = stepString.split(": ")[1].split("s")[0];
		String numOfItems = numInTime.split(" in ")[0];
		return Integer.parseInt(numOfItems);
	}
	
	public double timeOfItemsImported(UCDIntegrationSteps step) {
		String stepString = getStepString(step);
		String numInTime = stepString.split(": ")[1].split("s")[0];
		// Uses the same parse as numberOfItemsImported but keeps the part after " in ", for
		// example 1.5.
		String time = numInTime.split(" in ")[1];
		return Double.parseDouble(time);
	}
	
	private String getStepString(UCDIntegrationSteps step) {
		// Fetches a fresh copy so the report is the server's latest.
		UCDPluginIntegrationProvider me = this.get();
		String executionReport = me.lastExecutionReport;
		String firstSplit = ">>>> Import Statuses";
		// IMPORT_STATUSES has no case and keeps the initial heading by falling through to default.
		switch(step) {
		
			case IMPORT_COMPONENTS:
				firstSplit = ">>>> Import Components";
				break;
			case IMPORT_APPLICATIONS:
				firstSplit = ">>>> Import Applications";
				break;
			case IMPORT_ENVIRONMENTS:
				firstSplit = ">>>> Import Environments";
				break;
			case IMPORT_PROCESSES:
				firstSplit = ">>>> Import Processes";
				break;
			case IMPORT_COMP_VERSIONS:
				firstSplit = ">>>> Import Component Versions";
				break;
			case IMPORT_SNAPSHOTS:
				firstSplit = ">>>> Import Snapshots";
				break;
			case IMPORT_INVENTORIES:
				firstSplit = ">>>> Import Inventories";
				break;
			case UPDATE_EXECUTING_TASKS:
				firstSplit = ">>>> Update Executing Tasks";
				break;
			default:	
		}
		// Returns the text after the heading's first occurrence, up to any repeat of it, so later
		// sections are included; a heading that is not found throws
		// ArrayIndexOutOfBoundsException.
		return executionReport.split(firstSplit)[1];
	}
	
}
