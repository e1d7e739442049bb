/*
 * Shows a modal list from which the user picks items, and leaves their values in selectedValues.
 * run builds the dialog inside syncExec and spins a nested event loop until the shell is disposed,
 * so it blocks the caller until the dialog closes. totalItems is kept in the same order as the
 * widget's rows, so getSelectedValues can map selection indices back to items. Cancel and the
 * window close button leave selectedValues null. Accept or a double-click leaves the last
 * selection.
 */
package es.zalmetia.met.eclipse.ui;

import es.zalmetia.met.eclipse.plugin.Item;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class IssuesSelectionDialog {

	/**
	 * Null when nothing is selected; otherwise holds the selected items' values in list order.
	 * Read it after run returns.
	 */
	public String [] selectedValues = null;
	/**
	 * Rebuilt on each run and holds only non-null items, so index i always corresponds to row i of
	 * the list widget.
	 */
	private List<Item> totalItems = null;
	
	public void run(final List<Item> items) {
		selectedValues = null;
		this.totalItems = new ArrayList<Item>();
		EclipseAdapter.get().getDisplay().syncExec( new Runnable() {
			public void run() {
				 final Shell shell = new Shell(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
				 shell.setText("Select issues to rebase");
				 Display display=shell.getDisplay();
				 shell.setLayout(new FormLayout());
				 shell.setSize (500,300);
				 centerShell(shell);
				 
				 // Only the window's close control triggers this. The buttons call dispose, which
				 // does not fire shellClosed.
				 shell.addShellListener(new ShellAdapter() {
					 public void shellClosed(ShellEvent e) {
						selectedValues = null;
					 }
				 });
				 
				 final org.eclipse.swt.widgets.List multi = new org.eclipse.swt.widgets.List(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
				 if(items!=null) {
					 for(Item item : items) {
						 if(item!=null) {
							 // Items without a label are shown by their value, and the item itself
							 // is updated to carry that label.
							 if(item.label==null) item.label = item.value;
							 multi.add(item.label);
							 totalItems.add(item);
						 }
					 }
				 }
				 FormData formData = new FormData();
				 formData.top 		= new FormAttachment(0,5);
				 formData.left 		= new FormAttachment(0,5);
				 formData.right 	= new FormAttachment(100,-5);
				 // Leaves 35 pixels at the bottom for the 25-pixel-high buttons, which sit 5
				 // pixels above the bottom edge.
				 formData.bottom 	= new FormAttachment(100,-35);
				 multi.setLayoutData(formData); 
				 multi.addSelectionListener(new SelectionAdapter() {
					 public void widgetSelected(SelectionEvent evt) {
						 selectedValues = getSelectedValues(multi);
					 }
				 });
				 multi.addMouseListener(new MouseAdapter() {
					 public void mouseDoubleClick(MouseEvent e) {
						 selectedValues = getSelectedValues(multi);
						 shell.dispose();
					 }
				 });
				 
				 Button cancelar = new Button(shell, SWT.PUSH);
				 cancelar.setText("Cancelar");
				 formData = new FormData(100,25);
				 formData.right 	= new FormAttachment(100,-10);
				 formData.bottom 	= new FormAttachment(100,-5);
				 cancelar.setLayoutData(formData);				 
				 cancelar.addSelectionListener(new SelectionAdapter() {
					 public void widgetSelected(SelectionEvent evt) {
						 selectedValues = null;
						 shell.dispose();
					 }
				 });
				 
				 Button aceptar = new Button(shell, SWT.PUSH);
				 aceptar.setText("Aceptar");
				 formData = new FormData(100,25);
				 // Sits 10 pixels to the left of the cancel button.
				 formData.right 	= new FormAttachment(cancelar,-10);
				 formData.bottom 	= new FormAttachment(100,-5);
				 aceptar.setLayoutData(formData);
				 aceptar.addSelectionListener(new SelectionAdapter() {
					 public void widgetSelected(SelectionEvent evt) {
						 // Disposes without touching selectedValues, so it keeps whatever the last
						 // selection event stored.
						 shell.dispose();
					 }
				 });
				 
				 shell.open();
				 // The nested event loop keeps the syncExec runnable, and thus run's caller,
				 // waiting until one of the handlers disposes the shell.
				 while(!shell.isDisposed()){
					 if (!display.readAndDispatch()) {
						 display.sleep();
					 }
				 }
			}
		});
	}
	
	/**
	 * Indices outside totalItems are skipped. An empty result gives null, not an empty array, so
	 * callers cannot tell "nothing selected" from "cancelled".
	 */
	String[] getSelectedValues(org.eclipse.swt.widgets.List multi) {
		List<String> resultList = new ArrayList<String>();
		int [] selectedIndexes = multi.getSelectionIndices();
		if(selectedIndexes!=null) {
			for(int pos : selectedIndexes) {
				if(pos>=0 && pos<totalItems.size()) {
					Item element = totalItems.get(pos);
					if(element!=null) {
						resultList.add(element.value);
					}
				}
			}
		}
		if(resultList.size()>0) {
			return resultList.toArray(new String[resultList.size()]);
		}else {
			return null;
		}
		
	}
	
	/**
	 * Centres the shell in the display's client area; with 1920x1080 and a 500x300 shell, it goes
	 * to (710, 390). An axis where the shell is not smaller than the screen gets 0.
	 */
	void centerShell(Shell shell) {
		Display display=shell.getDisplay();
		Rectangle rect = display.getClientArea();
		int screenW = rect.width;
		int screenH = rect.height;
		int shellW  = shell.getSize().x;
		int shellH  = shell.getSize().y;
		int posx=0;
		if (screenW > shellW) {
			posx = (screenW - shellW ) / 2;
		}
		int posy=0;
		if (screenH > shellH) {
			posy = (screenH - shellH ) / 2;
		}
		shell.setLocation(posx, posy);
	}
}
