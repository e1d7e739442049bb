// Stand-in for the Gait (Jira) "met-jira" REST service: keeps the issues' state and changes it on the calls
// that set it. Lists are answered one item a line, the brothers as XML.
package met.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class JiraStub extends HttpStub {

	public static final String BASE = "/rest/met-jira/latest/met-jira/";

	public static class Issue {
		public String key, name = "", usr = "", parent = "", conflictBranch = "", environment = "";
		public List<String> branches = new ArrayList<>(), components = new ArrayList<>(),
				rebasableEnvs = new ArrayList<>();
		public boolean canWork = true, active;
	}

	public final Map<String, Issue> issues = new LinkedHashMap<>();
	public String jenkinsRebaseUrl = "";

	public JiraStub(int port) throws IOException {
		super(port);
	}

	public synchronized Issue issue(String key) {
		return issues.computeIfAbsent(key, k -> {
			Issue issue = new Issue();
			issue.key = k;
			return issue;
		});
	}

	/** Issues from properties KEY.field=value (lists separated by ','); jenkinsRebaseUrl=URL. */
	public synchronized void load(Properties data) {
		jenkinsRebaseUrl = data.getProperty("jenkinsRebaseUrl", jenkinsRebaseUrl);
		for (String name : data.stringPropertyNames()) {
			if (name.contains(".")) {
				Issue issue = issue(name.substring(0, name.lastIndexOf('.')));
				String field = name.substring(name.lastIndexOf('.') + 1), value = data.getProperty(name);
				List<String> list = new ArrayList<>(List.of(value.split(",")));
				switch (field) {
				case "name" -> issue.name = value;
				case "usr" -> issue.usr = value;
				case "parent" -> issue.parent = value;
				case "conflictBranch" -> issue.conflictBranch = value;
				case "environment" -> issue.environment = value;
				case "branches" -> issue.branches = list;
				case "components" -> issue.components = list;
				case "rebasableEnvs" -> issue.rebasableEnvs = list;
				case "canWork" -> issue.canWork = Boolean.parseBoolean(value);
				default -> throw new IllegalArgumentException("Unknown field " + name);
				}
			}
		}
	}

	protected String answer(String method, String path, Map<String, String> params) {
		if (!path.startsWith(BASE)) {
			return null;
		}
		String service = path.substring(BASE.length());
		if (service.equals("getJenkinsRebaseUrl")) {
			return jenkinsRebaseUrl;
		}
		Issue issue = issues.get(params.get("issueKey"));
		if (issue == null) {
			return null;
		}
		String value = params.get("value");
		switch (service) {
		case "setIsIssueActive":
			issue.active = Boolean.parseBoolean(value);
			return "";
		case "addIssueBranch":
			issue.branches.remove(value);
			issue.branches.add(0, value);
			return "";
		case "getIssueBranch":
			return String.join("\n", issue.branches);
		case "getIssueComponents":
			return String.join("\n", issue.components);
		case "getIssueConflictBranch":
			return issue.conflictBranch;
		case "getIssueEnvironment":
			return issue.environment;
		case "getIssueRebasableEnvs":
			return String.join("\n", issue.rebasableEnvs);
		case "canIssueWork":
			return "" + issue.canWork;
		case "getBrothers":
			StringBuilder xml = new StringBuilder("<issues>");
			for (Issue brother : issues.values()) {
				if (brother != issue && !issue.parent.isEmpty() && issue.parent.equals(brother.parent)) {
					xml.append("<issue><key>").append(brother.key).append("</key><name>").append(brother.name)
							.append("</name><usr>").append(brother.usr).append("</usr></issue>");
				}
			}
			return xml.append("</issues>").toString();
		default:
			return null;
		}
	}
}
