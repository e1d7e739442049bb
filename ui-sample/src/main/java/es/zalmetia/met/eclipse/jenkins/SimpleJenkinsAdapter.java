/*
 * Triggers a parameterised Jenkins rebase job and polls the Jenkins JSON API until the build
 * carrying the same random UID finishes, returning its result. runRebaseJob records the job's
 * latest build number before posting buildWithParameters and wraps it with the UID in a
 * JenkinsExecution. waitForRebaseJob takes that object and compares later build numbers against
 * it. The get readers pull single values from the JSON text by substring search, not a parser. All
 * HTTP goes through callUrl with the credentials from getJenkinsUsr and getJenkinsPwd.
 */
package es.zalmetia.met.eclipse.jenkins;

import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.preferences.PreferencesAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SimpleJenkinsAdapter implements IJenkinsAdapter {

	public String getJenkinsUsr() {
		return null;
	}

	public String getJenkinsPwd() {
		return null;
	}

	/**
	 * Joins elements with commas, so ["a","b"] gives "a,b"; a null or empty list gives an empty
	 * string.
	 */
	String getListAsCommaSeparatedList(List<String> list) {
		String result = "";
		if (list != null) {
			for (String el : list) {
				if (!"".equals(result)) {
					result += ",";
				}
				result += el;
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Logs and returns null if anything fails, including a null URL or environment. The UID
	 * parameter lets the new build be recognised later, because its build number is unknown when
	 * the job is queued.
	 */
	@Override
	public Object runRebaseJob(String jenkinsRebaseUrl, String jiraUrlPluginNotifier, String issueKey,
			String issueBranch, String environment, List<String> projectList) {
		JenkinsExecution jenkinsExecution = null;
		try {
			if (!jenkinsRebaseUrl.endsWith("/")) {
				jenkinsRebaseUrl += "/";
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("delay", "0");
			params.put("usr", PreferencesAdapter.get().getJiraUsr());
			params.put("UID", UUID.randomUUID().toString());
			params.put("init.time", System.currentTimeMillis() + "");
			params.put("jira.url.plugin.notifier", jiraUrlPluginNotifier);
			params.put("issue.key", issueKey);
			params.put("issue.branch", issueBranch);
			params.put("project.list", getListAsCommaSeparatedList(projectList));
			params.put("environment", environment.toLowerCase());
			// Read before triggering so that waitForRebaseJob only inspects builds numbered above
			// this one.
			Integer lastBuildNumber = getBuildNumber(jenkinsRebaseUrl);
			callUrl(jenkinsRebaseUrl + "buildWithParameters?", params, true);
			jenkinsExecution = new JenkinsExecution(params.get("UID"), lastBuildNumber);
			PluginAdapter.get().info("Rebase job UID: " + jenkinsExecution.getUid());
		} catch (Exception ex) {
			PluginAdapter.get().error("Error running rebase job", ex);
		}

		return jenkinsExecution;
	}

	@Override
	public String waitForRebaseJob(String jobUrl, Object jenkinsExecutionObj) {
		if (!(jenkinsExecutionObj instanceof JenkinsExecution)) {
			throw new IllegalArgumentException("Expected JenkinsExecution instance but is " + jenkinsExecutionObj);
		}
		JenkinsExecution jenkinsExecution = (JenkinsExecution) jenkinsExecutionObj;
		if (jenkinsExecution.getUid() == null) {
			throw new IllegalArgumentException("Expected JenkinsExecution with unique UID");
		}

		String result = null;
		boolean finished = false;
		int sleepTimeInMilis = 2000;
		int MAX_ITERATIONS = 100;
		for (int num = 0; !finished && num < MAX_ITERATIONS; num++) {
			Integer actualLastBuildNumber = getBuildNumber(jobUrl);
			if (actualLastBuildNumber != null) {
				if (jenkinsExecution.getLastBuild() == null || jenkinsExecution.getLastBuild() < actualLastBuildNumber) {
					String lastFinishedUid = getBuildUid(jobUrl, actualLastBuildNumber);
					PluginAdapter.get().info(
							"Actual build: " + lastFinishedUid + " Expecting: " + jenkinsExecution.getUid());
					if (jenkinsExecution.getUid().equals(lastFinishedUid)) {
						finished = true;
						// Necesitamos el resultado, el cual se guarda tras la finalización
						for (int cont = 0; cont < MAX_ITERATIONS && result == null; cont++) {
							result = getBuildResult(jobUrl, actualLastBuildNumber);
							try {
								Thread.sleep(sleepTimeInMilis);
							} catch (Exception e) {
							}
						}
						PluginAdapter.get().info("Finished build with result: " + result);
					}
				}
				jenkinsExecution.setLastBuild(actualLastBuildNumber);
			}
			if (!finished) {
				try {
					Thread.sleep(sleepTimeInMilis);
				} catch (Exception e) {
					// Ignore
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the text between "result":" and the next quote, so {"result":"SUCCESS"} gives
	 * SUCCESS. Returns null on null input, no response or no match.
	 */
	public String getBuildResult(String jobUrl, Integer buildNumber) {
		if ((jobUrl != null) && (buildNumber != null)) {
			String start = "\"result\":\"";
			String end = "\"";
			if (!jobUrl.endsWith("/")) {
				jobUrl += "/";
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("tree", "result");
			String response = callUrl(jobUrl + buildNumber + "/api/json", params, false);
			if (response != null) {
				int pos = response.indexOf(start);
				if (pos > 0) {
					int pos2 = response.indexOf(end, pos + start.length() + 1);
					if (pos2 > 0) {
						return response.substring(pos + start.length(), pos2);
					}
				}
			}
		}
		return null;
	}

	/**
	 * The tree filter limits the response to the build's UID parameter, and the value that follows
	 * the matching name/value pair is returned.
	 */
	public String getBuildUid(String jobUrl, Integer buildNumber) {
		if ((jobUrl != null) && (buildNumber != null)) {
			String start = "\"name\":\"UID\",\"value\":\"";
			String end = "\"";
			if (!jobUrl.endsWith("/")) {
				jobUrl += "/";
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("tree", "actions[parameters[name[UID],value]]");
			String response = callUrl(jobUrl + buildNumber + "/api/json", params, false);
			if (response != null) {
				int pos = response.indexOf(start);
				if (pos > 0) {
					int pos2 = response.indexOf(end, pos + start.length() + 1);
					if (pos2 > 0) {
						return response.substring(pos + start.length(), pos2);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Takes the digits after the first "number": up to the next closing brace, which callers treat
	 * as the latest build. A non-numeric value is logged and null returned.
	 */
	public Integer getBuildNumber(String jobUrl) {
		if (jobUrl != null) {
			String start = "\"number\":";
			String end = "}";
			if (!jobUrl.endsWith("/")) {
				jobUrl += "/";
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("depth", "1");
			params.put("tree", "name,builds[number]");
			String response = callUrl(jobUrl + "api/json", params, false);
			if (response != null) {
				int pos = response.indexOf(start);
				if (pos > 0) {
					int pos2 = response.indexOf(end, pos + start.length() + 1);
					if (pos2 > 0) {
						String buildNumberStr = response.substring(pos + start.length(), pos2);
						Integer buildNumber = null;
						try {
							buildNumber = Integer.parseInt(buildNumberStr);
						} catch (NumberFormatException ex) {
							PluginAdapter.get().error("Error parsing build number from job " + jobUrl, ex);
						}
						return buildNumber;
					}
				}
			}
		}
		return null;
	}

	protected String callUrl(String urlStr, Map<String, String> params, boolean postMethod) {
		return PluginAdapter.get().callUrl(getJenkinsUsr(), getJenkinsPwd(), urlStr, params, postMethod,
				"application/json");
	}

}
