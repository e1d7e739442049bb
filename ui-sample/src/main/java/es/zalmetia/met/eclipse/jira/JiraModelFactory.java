/*
 * Lazily builds one shared JiraModelImpl and returns it on every call.
 */
package es.zalmetia.met.eclipse.jira;

/** Factory methods */
public class JiraModelFactory {

	private static IJiraModel inst;

	/**
	 * Synchronized so concurrent first calls cannot create two models.
	 */
	public static synchronized IJiraModel get() {
		if (inst == null) {
			inst = new JiraModelImpl();
		}
		return inst;
	}

}
