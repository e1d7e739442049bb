/*
 * Holds one lazily created shared instance that gives the plug-in its common services: logging and
 * bundle access through Activator, image lookup, turning a repository URL into a workspace project
 * name, showing the conflicts view, plain HTTP calls and recursive file deletion. State lives only
 * in the instance's set of image keys, which get() fills when it first creates the instance. HTTP,
 * URL-escaping and file methods use no instance state.
 */
package es.zalmetia.met.eclipse.plugin;

import es.zalmetia.met.eclipse.ui.ConflictNode;
import es.zalmetia.met.eclipse.ui.ConflictsView;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class PluginAdapter {

	
	private static PluginAdapter inst = null;
	
	
	/**
	 * Obtain instance.
	 */
	public static synchronized PluginAdapter get() {

        // The method is synchronized, so concurrent first calls create and fill just one instance.
        if (inst == null) {
        	inst = new PluginAdapter();
        	inst.sharedSet = new LinkedHashSet<String>();
        	// Only the file and folder keys are workbench shared images; IMAGE_SAMPLE_KEY is not
        	// added, so getImage looks it up in the plug-in registry.
        	inst.sharedSet.add(IMAGE_FILE_KEY);
    		inst.sharedSet.add(IMAGE_FOLDER_KEY);
        }

		return inst;
	}

	// Keys of images in the shared image registry
	public static final String IMAGE_FOLDER_KEY = "IMG_OBJ_FOLDER";
	public static final String IMAGE_FILE_KEY = "IMG_OBJ_FILE";
	public static final String IMAGE_SAMPLE_KEY = "samplegif"; 
	
	private Set<String> sharedSet = null;
	
	
	public void info(String msg){
		Activator.info(msg);
	}
	public void warn(String msg){
		Activator.warn(msg);
	}

	public void error(String msg){
		Activator.error(msg);
	}
	public void error(String msg, Throwable ex){
		Activator.error(msg, ex);
	}
	
	
	public String getPluginId() {
		return Activator.PLUGIN_ID;
	}
	
	public Bundle getBundle()
	{
		return Activator.getDefault().getBundle();
	}
	
	/**
	 * Returns the image for a key, taken from the shared workbench
	 * images or from the plug-in image registry.
	 *
	 * @param key
	 * 			   an image key
	 *
	 * @return the image
	 */
	public Image getImage(String key)
	{
		
		// Needs sharedSet, which only get() fills, so call this on the instance returned by get().
		// Keys outside the set are looked up as plug-in id plus key.
		if(sharedSet.contains(key))
			return PlatformUI.getWorkbench().getSharedImages().getImage(key);		
		else		
			return Activator.getDefault().getImageRegistry().get(this.getPluginId() + key);
		
	}
	
	public String getWorkspaceProjectName(String projectFullUrl)
	{
		if(projectFullUrl!=null)
		{
			if(projectFullUrl.endsWith("/"))
			{
				projectFullUrl = projectFullUrl.substring(0,projectFullUrl.length()-1);
			}
			int possep = projectFullUrl.lastIndexOf("/");
			if(possep>=0)			
				projectFullUrl = projectFullUrl.substring(possep+1);
		}
		return projectFullUrl;
	}
	
	/**
	 * @param conflictingNodes
	 * @param maximize
	 * @throws PartInitException
	 */
	public void showConflictView(final List<ConflictNode> conflictingNodes, final boolean maximize) throws PartInitException
	{
		// syncExec runs the block on the display thread and blocks the caller until it ends. A
		// PartInitException inside is logged there and does not reach the caller.
		EclipseAdapter.get().getDisplay().syncExec(new Runnable() {
			
			public void run() {
				try
				{
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					ConflictsView conflictsView = (ConflictsView)page.showView(ConflictsView.VIEW_ID);
					conflictsView.showConflicts(conflictingNodes);

					if(maximize)
					{
						page.setPartState(page.getReference(conflictsView), IWorkbenchPage.STATE_MAXIMIZED);
					}
				}
				catch(PartInitException e)
				{
					PluginAdapter.get().error("Error when checking conflicts: ", e);
				}
			}
		});
	}

	/**
	 * @param usr
	 * @param pwd
	 * @param urlStr
	 * @param params
	 * @param postMethod
	 * @param headerAccept
	 * @return
	 */
	public String callUrl(
			String usr,
			String pwd,
			String urlStr,
			Map<String,String> params,
			boolean postMethod,
			String headerAccept)
	{
		try {

			HttpClient client = new HttpClient();
			// Zero retries and 5000 ms socket and connection timeouts make a dead server fail in
			// about five seconds.
			client.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, false));
			client.getParams().setParameter("http.socket.timeout", new Integer(5000));
			client.getParams().setParameter("http.connection.timeout", new Integer(5000));
			if (usr != null)
			{
				// Preemptive authentication sends the credentials with the first request, and
				// AuthScope.ANY offers them to any host.
				client.getParams().setAuthenticationPreemptive(true);
				Credentials creds = new UsernamePasswordCredentials(usr, pwd);
				client.getState().setCredentials(AuthScope.ANY, creds);
			}

			int statusCode = -1;
			HttpMethod method = null;

			
			try {
				
				if(postMethod)
				{
					method = new PostMethod(encodeUrl(urlStr));

					if(headerAccept!=null)
						method.addRequestHeader("accept",headerAccept);

					if(params!=null)
						for (Entry<String,String> entry : params.entrySet())
							((PostMethod)method).addParameter(entry.getKey(), entry.getValue());
				}
				else
				{
					if(params!=null && params.size()>0)
					{
						if(!urlStr.contains("?"))
							urlStr+="?";
						boolean first = urlStr.endsWith("?");
						for (Entry<String,String> entry : params.entrySet()) {
							if(!first)
								urlStr+="&";
							urlStr+=entry.getKey()+"="+entry.getValue();
							first = false;
						}
					}
					
					method = new GetMethod(encodeUrl(urlStr));
					if(headerAccept!=null)
						method.addRequestHeader("accept",headerAccept);
				}

				// The body is read before the finally block releases the connection. Any status
				// other than 200 is logged, and the method then returns null, as it does after any
				// exception.
				statusCode = client.executeMethod(method);

				if (statusCode == HttpStatus.SC_OK)
				{
					return method.getResponseBodyAsString();
				}
				else
				{
					error("Error calling to jira service ("+urlStr+"). HTTP error code: " + statusCode);
				}


			} finally {
				if (method != null)
					method.releaseConnection();
			}

		}
		catch(Exception ex){
			get().error("Error when calling url: "+urlStr,ex);
		}

		return null;
	}

	/**
	 * @param url
	 * @return
	 */
	public String encodeUrl(String url) {
		// Escapes only commas and square brackets, e.g. "a,[b]" becomes "a%2C%5Bb%5D". Every other
		// character is copied unchanged.
		if(url!=null)
		{
			String newurl = "";
			for (int cont = 0; cont < url.length(); cont++) {
				
				char car = url.charAt(cont);
				
				switch (car) {
				case ',':
					newurl += "%2C";
					break;
				case '[':
					newurl += "%5B";
					break;
				case ']':
					newurl += "%5D";
					break;
				default:
					newurl += car;
				}
			}
			url=newurl;				
		}
		return url;
	}

	/**
	 * @param file
	 */
	public void remove(File file) 
	{
		if (file == null || !file.exists()) 
		{
			return;
		}

		// Children are deleted before their directory because a directory that is not empty cannot
		// be deleted. listFiles returns null when the directory cannot be read.
		if (file.isDirectory()) 
		{
			File[] children = file.listFiles();
			if (children != null) 
			{
				for (File child : children) 
				{
					remove(child);
				}
			}
		}

		// The result of delete is ignored, so a failed deletion goes unreported.
		file.delete();
	}	

}
