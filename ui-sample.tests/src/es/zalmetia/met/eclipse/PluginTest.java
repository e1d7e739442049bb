/*
 * Checks that the plug-in starts: its activator exists, its sample image is registered, and the
 * conflicts view opens in the active page.
 */
package es.zalmetia.met.eclipse;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zalmetia.met.eclipse.plugin.Activator;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.ui.ConflictsView;

import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class PluginTest {

	@Test
	public void bundleStartsAndConflictsViewOpens() throws Exception {
		assertNotNull(Activator.getDefault());
		assertNotNull(PluginAdapter.get().getImage(Activator.IMAGE_SAMPLE_KEY));
		// showView returns the created part, so the instanceof check proves the view id maps to
		// this class.
		assertTrue(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(ConflictsView.VIEW_ID) instanceof ConflictsView);
	}
}
