/*
 * Lazily creates one shared MylynAdapter; the synchronized get stops concurrent first calls from
 * making two.
 */
package es.zalmetia.met.eclipse.mylyn;

/** Factory methods */
public class MylynAdapterFactory {

	private static IMylynAdapter inst;

	public static synchronized IMylynAdapter get() {
		if (inst == null) {
			inst = new MylynAdapter();
		}
		return inst;
	}

}
