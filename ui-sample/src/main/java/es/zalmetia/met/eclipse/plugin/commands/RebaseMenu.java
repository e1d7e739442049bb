/*
 * Builds the rebase menu entries when the menu is filled. It reads Mylyn's active task and asks
 * JiraModelFactory for that task's rebasable environment codes as newline-separated text. For each
 * non-blank line it makes one push item, which runs the RebaseTask command with the trimmed code
 * as its environment parameter. Null text gives an empty menu.
 */
package es.zalmetia.met.eclipse.plugin.commands;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.mylyn.MylynAdapterFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

/**
 * "Rebase task" menu entries: one for each environment the active task may be rebased onto.
 */
public class RebaseMenu extends CompoundContributionItem {

	protected IContributionItem[] getContributionItems() {
		List<IContributionItem> items = new ArrayList<IContributionItem>();
		ITask task = MylynAdapterFactory.get().getActiveTask();
		String envs = JiraModelFactory.get().getActiveTaskRebasableEnvCodes(task);
		if (envs != null) {
			for (String env : envs.split("\n")) {
				// Blank lines are skipped and codes are trimmed, so the lines "DEV", "" and " PRE
				// " give two items, labelled "Rebase task (DEV)" and "Rebase task (PRE)".
				if (!"".equals(env.trim())) {
					CommandContributionItemParameter param = new CommandContributionItemParameter(
							PlatformUI.getWorkbench(), null, "es.zalmetia.met.eclipse.plugin.commands.RebaseTask",
							CommandContributionItem.STYLE_PUSH);
					param.label = "Rebase task (" + env.trim() + ")";
					param.parameters = Collections.singletonMap(
							"es.zalmetia.met.eclipse.plugin.commands.EnviromentParameter", env.trim());
					items.add(new CommandContributionItem(param));
				}
			}
		}
		return items.toArray(new IContributionItem[items.size()]);
	}
}
