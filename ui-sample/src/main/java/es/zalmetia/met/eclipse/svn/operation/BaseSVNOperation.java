/*
 * Base for SVN operations that run as Runnable: it builds an SVNKit client manager whose default
 * authentication manager uses the user and password currently held by the adapter factory
 * singleton.
 */
package es.zalmetia.met.eclipse.svn.operation;

import es.zalmetia.met.eclipse.svn.SVNAdapterFactory;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public abstract class BaseSVNOperation implements Runnable{

	public String getUsr() {
		return SVNAdapterFactory.get().getSvnUsr();
	}

	public String getPwd() {
		return SVNAdapterFactory.get().getSvnPwd();
	}
	
	/**
	 * Credentials are read again on each call, so each new manager uses whatever values the
	 * factory holds at that moment.
	 */
	SVNClientManager initSvnClientManager() throws Exception{
		SVNClientManager cm  = SVNClientManager.newInstance();
	    ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(getUsr(), getPwd());
	    cm.setAuthenticationManager(authManager);
	    return cm;
	}
}
