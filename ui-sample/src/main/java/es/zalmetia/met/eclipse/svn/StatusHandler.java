/*
 * Acts as an SVNKit status callback: each reported status that is unversioned and matched by no
 * ignore pattern has its file added to a list, which the caller reads with getFilesToAdd after the
 * status walk. Globs become regexes once, in the constructor, and each file's path relative to the
 * working copy is tested against them.
 */
package es.zalmetia.met.eclipse.svn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;

/**
 * Collects the unversioned files of a working copy that no ignored-resource pattern matches. A pattern
 * with a '/' is matched against the path relative to the working copy, any other against each name in it;
 * '*' stands for any characters.
 */
public class StatusHandler implements ISVNStatusHandler {
    private File wcPath;
    private List<Pattern> ignored = new ArrayList<Pattern>();
    private ArrayList<File> filesToAdd = new ArrayList<File>();

    public StatusHandler(File wcPath, boolean isRemote, List<String> ignoreResources) {
        this.wcPath = wcPath;
        for (String resource : ignoreResources) {
            String glob = resource.trim();
            if (!"".equals(glob)) {
                // Quotes the whole glob literally, then closes and reopens the quote around each
                // '*' so it becomes '.*'; for example "*.class" becomes \Q\E.*\Q.class\E.
                ignored.add(Pattern.compile(("\\Q" + glob + "\\E").replace("*", "\\E.*\\Q")));
            }
        }
    }

    @Override
    public void handleStatus(SVNStatus status) throws SVNException {
        if (status.getNodeStatus() == SVNStatusType.STATUS_UNVERSIONED && !isIgnored(status.getFile())) {
            filesToAdd.add(status.getFile());
        }
    }

    boolean isIgnored(File file) {
        String path = wcPath.toURI().relativize(file.toURI()).getPath();
        // A directory's URI ends in '/', which is dropped so its name matches like a file's.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        for (Pattern pattern : ignored) {
            if (pattern.pattern().contains("/")) {
                if (pattern.matcher(path).matches()) {
                    return true;
                }
            } else {
                for (String name : path.split("/")) {
                    if (pattern.matcher(name).matches()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public ArrayList<File> getFilesToAdd() {
        return filesToAdd;
    }
}
