/*
 * Toolbar action that clears the content of each open LogEditor in the active workbench page.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.LogEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ClearAllPerspectivesAction extends Action {
  
  public ClearAllPerspectivesAction() {
    super();
    setText("Clear all");
    setToolTipText("Clears content of all real-time perspectives");
    setId(getClass().getName());
    setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_clear.gif"));
  }
  
  public void run(){
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow(); 
    IWorkbenchPage page = window.getActivePage();
    IEditorReference[] refs = page.getEditorReferences();
    // A null reference array ends run with nothing cleared.
    if(refs==null){return;}
    for (IEditorReference ref : refs) {
      // getEditor(false) does not restore editors that are not yet created. Those references
      // return null, fail the instanceof test and are skipped.
      IEditorPart editor = ref.getEditor(false);
      if(editor instanceof LogEditor){
        ((LogEditor)editor).clearContent();
      }
    }

    
  }

}
