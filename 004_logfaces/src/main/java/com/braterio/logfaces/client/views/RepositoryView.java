/*
 * Shows the log repository tree held by the RepositoryModel singleton and offers actions on the
 * selected domains, packages and loggers. createPartControl builds a multi-select TreeViewer,
 * subscribes a context listener that posts tree refreshes to the display thread, and fills the
 * toolbar. hookContextMenu rebuilds the popup for every showing. QuickViewAction opens a LogEditor
 * for a new severity-filtered perspective and registers it with LogPerspectivesModel,
 * ProblemsQueryAction schedules a FetchQueryJob, and DeleteAction either deletes model elements
 * directly in server mode or schedules a DeleteDataJob. instanceID survives restarts through the
 * memento, and dispose must unregister the listener.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.LogEditor;
import com.braterio.logfaces.client.editors.LogEditorInput;
import com.braterio.logfaces.client.jobs.DeleteDataJob;
import com.braterio.logfaces.client.jobs.FetchQueryJob;
import com.braterio.logfaces.client.model.IContextListener;
import com.braterio.logfaces.client.model.LogPerspectivesModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.RepositoryDomainModel;
import com.braterio.logfaces.client.model.RepositoryElement;
import com.braterio.logfaces.client.model.RepositoryLoggerModel;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.client.model.RepositoryPackageModel;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

public class RepositoryView extends ViewPart implements IPartListener {
  /**
   * Counter used only for the fallback default name "Perspective (n)"; starts at 1, is restored in
   * init, saved in saveState and incremented after each quick perspective is opened.
   */
  private int instanceID = 1;
  public static final String ID = "com.braterio.logfaces.client.navigationView";
  private TreeViewer viewer;
  /**
   * Kept in a field so dispose can remove the very same listener object from the singleton model.
   */
  private IContextListener contextListener;

  /**
   * Persisting the counter lets perspective numbering continue across sessions instead of
   * restarting at 1.
   */
  public void saveState(IMemento memento) {
    memento.putInteger("lastInstance", instanceID);
  }

  public void init(IViewSite site, IMemento memento) throws PartInitException {
    // With no memento, or one without the "lastInstance" key, the counter keeps its initial value
    // of 1.
    if ((memento != null) && (memento.getInteger("lastInstance") != null)) {
      instanceID = memento.getInteger("lastInstance").intValue();
    }
    super.init(site, memento);
  }

  public void createPartControl(Composite parent) {
    // SWT.MULTI allows several selected items; delete and quick perspective handle any count,
    // while problem queries need exactly one.
    viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);

    // Exposes the tree selection to the workbench, which registerContextMenu and other parts rely
    // on.
    getSite().setSelectionProvider(viewer);
    // Both providers are workbench adapters, so the children and labels of RepositoryModel
    // elements come from their IWorkbenchAdapter.
    viewer.setContentProvider(new BaseWorkbenchContentProvider());
    viewer.setLabelProvider(new WorkbenchLabelProvider());
    viewer.setInput(RepositoryModel.getInstance());

    // The callback only schedules a refresh through asyncExec, so the model may fire it from a
    // non-UI thread.
    contextListener = new IContextListener() {
      public void contextChanged() {
        RepositoryView.this.refresh();
      }
    };
    RepositoryModel.getInstance().addContextListener(contextListener);
    IToolBarManager toolBarManager = getViewSite().getActionBars()
        .getToolBarManager();

    // The Refresh button is added only outside server mode; the expand buttons are always present.
    if (!Application.isServerMode()) {
      toolBarManager.add(new RefreshAction());
    }
    toolBarManager.add(new org.eclipse.jface.action.Separator("additions"));

    // Levels count from the invisible root: 2 opens domains to show packages, 3 opens packages to
    // show loggers, matching the button labels.
    toolBarManager.add(new ExpandAction(2, "Packages", MainPlugin
        .getImageDescriptor("/icons/package_obj.gif")));
    toolBarManager.add(new ExpandAction(3, "Loggers", MainPlugin.getImageDescriptor("icons/category.gif")));

    hookContextMenu();
  }

  private void hookContextMenu() {
    MenuManager menuMgr = new MenuManager("perspectivePopup");
    // The menu is emptied before each showing, so menuAboutToShow creates fresh actions that match
    // the current selection.
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        // With nothing selected the popup stays empty, so no action runs without a selection.
        if (viewer.getSelection().isEmpty())
          return;
        // The numbers are the log4j level integers TRACE 5000 through FATAL 50000; each becomes
        // the filter severity and, through Level.toLevel, the default name suffix.
        manager.add(new QuickViewAction(MainPlugin
            .getImageDescriptor("icons/trace.gif"),
            "Create TRACE perspective", 5000));
        manager.add(new QuickViewAction(MainPlugin
            .getImageDescriptor("icons/level_debug3.gif"),
            "Create DEBUG perspective", 10000));
        manager.add(new QuickViewAction(MainPlugin
            .getImageDescriptor("icons/message_info.gif"),
            "Create INFO perspective", 20000));
        manager.add(new QuickViewAction(MainPlugin
            .getImageDescriptor("icons/task_warning_misc.gif"),
            "Create WARN perspective", 30000));
        manager.add(new QuickViewAction(MainPlugin
            .getImageDescriptor("icons/message_error.gif"),
            "Create ERROR perspective", 40000));
        manager.add(new QuickViewAction(MainPlugin
            .getImageDescriptor("icons/level_fatal2.gif"),
            "Create FATAL perspective", 50000));
        manager.add(new org.eclipse.jface.action.Separator("additions"));
        IStructuredSelection ss = (IStructuredSelection) viewer
            .getSelection();

        // Problem queries are offered only outside server mode and only for a single item; the
        // second argument is passed on unchanged as the query time range type.
        if (!Application.isServerMode())
          if (ss.size() == 1) {
            manager.add(new ProblemsQueryAction("Problems for the hour", 0));
            manager.add(new ProblemsQueryAction("Problems for the day", 4));

            manager.add(new org.eclipse.jface.action.Separator("additions"));
          }
        // Remove is offered for any non-empty selection, in both modes.
        manager.add(new DeleteAction());

      }
    });
    Menu menu = menuMgr.createContextMenu(viewer.getControl());
    viewer.getControl().setMenu(menu);
    // Registering with the site lets menu contributions attach at the "additions" separators.
    getSite().registerContextMenu(menuMgr, viewer);
  }

  private void refresh() {
    // Runs later on the display thread; the disposed check covers a refresh still queued after the
    // view has closed.
    this.getSite().getShell().getDisplay().asyncExec(new Runnable() {
      public void run() {
        if (!viewer.getTree().isDisposed())
          viewer.refresh();
      }
    });
  }

  public void dispose() {
    // Must run before super.dispose; otherwise the singleton keeps a reference to this view and
    // keeps posting refreshes for it.
    RepositoryModel.getInstance().removeContextListener(contextListener);
    super.dispose();
  }

  public void setFocus() {
    viewer.getControl().setFocus();
  }

  /**
   * Query ERROR and above events of the selected repository element
   * within the given time range type
   */
  class ProblemsQueryAction extends Action {
    /**
     * Forwarded unchanged to QueryVO.setTimeRangeType; name is both the menu label and the query
     * name prefix.
     */
    private int rangeType;
    private String name;

    public ProblemsQueryAction(String name, int rangeType) {
      this.rangeType = rangeType;
      this.name = name;
      setText(name);
      setId("com.braterio.logfaces.client.plugin.dbQuery");
      setActionDefinitionId("com.braterio.logfaces.client.plugin.dbQuery");
      setImageDescriptor(MainPlugin.getImageDescriptor("icons/query.gif"));
    }

    public void run() {
      // Without a server connection the user gets an error and nothing is queried.
      if (LfsConnector.getInstance().getConnection() == null) {
        MessageDialog.openError(getSite().getShell(),
            "Not connected to server", "Please try again when connection "
                + "regained");
        return;
      }
      IStructuredSelection selection = ((IStructuredSelection) viewer
          .getSelection());
      // The menu only offers this action for one item, but the selection is checked again because
      // it is read at run time.
      if (selection.size() != 1)
        return;
      Object element = selection.toArray()[0];
      QueryVO query = makeQueryObject(element);
      FetchQueryJob fetchQueryJob = new FetchQueryJob(getSite()
          .getWorkbenchWindow(), query, 100);
      // A user job shows its progress to the user; the job runs in the background instead of
      // blocking the UI.
      fetchQueryJob.setUser(true);
      fetchQueryJob.schedule();
    }

    /**
     * Builds an ERROR-and-above query capped at 1000 records. A domain sets only the domain; a
     * package sets its parent domain plus all of its logger names; a logger sets its domain and
     * full name. For example "Problems for the day" on package "net" is named "Problems for the
     * day (net)". Any other element type leaves domains and loggers unset.
     */
    private QueryVO makeQueryObject(Object selection) {

      QueryVO query = new QueryVO();
      query.setLevel(Priority.ERROR_INT);
      query.setSize(1000);
      query.setTimeRangeType(this.rangeType);

      if (selection instanceof RepositoryDomainModel) {
        RepositoryDomainModel domain = (RepositoryDomainModel) selection;
        query.setDomains(new String[] { domain.getName() });
        query.setName(name + " (" + domain.getName() + ")");
      } else if (selection instanceof RepositoryPackageModel) {
        RepositoryPackageModel pack = (RepositoryPackageModel) selection;
        query.setDomains(new String[] { pack.getParent().getName() });
        query.setLoggers(pack.getLoggerNames());
        query.setName(name + " (" + pack.getName() + ")");
      } else if (selection instanceof RepositoryLoggerModel) {
        RepositoryLoggerModel logger = (RepositoryLoggerModel) selection;
        query.setDomains(new String[] { logger.getDomainName() });
        query.setLoggers(new String[] { logger.getFullName() });
        query.setName(name + " (" + logger.getName() + ")");
      }
      return query;
    }
  }

  class QuickViewAction extends Action {
    /**
     * The initial value is always replaced by the constructor argument.
     */
    private int level = Integer.MAX_VALUE;

    public QuickViewAction(ImageDescriptor image, String name, int level) {
      // Created in drop-down style with the menu text as its label.
      super(name, Action.AS_DROP_DOWN_MENU);
      this.level = level;
      setImageDescriptor(image);
    }

    public void run() {
      if (LfsConnector.getInstance().getConnection() == null) {
        MessageDialog.openError(getSite().getShell(),
            "Not connected to server", "Please try again when connection "
                + "regained");
        return;
      }
      IWorkbenchWindow window = getSite().getWorkbenchWindow();
      IStructuredSelection selection = (IStructuredSelection) viewer
          .getSelection();
      // Quick perspectives accept any number of selected items but need at least one.
      if (selection.isEmpty()) {
        MessageDialog.openWarning(window.getShell(), "Missing selection",
            "Please select some loggers from the repository");
        return;
      }
      try {
        String defaultname = makeDefaultName(selection, this.level);
        // Repeats the name prompt, seeded each time with the last value typed, until the name is
        // unused; Cancel leaves without creating anything.
        for (boolean ok = false; (!ok);) {
          InputDialog id = new InputDialog(getSite().getShell(),
              "Please specify name for this perspective",
              "Log perspective name:", defaultname, null);
          id.open();
          if (id.getReturnCode() != Window.OK)
            return;
          defaultname = id.getValue();
          // Names must be unique in LogPerspectivesModel, so a duplicate shows a warning and the
          // dialog opens again.
          ok = (!LogPerspectivesModel.getInstance().hasPerspective(
              defaultname));
          if (!ok)
            MessageDialog.openWarning(window.getShell(),
                "Already exists", "There is already a perspective "
                    + "with such name, please specify some other name");
        }
        PerspectiveVO perspective = makeQuickPerspective(selection,
            defaultname, level);
        // Each quick perspective gets size 20000 and starts activated.
        perspective.setSize(20000);
        perspective.setActivated(true);

        LogEditorInput input = new LogEditorInput(perspective);
        // The editor opens before the perspective is registered, so if openEditor throws, the
        // catch reports it and neither addPerspective nor the counter increment happens.
        window.getActivePage().openEditor(input,
            "com.braterio.logfaces.client.LogEditor");

        LogPerspectivesModel.getInstance().addPerspective(perspective);
        instanceID++;
      } catch (Exception ex) {
        ex.printStackTrace();
        // Failures are printed and shown in a dialog with no parent shell, using the exception
        // message.
        MessageDialog.openError(null, "Operation failed", ex.getMessage());
      }
    }
  }

  /**
   * Expand the navigation tree on request
   * 
   */
  class ExpandAction extends Action {
    /**
     * Depth passed to expandToLevel, counted from the tree root.
     */
    private int level;

    public ExpandAction(int level, String name, ImageDescriptor image) {
      this.level = level;
      setText(name);
      setToolTipText(name);
      setImageDescriptor(image);
      setId("com.braterio.logfaces.client.plugin.refreshRepository");
      setActionDefinitionId("com.braterio.logfaces.client.plugin.refreshRepository");

    }

    public void run() {
      // collapseAll runs first, so the tree ends exactly at the requested depth instead of keeping
      // nodes opened earlier.
      getSite().getShell().getDisplay().asyncExec(new Runnable() {
        public void run() {
          if (!viewer.getTree().isDisposed()) {
            viewer.collapseAll();
            viewer.expandToLevel(ExpandAction.this.level);
          }
        }
      });
    }
  }

  /**
   * Re-fetch repository content from the server
   * 
   */
  class RefreshAction extends Action {
    public RefreshAction() {
      setText("Refresh");
      setToolTipText("Refresh repository context");
      setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_update.gif"));
      setId("com.braterio.logfaces.client.plugin.refreshRepository");
      setActionDefinitionId("com.braterio.logfaces.client.plugin.refreshRepository");
    }

    public void run() {
      // The connection is checked on the calling thread; the reload itself is posted to the
      // display thread.
      if (LfsConnector.getInstance().getConnection() == null) {
        MessageDialog.openError(getSite().getShell(),
            "Not connected to server", "Please try again when connection "
                + "regained");
        return;
      }
      getSite().getShell().getDisplay().asyncExec(new Runnable() {
        public void run() {
          try {
            LfsConnector.getInstance().reloadRepository();
          } catch (Exception ex) {
            // A reload failure is only shown as a warning; the tree is not touched here.
            MessageDialog.openWarning(getSite().getWorkbenchWindow()
                .getShell(), "Error", ex.getMessage());
          }
        }
      });
    }
  }

  /**
   * Remove loggers from repository action
   * 
   */
  class DeleteAction extends Action {
    public DeleteAction() {
      setText("Remove loggers");
      setToolTipText("Remove selected loggers from repository");
      setImageDescriptor(MainPlugin.getImageDescriptor("icons/close.gif"));
      setId("com.braterio.logfaces.client.plugin.clearRepository");
      setActionDefinitionId("com.braterio.logfaces.client.plugin.clearRepository");
    }

    public void run() {
      // Everything runs on the display thread, and the selection is read when the runnable runs,
      // not when the menu was built.
      getSite().getShell().getDisplay().asyncExec(new Runnable() {
        public void run() {
          IStructuredSelection selection = (IStructuredSelection) viewer
              .getSelection();
          if (selection.isEmpty())
            return;
          IWorkbenchWindow window = getSite().getWorkbenchWindow();
          boolean ok = MessageDialog
              .openQuestion(
                  window.getShell(),
                  "Please confirm",
                  "Are you sure you want to delete the selected items from repository?\n"
                      + "Note that all data related to selected loggers will be permanently "
                      + "removed from the system. Depending on the amount of data, the "
                      + "operation may take some time to complete.");
          // Deleting needs explicit confirmation; answering No leaves the repository unchanged.
          if (!ok)
            return;
          if (Application.isServerMode()) {
            // Assumes every selected item is a RepositoryElement; each deletes itself from the
            // local model, and the tree is then refreshed and reopened to package depth.
            List<RepositoryElement> loggers = selection.toList();
            for (RepositoryElement logger : loggers) {
              logger.deleteMe();
            }
            viewer.refresh();
            viewer.expandToLevel(2);
          } else {
            // Obtain IDs of the loggers which need to be deleted
            RepositoryEntryVO ids[] = makeRepositoryEntries(selection);
            // Outside server mode the deletion is done by a background user job, with the loggers
            // identified by their repository entries.
            DeleteDataJob deleteJob = new DeleteDataJob(window.getShell(),
                ids);
            deleteJob.setUser(true);
            deleteJob.schedule();
          }
        }
      });

    }
  }

  /**
   * Make array of repository entries from the current selection.
   * Selected domains and packages are expanded to all of their
   * loggers, selected loggers are taken as they are.
   * 
   * @param selection -
   *          current repository selection
   * @return array of repository entries
   */
  private RepositoryEntryVO[] makeRepositoryEntries(
      IStructuredSelection selection) {
    // The HashSet collapses repeated entries, for example a logger selected together with its
    // package, as far as RepositoryEntryVO equality treats them as equal; the returned array order
    // is therefore not the selection order.
    Set<RepositoryEntryVO> result = new HashSet<RepositoryEntryVO>();
    Object selectedItems[] = selection.toArray();
    for (int i = 0; i < selectedItems.length; i++) {
      if (selectedItems[i] instanceof RepositoryDomainModel) {
        // This one covers entire hierarchy - expand all loggers
        // inside
        RepositoryDomainModel domainModel = (RepositoryDomainModel) selectedItems[i];
        Set loggers = domainModel.getLoggers();
        for (Iterator iterator = loggers.iterator(); iterator.hasNext();) {
          RepositoryLoggerModel logger = (RepositoryLoggerModel) iterator.next();
          result.add(logger.getRepositoryEntry());
        }
      } else if (selectedItems[i] instanceof RepositoryPackageModel) {
        // Ok, get all loggers from the package
        RepositoryPackageModel packageModel = (RepositoryPackageModel) selectedItems[i];
        Set loggers = packageModel.getLoggers();
        for (Iterator iterator = loggers.iterator(); iterator.hasNext();) {
          RepositoryLoggerModel logger = (RepositoryLoggerModel) iterator.next();
          result.add(logger.getRepositoryEntry());
        }
      }
      // Checked independently of the domain and package branches above, so a selected logger adds
      // its own entry.
      if (selectedItems[i] instanceof RepositoryLoggerModel) {
        RepositoryLoggerModel loggerModel = (RepositoryLoggerModel) selectedItems[i];
        result.add(loggerModel.getRepositoryEntry());
      }
    }
    return (RepositoryEntryVO[]) result
        .toArray(new RepositoryEntryVO[result.size()]);
  }

  /**
   * Create default name for the model
   * 
   */
  private String makeDefaultName(IStructuredSelection selection, int level) {
    // A single domain or package gives its name plus the level name, e.g. domain "web" at 30000
    // gives "web (WARN)". A single logger or several items fall back to the counter, e.g.
    // "Perspective (3)".
    Object element = selection.getFirstElement();
    if (selection.size() == 1) {
      String suffix = " (" + Level.toLevel(level).toString() + ")";
      if (element instanceof RepositoryDomainModel) {
        return ((RepositoryDomainModel) element).getName() + suffix;
      } else if (element instanceof RepositoryPackageModel) {
        return ((RepositoryPackageModel) element).getName() + suffix;
      }
    }
    return "Perspective" + " (" + instanceID + ")";
  }

  /**
   * Create quick perspective off repository selection.
   * 
   */
  private PerspectiveVO makeQuickPerspective(IStructuredSelection selection,
      String name, int level) {
    // Adds one FilterEntryVO per logger through the settings, each with the logger's domain as
    // application, its full name, an empty regex and the chosen severity.
    PerspectiveVO perspective = new PerspectiveVO();
    perspective.setName(name);
    Object[] objects = selection.toArray();

    // This one is simple - select everything
    for (int i = 0; i < objects.length; i++) {

      // A domain contributes every logger returned by getLoggers, all using the domain's own name
      // as application.
      if (objects[i] instanceof RepositoryDomainModel) {
        RepositoryDomainModel domain = (RepositoryDomainModel) objects[i];
        Set loggers = domain.getLoggers();
        for (Iterator iterator = loggers.iterator(); iterator.hasNext();) {

          FilterEntryVO logger = new FilterEntryVO();
          logger.setApplication(domain.getName());
          logger.setLogger(((RepositoryLoggerModel) iterator.next())
              .getFullName());
          logger.setRegex("");
          logger.setSeverity(level);
          perspective.getSettings().setFilter(logger);
        }
      } else if (objects[i] instanceof RepositoryPackageModel) {
        // A package's loggers take the application name from the package's parent domain.
        RepositoryPackageModel pack = (RepositoryPackageModel) objects[i];
        Set loggers = pack.getLoggers();
        for (Iterator iterator = loggers.iterator(); iterator.hasNext();) {
          FilterEntryVO logger = new FilterEntryVO();
          logger.setApplication(pack.getParent().getName());
          logger.setLogger(((RepositoryLoggerModel) iterator.next())
              .getFullName());
          logger.setRegex("");
          logger.setSeverity(level);
          perspective.getSettings().setFilter(logger);
        }
      }
      // A directly selected logger uses the domain name it carries itself.
      if (objects[i] instanceof RepositoryLoggerModel) {
        RepositoryLoggerModel logger = (RepositoryLoggerModel) objects[i];
        FilterEntryVO log = new FilterEntryVO();
        log.setApplication(logger.getDomainName());
        log.setLogger(logger.getFullName());
        log.setRegex("");
        log.setSeverity(level);
        perspective.getSettings().setFilter(log);
      }
    }
    return perspective;
  }

  public void partActivated(IWorkbenchPart part) {
    // For a LogEditor only the title is read, and the value is not used.
    if (part instanceof LogEditor) {
      LogEditor editor = (LogEditor) part;
      editor.getTitle();

    }
  }

  /**
   * The remaining part listener callbacks take no action.
   */
  public void partBroughtToTop(IWorkbenchPart part) {
  }

  public void partClosed(IWorkbenchPart part) {
  }

  public void partDeactivated(IWorkbenchPart part) {
  }

  public void partOpened(IWorkbenchPart part) {
  }
}
