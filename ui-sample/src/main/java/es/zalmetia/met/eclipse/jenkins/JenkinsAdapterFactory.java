/*
 * Lazily builds one shared SimpleJenkinsAdapter that every get call returns.
 */
package es.zalmetia.met.eclipse.jenkins;

/**
 * Jenkins Adapter Factory. Singleton Pattern.
 * 
 */
public class JenkinsAdapterFactory {

	private static IJenkinsAdapter inst = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized IJenkinsAdapter get() {
		if (inst == null) {
			inst = new SimpleJenkinsAdapter();
		}
		return inst;
	}
}
