/*
 * Declares starting a rebase job, which returns an untyped handle, and waiting on such a handle
 * for a String result.
 */
package es.zalmetia.met.eclipse.jenkins;

import java.util.List;

public interface IJenkinsAdapter {

	Object runRebaseJob(String jobUrl, String jiraUrlPluginNotifier, String issueKey, String issueBranch,
			String environment, List<String> projectList);

	String waitForRebaseJob(String jobUrl, Object jenkinsExecution);
	
}
