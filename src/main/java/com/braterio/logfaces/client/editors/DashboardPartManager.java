/*
 * Hides the workbench views while a dashboard editor is on top and brings them back when focus
 * moves elsewhere. A single instance is created lazily and registers itself with the part service
 * of the window active at that moment. partBroughtToTop hides every view of the active page and
 * records their ids in managedViews. partDeactivated later shows those ids again. lastActivePart,
 * shared by both handlers, suppresses the work when switching between dashboards, and neither
 * handler acts while the application is exiting.
 */
package com.braterio.logfaces.client.editors;

import com.google.common.collect.Sets;
import com.braterio.logfaces.client.Application;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Listener for my windows for the purposes of hiding and showing views when opening the dashboard views.
 *
 */
public class DashboardPartManager implements IPartListener {

  private static final Logger log = LogManager.getLogger(DashboardPartManager.class);
  private static DashboardPartManager instance;
  /**
   * Captured once when the singleton is built, so the first getInstance call needs an active
   * workbench window; all later events use this window's active page.
   */
  private IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
  /**
   * Ids of the views hidden the last time a dashboard came to the top; the set is cleared and
   * refilled on each hide.
   */
  private Set<String> managedViews = Sets.newHashSet();
  private IWorkbenchPart lastActivePart;

  public static DashboardPartManager getInstance() {
    if (instance == null) {
      instance = new DashboardPartManager();
      instance.window.getPartService().addPartListener(instance);
    }
    return instance;
  }

  @Override
  public void partActivated(IWorkbenchPart part) {
  }

  @Override
  public void partBroughtToTop(IWorkbenchPart part) {
    if (Application.isExiting()) {
      return;
    }

    if (part instanceof DashboardEditor) {
      // Moving from one dashboard to another hides nothing again, so managedViews keeps the ids
      // from the first hide.
      if (lastActivePart != null && lastActivePart instanceof DashboardEditor) {
        return;
      }
      // Deferred until after the current event. Every view on the active page is hidden and its id
      // remembered for restoring.
      Display.getDefault().asyncExec(() -> {
        lastActivePart = part;
        IWorkbenchPage page = window.getActivePage();
        IViewReference[] views = page.getViewReferences();
        managedViews.clear();
        for (IViewReference view : views) {
          page.hideView(view);
          managedViews.add(view.getId());
        }
      });
    }
  }

  @Override
  public void partDeactivated(IWorkbenchPart part) {
    IWorkbenchPage page = window.getActivePage();
    // Recorded before the exit check, so lastActivePart follows the page's active part even while
    // exiting.
    lastActivePart = page.getActivePart();
    if (Application.isExiting()) {
      return;
    }
    if (part instanceof DashboardEditor) {
      if (lastActivePart != null && lastActivePart instanceof DashboardEditor) {
        return;
      }
      // Views are restored only when focus leaves for a part that is neither a dashboard editor
      // nor a view.
      if (lastActivePart != null && lastActivePart instanceof ViewPart) {
        return;
      }
      Display.getDefault().asyncExec(() -> {
        if (Application.isExiting()) {
          return;
        }
        for (String vid : managedViews) {
          try {
            // A view that fails to open is logged, and the rest are still shown.
            page.showView(vid);
          } catch (PartInitException e) {
            log.error(e.getMessage(), e);
          }
        }
      });
    }
  }

  @Override
  public void partClosed(IWorkbenchPart part) {
  }

  @Override
  public void partOpened(IWorkbenchPart part) {
  }

}
