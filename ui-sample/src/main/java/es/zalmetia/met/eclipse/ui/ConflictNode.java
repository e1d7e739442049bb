/*
 * Wraps the SVNInfo of one conflicted item and exposes values for display: name, conflict type,
 * conflict file paths, URLs, and whether the item exists locally and remotely. Most getters accept
 * a null svnInfo or missing parts and return null, false or a placeholder instead. An item counts
 * as a tree conflict exactly when its info carries a tree-conflict description.
 */
package es.zalmetia.met.eclipse.ui;

import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.wc.SVNConflictAction;
import org.tmatesoft.svn.core.wc.SVNConflictReason;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNTreeConflictDescription;

public class ConflictNode {

	SVNInfo svnInfo;

	public ConflictNode(SVNInfo svnInfo) {
		this.svnInfo = svnInfo;
	}

	@Override
	public String toString() {
		String name;
		if(isTreeConflict()){
			name = svnInfo.getFile().getName();
		}
		// This assignment decides the result: the item's file name, or "-No svnInfo-" when the
		// info or its file is null.
		name = svnInfo!=null && svnInfo.getFile()!=null?svnInfo.getFile().getName():"-No svnInfo-";
		return name;
	}
	
	public boolean isTreeConflict(){
		if(svnInfo!=null && svnInfo.getTreeConflict()!=null){
			return true;
		}
		return false;
	}

	public SVNInfo getSvnInfo() {
		return svnInfo;
	}

	public void setSvnInfo(SVNInfo svnInfo) {
		this.svnInfo = svnInfo;
	}

	/**
	 * Anything that is not a tree conflict, including a null svnInfo, is reported as a file
	 * conflict.
	 */
	public String getConflictType(){
		if(isTreeConflict()){
			return "Tree";
		}
		return "File";
	}

	public String getAbsolutePath(){
		return svnInfo!=null?(svnInfo.getFile()!=null?svnInfo.getFile().getAbsolutePath():null):null;
	}

	/**
	 * Absolute path of the working-copy conflict file, or null when there is no info or no such
	 * file.
	 */
	public String getConflictWrkPath(){
		return svnInfo!=null?(svnInfo.getConflictWrkFile()!=null?svnInfo.getConflictWrkFile().getAbsolutePath():null):null;
	}

	public String getConflictNewPath(){
		return svnInfo!=null?(svnInfo.getConflictNewFile()!=null?svnInfo.getConflictNewFile().getAbsolutePath():null):null;
	}

	public String getConflictOldPath(){
		return svnInfo!=null?(svnInfo.getConflictOldFile()!=null?svnInfo.getConflictOldFile().getAbsolutePath():null):null;
	}

	public String getURL(){
		return svnInfo!=null?(svnInfo.getURL()!=null?svnInfo.getURL().toString():null):null;
	}

	public boolean isFolder(){
		return svnInfo!=null?(svnInfo.getKind()==SVNNodeKind.DIR):false;
	}

	public boolean isFile(){
		return svnInfo!=null?(svnInfo.getKind()==SVNNodeKind.FILE):false;
	}

	/**
	 * Empty for file conflicts. For tree conflicts the local reason is labelled as the environment
	 * branch and the incoming action as the functional branch, followed by the operation that
	 * raised the conflict.
	 */
	public String getDescription(){
		String description = "";
		if(isTreeConflict()){
			SVNTreeConflictDescription treeConflictDescription = svnInfo.getTreeConflict();
			description = "environment branch " + treeConflictDescription.getConflictReason() + 
			", functional branch " + treeConflictDescription.getConflictAction() + 
			" upon " + treeConflictDescription.getOperation();
		}
		return description;
	}
	
	/**
	 * False only for a tree conflict whose local reason is DELETED or MISSING; every other case,
	 * including a null svnInfo, returns true.
	 */
	public boolean localFileExists(){
		if(svnInfo!=null && isTreeConflict()){
			SVNTreeConflictDescription treeConflictDescription = svnInfo.getTreeConflict();
			SVNConflictReason reason = treeConflictDescription.getConflictReason();
			return (reason!=SVNConflictReason.DELETED && reason!=SVNConflictReason.MISSING);
		}
		return true;
	}
	
	/**
	 * False only when a tree conflict's incoming action is DELETE; file conflicts and a null
	 * svnInfo return true.
	 */
	public boolean remoteFileExists(){
		if(svnInfo!=null && isTreeConflict()){
			SVNTreeConflictDescription treeConflictDescription = svnInfo.getTreeConflict();
			SVNConflictAction action = treeConflictDescription.getConflictAction();
			return (action!=SVNConflictAction.DELETE);
		}
		return true;
	}
	
	public String getRepository(){
		return svnInfo!=null?svnInfo.getRepositoryRootURL().toString():null;
	}
	
	/**
	 * Repository path of the right-hand source version, the incoming side of the tree conflict;
	 * returns null when there is no tree conflict.
	 */
	public String getRemoteFileOnTreeConflict(){
		if(svnInfo!=null && isTreeConflict()){
			SVNTreeConflictDescription treeConflictDescription = svnInfo.getTreeConflict();
			return treeConflictDescription.getSourceRightVersion().getPath();
		}
		return null;
	}
}
