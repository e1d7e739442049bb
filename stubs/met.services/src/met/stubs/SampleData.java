// Sample data of the stand-ins: a Subversion repository with two Maven projects on the environment branches
// (tst, pro) and on the task branches, and the issues that use it. MET-2 changed App.java and README.txt on
// its branch while tst changed the same line and deleted README.txt, and both added a NOTES.txt: merged into
// MET-2-tst they conflict.
package met.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SampleData {

	/** Makes the repository in dir/repo; returns its URL. */
	public static String createRepository(File dir) throws SVNException, IOException {
		FSRepositoryFactory.setup();
		SVNURL repo = SVNRepositoryFactory.createLocalRepository(new File(dir, "repo"), true, false);
		SVNClientManager svn = SVNClientManager.newInstance();
		File tree = new File(dir, "import");
		for (String project : new String[] { "app-core", "app-web" }) {
			write(new File(tree, project + "/pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>es.sample"
					+ "</groupId><artifactId>" + project + "</artifactId><version>1.0</version></project>\n");
		}
		write(new File(tree, "app-core/src/main/java/App.java"), "class App {\n\tString greeting = \"Hello\";\n}\n");
		write(new File(tree, "app-core/README.txt"), "The core\n");
		write(new File(tree, "app-web/src/main/webapp/index.html"), "<html></html>\n");
		svn.getCommitClient().doImport(tree, repo.appendPath("branches/tst", false), "Environment tst", null, false,
				true, SVNDepth.INFINITY);
		for (String branch : new String[] { "pro", "MET-1", "MET-2" }) {
			copy(svn, repo, "tst", branch);
		}
		File wc = checkout(svn, repo, "MET-2", dir);
		write(new File(wc, "app-core/src/main/java/App.java"), "class App {\n\tString greeting = \"Hi\";\n}\n");
		write(new File(wc, "app-core/README.txt"), "The core of MET-2\n");
		addNotes(svn, wc, "MET-2");
		svn.getCommitClient().doCommit(new File[] { wc }, false, "MET-2 changes", null, null, false, false,
				SVNDepth.INFINITY);
		wc = checkout(svn, repo, "tst", dir);
		write(new File(wc, "app-core/src/main/java/App.java"), "class App {\n\tString greeting = \"Hello all\";\n}\n");
		svn.getWCClient().doDelete(new File(wc, "app-core/README.txt"), false, false);
		addNotes(svn, wc, "tst");
		svn.getCommitClient().doCommit(new File[] { wc }, false, "tst changes", null, null, false, false,
				SVNDepth.INFINITY);
		copy(svn, repo, "tst", "MET-2-tst");
		return repo.toString();
	}

	/** The sample issues, for the repository and the Jenkins stand-in at these URLs. */
	public static Properties issues(String repoUrl, String jenkinsUrl) throws IOException {
		try (InputStream in = SampleData.class.getResourceAsStream("issues.properties")) {
			Properties issues = new Properties();
			issues.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("${repo}", repoUrl).replace("${jenkins}", jenkinsUrl)));
			return issues;
		}
	}

	private static void copy(SVNClientManager svn, SVNURL repo, String from, String to) throws SVNException {
		svn.getCopyClient().doCopy(new SVNCopySource[] { new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD,
				repo.appendPath("branches/" + from, false)) }, repo.appendPath("branches/" + to, false), false, true,
				true, "Branch " + to, null);
	}

	private static File checkout(SVNClientManager svn, SVNURL repo, String branch, File dir) throws SVNException {
		File wc = new File(dir, "wc-" + branch);
		svn.getUpdateClient().doCheckout(repo.appendPath("branches/" + branch, false), wc, SVNRevision.HEAD,
				SVNRevision.HEAD, SVNDepth.INFINITY, false);
		return wc;
	}

	private static void addNotes(SVNClientManager svn, File wc, String branch) throws SVNException, IOException {
		File notes = new File(wc, "app-core/NOTES.txt");
		write(notes, "Notes of " + branch + "\n");
		svn.getWCClient().doAdd(notes, false, false, false, SVNDepth.EMPTY, false, false);
	}

	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}
}
