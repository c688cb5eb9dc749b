/*
 * Lists Jenkins jobs as JSON and turns each entry into a JenkinsJob. Along the way it records each
 * job's parameter definitions as a PropSheetDef, keyed by job name. JenkinsExtractor drives the
 * loop over the array under the given key. For each element it first fills the shared
 * processPropertiesDef map through extractProps, then calls extractItem, so an item builder such
 * as the one in getJenkinsJobs can already find its job's sheet. Subclasses decide how the jobs
 * are synced through syncJobTemplate.
 */
package com.torrotix.urelease.integration.jenkins;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.release.rest.models.PropDefAllowedValue;
import com.torrotix.release.rest.models.internal.IntegrationProvider;
import com.torrotix.release.rest.models.internal.PropDef;
import com.torrotix.release.rest.models.internal.PropSheetDef;
import com.torrotix.urelease.rest.JenkinsJob;
import com.torrotix.urelease.rest.JenkinsRestHelper;
import com.torrotix.urelease.rest.Rester;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class EntityFactory {

	public static final String ORDER_BY = "order_by";
	public static final String PAGE_SIZE = "page_size";
	public static final String PAGE = "page";
	
	/**
	 * The tree query narrows the response to these job fields, including the parameter definitions
	 * under property that extractProps reads.
	 */
	private static final String JENKINS_JOBS_URL = "?tree=jobs[name,description,url,nextBuildNumber,actions[parameterDefinitions[name]],property[parameterDefinitions[*]]]";
	protected Rester rester;
	protected String TOWER_SUFFIX_URL;
	private int timeout = 0;
	protected IntegrationProvider provider;
	protected JenkinsRestHelper jenkinsRestHelper;
	/**
	 * The map is shared by every extractor this factory creates and is never cleared, so entries
	 * from earlier listings stay until the same job name is written again.
	 */
	private Map<String, PropSheetDef> processPropertiesDef = new HashMap<String,PropSheetDef>();	

	/**
	 * Only rester and timeout are set here; jenkinsRestHelper, which extractList uses, is assigned
	 * only by the credentials constructor.
	 */
	public EntityFactory(Rester rester, int timeout) {
		this.rester = rester;
		TOWER_SUFFIX_URL = "api/json";
		this.timeout = timeout;
	}

	public Map<String, PropSheetDef> getProcessPropertiesMap(){
		return this.processPropertiesDef;
	}
	/**
	 * For example, ("name", 2, 10, "x") gives "x?order_by=name&page_size=10&page=2", while
	 * ("name", 2, 0, "x") gives "x?order_by=name&". A null orderby with a zero pageSize returns
	 * url unchanged.
	 */
	public static String getPaginationURL(String orderby, int pageNo, int pageSize,
			String url) {
		if (orderby != null || pageSize != 0) {
			url = url + "?";
		}
		if (orderby != null) {
			url = url + ORDER_BY + "=" + orderby + "&";
		}
		if (pageSize != 0) {
			url = url + PAGE_SIZE + "=" + pageSize +"&" + PAGE + "=" + pageNo;
		}
		return url;
	}


	/**
	 * The helper is built from the URL and credentials; rester stays unset with this constructor.
	 */
	public EntityFactory(String jenkinsUrl, String userName, String password, int overriddenTimeout) {
		this.jenkinsRestHelper = new JenkinsRestHelper(jenkinsUrl,
				userName, password, true);
		TOWER_SUFFIX_URL = "api/json";
		this.timeout = overriddenTimeout;
	}
	
	public abstract class JenkinsExtractor<T> {
	    String url;
		public JenkinsExtractor(String url) {
			this.url = url;
		}

		/**
		 * A JSONException or IOException is printed and ends the loop, so the caller gets the
		 * items built so far, or an empty list if the fetch itself failed.
		 */
		public List<T> extractList(String key) {
			List<T> result = new ArrayList<T>();
			try {
				JSONObject jsonObj = jenkinsRestHelper.getJobs(url, timeout);
				JSONArray jsonArr = (JSONArray) jsonObj.get(key); // jobs is array
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jobJsonObj = (JSONObject) jsonArr.get(i);
					// Properties are recorded before extractItem runs, because extractItem checks
					// processPropertiesDef for this job's name.
					extractProps(jobJsonObj);
					result.add(extractItem(jobJsonObj));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * Any exception here is only printed, so a job with a malformed property entry is still
		 * passed to extractItem, just without its sheet.
		 */
		private void extractProps(JSONObject jobJsonObj) {
		JSONArray propertyArray = null;
			try {
		        if(jobJsonObj.has("property")){
		        	propertyArray = jobJsonObj.getJSONArray("property");
		        	for (int j = 0; j < propertyArray.length(); j++) {
		        		JSONObject jsonPropItem = propertyArray.getJSONObject(j);
		        		 if(jsonPropItem.has("parameterDefinitions")){
						        	JSONArray jsonProps = jsonPropItem.getJSONArray("parameterDefinitions");
						        	fillJenkinsJobPropertiesMap(jobJsonObj,jsonProps);
		        		 }		        		 
		        	}
		        	
		        	}	     
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * One PropDef is built per parameter definition, and the sheet is stored under the job's
		 * name. A second property entry with parameterDefinitions for the same job replaces the
		 * first.
		 */
		private void fillJenkinsJobPropertiesMap(JSONObject itemJson,JSONArray paramDefsArray)throws JSONException{
			PropSheetDef propSheetDef;
			String jobName = itemJson.getString("name");
			propSheetDef = new PropSheetDef();
			List<PropDef> propDefs = new ArrayList<PropDef>();
			for (int j = 0; j < paramDefsArray.length(); j++) {
				JSONObject paramDef = paramDefsArray.getJSONObject(j);
				String type = paramDef.getString("type");
				String name = paramDef.getString("name");
				String value = null;
				// String and choice parameters default to "", boolean ones to "false", and any
				// other type keeps a null value.
				if(paramDef.getString("type").equalsIgnoreCase("StringParameterDefinition") || paramDef.getString("type").equalsIgnoreCase("ChoiceParameterDefinition") )
				{value = "";}else if(paramDef.getString("type").equalsIgnoreCase("BooleanParameterDefinition"))
				{value = "false";}
				// getString throws if a definition has no description, which aborts the sheet for
				// the whole job.
				String label = paramDef.getString("description");
				List<PropDefAllowedValue> propDefAllowedValuesList = new ArrayList<PropDefAllowedValue>();
				if(paramDef.has("choices")){
					JSONArray propDefAllowed = paramDef.getJSONArray("choices");
					for(int i=0;i<propDefAllowed.length(); i++) {
						// Each choice must be a string; it becomes an allowed value with an empty
						// label.
						String allowedvalue = (String) propDefAllowed.get(i);
						PropDefAllowedValue propDefAllowedValue = new PropDefAllowedValue().setValue(allowedvalue).setLabel("");
						propDefAllowedValuesList.add(propDefAllowedValue);
					}
				}
				PropDef propDef = new PropDef();
				propDef.setValue(value);
				propDef.setRequired(false);
				propDef.setType(type);
				propDef.setName(name);
				propDef.setHidden(false);
				propDef.setPattern( "");
				propDef.setLabel(label);
				propDef.setAllowedValues(propDefAllowedValuesList);
				propDefs.add(propDef);
			}
			propSheetDef = propSheetDef.setPropDefs(propDefs);
			processPropertiesDef.put(jobName, propSheetDef);
		}
		
		public abstract T extractItem(JSONObject jobJsonObj);
	}


	
	
	/**
	 * jenkinsUrl is used only to build each job's URL; the request itself uses JENKINS_JOBS_URL.
	 */
	public List<JenkinsJob> getJenkinsJobs(String jenkinsUrl) {
		String key = "jobs";
		return new JenkinsExtractor<JenkinsJob>(JENKINS_JOBS_URL) {
			@Override
			public JenkinsJob extractItem(JSONObject jenkinsJobInfo) {
				JenkinsJob jenkinsJob = new JenkinsJob(jenkinsJobInfo);
				// The whole map is attached, not just this job's sheet, and only when the map has
				// an entry for this job.
				if (processPropertiesDef != null && processPropertiesDef.containsKey(jenkinsJob.getName())){
					jenkinsJob.setProcessPropertiesDef(processPropertiesDef);
				}
				Integer nextBuild = null;
				Integer processRequestIdList = null;
				String jobName = null;
				String joburl =  null;
				nextBuild = JSONUtilities.getIntegerFromJsonObject(jenkinsJobInfo, "nextBuildNumber");
				processRequestIdList = JSONUtilities.getIntegerFromJsonObject(jenkinsJobInfo, "nextBuildNumber");
				jobName = JSONUtilities.getStringFromJsonObject(jenkinsJobInfo, "name");
				// A job named "My Job" gives jenkinsUrl + "/job/My%20Job/"; only spaces are
				// escaped.
				joburl = jenkinsUrl+"/job/"+ jobName.replaceAll(" ", "%20")+ "/";
				jenkinsJob.setNextBuild(nextBuild);				
				jenkinsJob.setProcessRequestIdList(processRequestIdList);
				jenkinsJob.setUrl(joburl);	
				return jenkinsJob;
			}
		}.extractList(key);
	}
	public IntegrationProvider getProvider() {
		return provider;
	}

	public void setProvider(IntegrationProvider provider) {
		this.provider = provider;
	}

	protected abstract void syncJobTemplate(List<JenkinsJob> inventories);
}
