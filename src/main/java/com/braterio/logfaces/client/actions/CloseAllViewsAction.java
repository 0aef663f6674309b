/*
 * Hides each view in the active page of the active workbench window, while editors stay open.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CloseAllViewsAction extends Action {

  public CloseAllViewsAction() {
    super();
    setText("Close views");
    setToolTipText("Close all opened views");
    setId(getClass().getName());
    setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_remove.gif"));
  }

  public void run() {
    IWorkbenchWindow window =  PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (window == null) return;
    // The reference array is fetched once, so hiding views during the loop does not change what is
    // iterated.
    IViewReference views[] = window.getActivePage().getViewReferences(); 
    for (IViewReference view : views) {
      window.getActivePage().hideView(view);
    }
  }

}
