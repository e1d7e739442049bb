/*
 * Answers Jira questions about a Mylyn task by calling named REST services under one base URL,
 * passing the task's issue key and sometimes a value, then reading plain-text or XML replies. The
 * base URL comes from preferences; when it does not start with "http" it is joined to the part of
 * the task URL before "/browse/". Every request goes through callJiraRestService, which adds the
 * stored user and password and delegates to PluginAdapter.callUrl. Line-based replies are split on
 * "\n", and the first line counts as the user branch. Nothing is cached between calls, so
 * getActiveTaskBranch and isTaskInConflict each issue two requests per call.
 */
package es.zalmetia.met.eclipse.jira;

import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.plugin.Item;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.preferences.PreferencesAdapter;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.mylyn.tasks.core.ITask;

/** Implementation of JIRA interaction */
public class JiraModelImpl implements IJiraModel {
    /**
     * Service names, each appended as the last path segment after the REST base URL.
     */
    private static final String JIRA_REST_SET_ACTIVE = "setIsIssueActive";
    private static final String JIRA_REST_ADD_BRANCH = "addIssueBranch";
    private static final String JIRA_REST_GET_BRANCH = "getIssueBranch";
    private static final String JIRA_REST_GET_PROJECTS = "getIssueComponents";
    private static final String JIRA_REST_GET_BRANCH_CONFLICT = "getIssueConflictBranch";

    private static final String JIRA_REST_GET_ENV = "getIssueEnvironment";
    private static final String JIRA_REST_GET_REBASABLE_ENV = "getIssueRebasableEnvs";

    private static final String JIRA_REST_CAN_WORK = "canIssueWork";
    private static final String JIRA_REST_GET_BROTHERS = "getBrothers";
    private static final String JIRA_REST_GET_JENKINS_REBASE_URL = "getJenkinsRebaseUrl";

    /**
     * Query parameter names; every call except the Jenkins rebase URL sends the task key under
     * issueKey.
     */
    private static final String JIRA_REST_ISSUE_KEY_PARAM = "issueKey";
    private static final String JIRA_REST_VALUE_PARAM = "value";

    @Override
    public String getJiraRestBaseUrl(ITask task) {
        // Example: a preference of "/rest/met/" and a task URL ending in "/browse/ABC-1" give the
        // text before "/browse" plus "/rest/met".
        String jiraSrvBaseUrl = PreferencesAdapter.get().getJiraRestBaseUrl();
        // The prefix test accepts both http and https values as already absolute and returns them
        // untouched.
        if (!jiraSrvBaseUrl.startsWith("http")) {
            String jiraUrl = getOnlyJiraUrl(task);
            jiraSrvBaseUrl = trimBars(jiraUrl) + "/" + trimBars(jiraSrvBaseUrl);
        }
        return jiraSrvBaseUrl;
    }

    public String getJiraUsr() {
        return PreferencesAdapter.get().getJiraUsr();
    }

    public String getJiraPwd() {
        return PreferencesAdapter.get().getJiraPwd();
    }

    /**
     * Removes at most one slash from each end, so "//a//" becomes "/a/"; null is returned as null.
     */
    protected String trimBars(String str) {
        if (str != null) {
            if (str.startsWith("/")) {
                str = str.substring(1);
            }
            if (str.endsWith("/")) {
                str = str.substring(0, str.length() - 1);
            }
        }
        return str;
    }

    /**
     * The search runs on a lowercased copy so "/BROWSE/" also matches, but the cut is taken from
     * the original string; a null task yields "", and a URL without the marker is returned whole.
     */
    String getOnlyJiraUrl(ITask task) {
        String url = "";
        if (task != null) {
            url = task.getUrl();
            // Requiring a position above zero means a URL that begins with "/browse/" is not cut.
            int posBrowse = url.toLowerCase().indexOf("/browse/");
            if (posBrowse > 0) {
                return url.substring(0, posBrowse);
            }
        }
        return url;
    }

    /** Call JIRA REST service */
    protected String callJiraRestService(ITask task, String serviceName, Map<String, String> params) {
        String jiraUrl = "";
        String jiraSrvBaseUrl = getJiraRestBaseUrl(task);
        jiraUrl += trimBars(jiraSrvBaseUrl) + "/";
        jiraUrl += trimBars(serviceName);
        return PluginAdapter.get().callUrl(getJiraUsr(), getJiraPwd(), jiraUrl, params, true, null);
    }

    /** Parse JIRA XML response */
    protected Object unmarshallXml(String response, Class clazz) throws JAXBException {
        // A new JAXB context is built on every call, and schema validation is switched off.
        JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        jaxbUnmarshaller.setSchema(null);
        Reader responseReader = new StringReader(response);
        try {
            // external entities and DTDs are not resolved
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // Parsing goes through a StAX reader built by the configured factory rather than
            // letting JAXB read the string directly.
            XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(responseReader);
            return jaxbUnmarshaller.unmarshal(xmlStreamReader);
        } catch (XMLStreamException ex) {
            // Stream errors are wrapped so callers only have to handle JAXBException.
            throw new JAXBException(ex);
        } finally {
            // The reader is closed even when unmarshalling fails; a close error is only printed.
            if (responseReader != null) {
                try {
                    responseReader.close();
                } catch (Exception ign) {
                    ign.printStackTrace();
                }
            }

        }
    }

    /**
     * One issue element; fields bind by name to child elements key, name and usr.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IssueData {
        @XmlElement
        String key;
        @XmlElement
        String name;
        @XmlElement
        String usr;
    }

    /**
     * Root element "issues" holding repeated "issue" children; the caller allows list to be null.
     */
    @XmlRootElement(name = "issues")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IssuesData {
        @XmlElement(name = "issue")
        List<IssueData> list;
    }

    @Override
    public List<Item> getSubtaskBrothersKeys(ITask task) {
        List<Item> subtaskBrothersKeys = new ArrayList<Item>();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());
            String response = callJiraRestService(task, JIRA_REST_GET_BROTHERS, params);
            if (response != null) {
                PluginAdapter.get().info("Response: " + response);
                IssuesData data = (IssuesData) unmarshallXml(response, IssuesData.class);
                if (data != null && data.list != null) {
                    for (IssueData issue : data.list) {
                        String usr = "";
                        if (issue.usr != null && !"".equals(issue.usr)) {
                            usr = "[" + issue.usr + "] ";
                        }
                        String name = "";
                        if (issue.name != null && !"".equals(issue.name)) {
                            name = " - " + issue.name;
                        }
                        subtaskBrothersKeys.add(Item.create(issue.key, usr + issue.key + name));
                    }
                    return subtaskBrothersKeys;
                }
            }
        } catch (Exception ex) {
            PluginAdapter.get().error("Error parsing issue brothers reponse for task " + task.getTaskKey(), ex);
        }
        return subtaskBrothersKeys;
    }

    /** get user TASK branch */
    public String getUserTaskBranch(ITask task) {
        // Returns the first line of the branch reply without trimming; an empty reply yields ""
        // because splitting "" gives one empty element.
        String userBranch = null;

        Map<String, String> params = new HashMap<String, String>();
        params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());
        String value = callJiraRestService(task, JIRA_REST_GET_BRANCH, params);
        if (value != null) {
            String[] branchList = value.split("\n");
            if (branchList != null && branchList.length > 0) {
                userBranch = branchList[0];
            }
        }
        return userBranch;
    }

    /** get active TASK branch */
    public String getActiveTaskBranch(ITask task) {
        // Asks for the conflict branch and the user branches separately, then picks the conflict
        // branch when it matches none of the user branches, otherwise the first user branch.
        String activeBranch = null;
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());
            String branchConflict = callJiraRestService(task, JIRA_REST_GET_BRANCH_CONFLICT, params);

            params = new HashMap<String, String>();
            params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());
            String branches = callJiraRestService(task, JIRA_REST_GET_BRANCH, params);
            if (branches != null) {
                String[] branchList = branches.split("\n");
                // Example: branches "feat-1\nfeat-2" with conflict "env-x" return "env-x"; with
                // conflict "feat-2" they return "feat-1".
                if (isTaskInConflict(branchList, branchConflict)) {
                    if (branchConflict != null) {
                        activeBranch = branchConflict;
                    }
                } else {
                    if (branchList != null && branchList.length > 0) {
                        activeBranch = branchList[0];
                    }
                }
            }

        }
        // Unlike getUserTaskBranch, the chosen branch is trimmed before returning.
        if (activeBranch != null) {
            activeBranch = activeBranch.trim();
        }
        return activeBranch;
    }

    /** get PROJECTS to which an issue with gven key refers */
    public List<String> getTaskProjects(ITask task) {
        // Each non-blank line of the reply becomes one trimmed entry; a null reply gives an empty
        // list.
        List<String> list = new ArrayList<String>();

        Map<String, String> params = new HashMap<String, String>();
        params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());
        String value = callJiraRestService(task, JIRA_REST_GET_PROJECTS, params);
        if (value != null) {
            for (String component : value.split("\n")) {
                if (component != null && !"".equals(component.trim())) {
                    list.add(component.trim());
                }
            }
        }
        return list;

    }

    @Override
    public boolean canTaskWork(ITask task) {
        // Boolean.parseBoolean yields true only for the exact text "true", ignoring case, so
        // surrounding whitespace or any other reply means false.
        Map<String, String> params = new HashMap<String, String>();
        params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());
        String booleanResponse = callJiraRestService(task, JIRA_REST_CAN_WORK, params);
        if (booleanResponse != null) {
            return Boolean.parseBoolean(booleanResponse);
        }
        return false;
    }

    @Override
    public String getJenkinsRebaseUrl(ITask task) {
        if (task == null) {
            return null;
        }
        // No issue key is sent for this service; the reply text is returned unchanged, or null.
        Map<String, String> params = new HashMap<String, String>();

        return callJiraRestService(task, JIRA_REST_GET_JENKINS_REBASE_URL, params);
    }

    @Override
    public String getActiveTaskEnvCode(ITask task) {
        // A null task returns null without any remote call.
        if (task == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());

        return callJiraRestService(task, JIRA_REST_GET_ENV, params);
    }

    @Override
    public String getActiveTaskRebasableEnvCodes(ITask task) {
        // The reply is returned as raw text; no splitting or trimming is done here.
        if (task == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());

        return callJiraRestService(task, JIRA_REST_GET_REBASABLE_ENV, params);
    }

    @Override
    public String getEnvBranchWhenConflict(ITask task) {
        // Returns the raw conflict-branch reply without checking whether it matches a user branch.
        Map<String, String> params = new HashMap<String, String>();
        params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());
        return callJiraRestService(task, JIRA_REST_GET_BRANCH_CONFLICT, params);
    }

    @Override
    public void setActiveTask(ITask task, boolean active) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());
        // The flag is sent as the text "true" or "false".
        params.put(JIRA_REST_VALUE_PARAM, "" + active);
        callJiraRestService(task, JIRA_REST_SET_ACTIVE, params);
    }

    public void test(ITask task) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());
        params.put(JIRA_REST_VALUE_PARAM, "yeahyeah");
        callJiraRestService(task, JIRA_REST_ADD_BRANCH, params);
    }

    @Override
    public void setUserBranch(ITask task, String newUserBranch) throws CommandException {
        // The service reply is ignored, so the caller gets no confirmation from this method.
        Map<String, String> params = new HashMap<String, String>();
        params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());
        params.put(JIRA_REST_VALUE_PARAM, newUserBranch);
        callJiraRestService(task, JIRA_REST_ADD_BRANCH, params);
    }

    /** is the task in conflict? CONFLICT branch defined and if different from the user branch */
    public boolean isTaskInConflict(ITask task) {
        if (task == null) {
            return false;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());
        String branchConflict = callJiraRestService(task, JIRA_REST_GET_BRANCH_CONFLICT, params);

        params = new HashMap<String, String>();
        params.put(JIRA_REST_ISSUE_KEY_PARAM, task.getTaskKey());
        String branches = callJiraRestService(task, JIRA_REST_GET_BRANCH, params);
        if (branches != null) {
            String[] branchList = branches.split("\n");
            return isTaskInConflict(branchList, branchConflict);
        }

        return false;
    }

    /**
     * In conflict only when the conflict branch is non-blank and equals none of the user branches;
     * matching is exact and case-sensitive, on untrimmed lines.
     */
    private boolean isTaskInConflict(String[] branches, String branchConflict) {
        if (branchConflict != null && !"".equals(branchConflict.trim()) && branches != null) {
            // check if the conflict branch is the same as a user branch
            for (int i = 0; i < branches.length; i++) {
                String userBranch = branches[i];
                if (branchConflict.equals(userBranch)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
