/*
 * Exports log events to a binary .lfb file chosen by the user, using a background job. One
 * constructor exports the results of a given query. The no-argument constructor builds a query
 * named backup over the full time range, with one rule on logger level, for a whole-database
 * export. run checks for a server connection and asks for a file name. It then hands a clone of
 * the query and that name to a BinaryQuerySaver, which SaveDataJob runs.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.BinaryQuerySaver;
import com.braterio.logfaces.client.jobs.SaveDataJob;
import com.braterio.logfaces.client.jobs.Saver;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.log4j.LfsLevel;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ExportDataAction extends Action {
  private QueryVO query;

  public ExportDataAction(QueryVO query) {
    super();
    this.query = query;
    setText("Export results to binary file");
    setToolTipText("Export results to binary file");
    setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_export.gif"));
    setId(getClass().getName());
  };

  /**
   * This form has no query argument, so it builds its own export query and labels the action as a
   * database export.
   */
  public ExportDataAction() {
    query = new QueryVO();
    query.setName("backup");
    query.setLimit(-1);
    query.setTimeRange(TimeRange.ALL, 0, 0);
    CriteriaFilter criteria = new JexlCriteria();
    Rule rule = criteria.addRule();
    rule.addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.TRACE.intLevel());
    query.setCriteria(criteria);

    setText("Export data from database");
    setToolTipText("Export data from database");
    setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_export.gif"));
    setId(getClass().getName());
  }

  public void run() {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    // A null connection stops here with an error dialog, before any file is chosen.
    if (LfsConnector.getInstance().getConnection() == null) {
      MessageDialog.openError(window.getShell(), "Not connected to server",
          "Please try again when connection regained");
      return;
    }
    FileDialog dialog = new FileDialog(window.getShell());
    dialog.setText("Export data to..");
    dialog.setFilterExtensions(new String[] {"*.lfb", "*.*"});
    dialog.setFilterNames(new String[] {"logFaces export files (*.lfb)", "All files (*.*)"});
    String fileName = dialog.open();
    // A cancelled dialog returns null, and nothing is exported.
    if (fileName == null) {
      return;
    }
    // The suffix is appended when missing. For example, "dump" becomes "dump.lfb", while
    // "dump.lfb" is kept as is.
    if (!fileName.endsWith(".lfb")) {
      fileName += ".lfb";
    }
    // The saver gets query.clone() rather than the action's own query instance.
    Saver saver = new BinaryQuerySaver(query.clone(), fileName);
    SaveDataJob job = new SaveDataJob(saver, false);
    // setUser(true) marks the job as started by the user, so the platform may show its progress in
    // the UI, and schedule queues it to run in the background.
    job.setUser(true);
    job.schedule();
  }

  public void dispose() {}
}
