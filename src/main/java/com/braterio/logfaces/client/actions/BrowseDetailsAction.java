/*
 * Shows the details of an event, plus its exception view when one was thrown, then optionally
 * reactivates the editor the request came from.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class BrowseDetailsAction extends Action implements ActionFactory.IWorkbenchAction {
  private LoggingEventVO event;
  private LogView origin;
  
  /**
   * Without an origin, run skips the reactivation step.
   */
  public BrowseDetailsAction(LoggingEventVO event){
    this(null, event);
  }

  public BrowseDetailsAction(LogView origin,LoggingEventVO event){
    super("Show details");
    this.event = event;
    this.origin = origin;
    setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_help.gif"));
  }

  /**
   * The details action runs first, and the exception action runs only when isThrown is true. An
   * origin that is an IEditorPart is activated last, after the other two actions have run.
   */
  public void run() {
    new ShowDetailsAction(event).run();
    if (event.isThrown()) {
      new ShowExceptionAction(event).run();
    }
    if(origin != null && origin instanceof IEditorPart){
      IWorkbenchWindow window =  PlatformUI.getWorkbench().getActiveWorkbenchWindow(); 
      IWorkbenchPage page = window.getActivePage();
      page.activate((IEditorPart)origin);
    }
}

public void dispose() {
}
}
