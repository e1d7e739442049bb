/*
 * Wraps the commands in a CommandsThread and shows its progress in a dialog parented to a new
 * shell, which the finally block disposes on the display thread.
 */
package es.zalmetia.met.eclipse.ui;

import es.zalmetia.met.eclipse.plugin.CommandsThread;
import es.zalmetia.met.eclipse.plugin.ICommand;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs commands inside a modal progress dialog.
 * */

public class BlockProgressDialog {
    /**
     * Single-command form: wraps the command in a one-element list.
     */
    public void run(ICommand command){
        List<ICommand> list = new ArrayList<ICommand>();
        list.add(command);
        run(list);
    }
    
    public void run(List<ICommand> commands) {
        IRunnableWithProgress op = new CommandsThread(commands);
        final Shell shell = new Shell();
        try {
            // The first true runs the operation in a separate thread and the second lets the user
            // cancel; failures and cancellation arrive as exceptions, which are logged.
            new ProgressMonitorDialog(shell).run(true, true, op);
        } catch (Exception e) {
            PluginAdapter.get().error("Error running commands: " + op, e);
        }finally{
            // The shell is disposed through syncExec because SWT widgets may only be touched on
            // the display thread; the check prevents disposing it twice.
            EclipseAdapter.get().getDisplay().syncExec(new Runnable(){
                public void run() {
                    if(shell!=null && !shell.isDisposed()){
                        shell.dispose();
                    }
                }});
        }
    }    
}
