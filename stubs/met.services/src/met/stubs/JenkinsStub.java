// Stand-in for a Jenkins job: buildWithParameters starts build last+1 with its parameters and the next result;
// api/json lists the builds newest first; N/api/json gives a build's UID parameter and result.
package met.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JenkinsStub extends HttpStub {

	/** The builds of each job (its path), oldest first: their parameters, and "result". */
	public final Map<String, List<Map<String, String>>> jobs = new HashMap<>();
	/** The result the next build ends with. */
	public String nextResult = "SUCCESS";

	public JenkinsStub(int port) throws IOException {
		super(port);
	}

	private static final Pattern CALL = Pattern.compile("(.*?/)(?:(\\d+)/)?(buildWithParameters|api/json)");

	protected String answer(String method, String path, Map<String, String> params) {
		Matcher call = CALL.matcher(path);
		if (!call.matches()) {
			return null;
		}
		List<Map<String, String>> builds = jobs.computeIfAbsent(call.group(1), job -> new ArrayList<>());
		if (call.group(3).equals("buildWithParameters")) {
			Map<String, String> build = new HashMap<>(params);
			build.put("result", nextResult);
			builds.add(build);
			return "";
		}
		if (call.group(2) == null) {
			StringBuilder json = new StringBuilder("{\"name\":\"rebase\",\"builds\":[");
			for (int number = builds.size(); number > 0; number--) {
				json.append("{\"number\":").append(number).append(number > 1 ? "}," : "}");
			}
			return json.append("]}").toString();
		}
		int number = Integer.parseInt(call.group(2));
		if (number > builds.size()) {
			return null;
		}
		Map<String, String> build = builds.get(number - 1);
		return "{\"actions\":[{\"parameters\":[{\"name\":\"UID\",\"value\":\"" + build.get("UID")
				+ "\"}]}],\"result\":\"" + build.get("result") + "\"}";
	}
}
