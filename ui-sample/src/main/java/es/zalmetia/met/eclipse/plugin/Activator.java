/*
 * Plug-in lifecycle hooks and shared helpers. On start it stores the shared instance, starts the
 * workbench adapter and the Mylyn task-activation listeners, then registers the sample image. On
 * stop it undoes these steps in reverse order. Static helpers log through the plug-in log while
 * the shared instance is set, and fall back to standard error otherwise.
 */
package es.zalmetia.met.eclipse.plugin;

import es.zalmetia.met.eclipse.mylyn.MylynAdapterFactory;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin implements IStartup{

	// The plug-in ID
	public static final String PLUGIN_ID = "ui-sample"; 

	public static final String IMAGE_SAMPLE_KEY = "samplegif"; 
	
	
	public void earlyStartup()
	{
		
	}
	
	// The shared instance
	private static Activator plugin;
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is set before the adapters start, so logging calls made during their
		// startup reach the plug-in log instead of standard error.
		plugin = this;
		EclipseAdapter.get().startWorkbench();
		
		MylynAdapterFactory.get().startTaskActivationListeners();
		initializeImageRegistry();
	}

	public void stop(BundleContext context) throws Exception {
		// Teardown mirrors start in reverse: images are removed first, then listeners, then the
		// workbench. The instance is cleared last, so logging keeps working until the end.
		clearImageRegistry();
		
		MylynAdapterFactory.get().stopTaskActivationListeners();
		EclipseAdapter.get().endWorkbench();
		
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 * Before start and after stop, getDefault() is null. The message then goes to standard error
	 * and no status is logged.
	 */
	public static void info(String msg){
		if(getDefault()!=null){
			getDefault().getLog().log(new Status(IStatus.INFO, PLUGIN_ID, msg));
		}else{
			System.err.println("Error: cant show INFO message: "+msg);
		}
	}
	public static void warn(String msg){
		if(getDefault()!=null){
			getDefault().getLog().log(new Status(IStatus.WARNING, PLUGIN_ID, msg));
		}else{
			System.err.println("Error: cant show WARN message: "+msg);
		}
	}

	public static void error(String msg){
		if(getDefault()!=null){
			getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, msg));
		}else{
			System.err.println("Error: cant show ERROR message: "+msg);
		}
	}
	/**
	 * In the fallback path the throwable's stack trace is printed after the message. The ex
	 * argument must not be null, because it is dereferenced there.
	 */
	public static void error(String msg, Throwable ex){
		if(getDefault()!=null){
			getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, msg,ex));
		}else{
			System.err.println("Error: cant show ERROR message: "+msg);
			ex.printStackTrace();
		}
	}
	
	void initializeImageRegistry()
	{
		initializeImage(IMAGE_SAMPLE_KEY, "icons/sample.gif");
	}
	
	void clearImageRegistry()
	{
		clearImage(IMAGE_SAMPLE_KEY);
	}
	
	/**
	 * Registry keys carry the plug-in id as a prefix. For example, IMAGE_SAMPLE_KEY is stored as
	 * "ui-samplesamplegif", so lookups must add the same prefix.
	 */
	void initializeImage(String key, String localPath)
	{
		ImageRegistry registry = getImageRegistry();
		IPath path = new Path(localPath);  // get the relative path from the image file
		// The path is resolved inside this plug-in's bundle. The null argument means no
		// substitution map is used.
		URL url = FileLocator.find(getBundle(), path, null);
		ImageDescriptor desc = ImageDescriptor.createFromURL(url);
		registry.put(PLUGIN_ID + key, desc);
	}
	
	void clearImage(String key)
	{
		ImageRegistry registry = getImageRegistry();
		// The key must be prefixed exactly as in initializeImage, or the entry is not found and
		// stays registered.
		registry.remove(PLUGIN_ID + key);
	}

}
