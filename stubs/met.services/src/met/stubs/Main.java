// Starts the stand-ins: java met.stubs.Main DIR JIRA_PORT JENKINS_PORT. Makes the sample repository in DIR
// the first time, and writes DIR/mylyn.tasks, the Task List setting for the sample issues.
package met.stubs;

import java.io.File;
import java.nio.file.Files;

import org.tmatesoft.svn.core.SVNURL;

public class Main {

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]).getAbsoluteFile();
		String repo = new File(dir, "repo").exists() ? SVNURL.fromFile(new File(dir, "repo")).toString()
				: SampleData.createRepository(dir);
		JiraStub jira = new JiraStub(Integer.parseInt(args[1]));
		JenkinsStub jenkins = new JenkinsStub(Integer.parseInt(args[2]));
		jira.load(SampleData.issues(repo, jenkins.getUrl()));
		StringBuilder tasks = new StringBuilder();
		for (JiraStub.Issue issue : jira.issues.values()) {
			tasks.append(jira.getUrl()).append("browse/").append(issue.key).append(' ').append(issue.name).append(';');
		}
		Files.writeString(new File(dir, "mylyn.tasks").toPath(), tasks.toString());
		System.out.println("met-jira stand-in at " + jira.getUrl() + ", Jenkins stand-in at " + jenkins.getUrl());
		Thread.currentThread().join();
	}
}
