/*
 * Lazily builds one shared SVNAdapter on the first get(); synchronization keeps concurrent first
 * calls from creating two.
 */
package es.zalmetia.met.eclipse.svn;

public class SVNAdapterFactory {
    private static ISVNAdapter inst;

    public static synchronized ISVNAdapter get() {
        if (inst == null) {
            inst = new SVNAdapter();
        }
        return inst;
    }

}
