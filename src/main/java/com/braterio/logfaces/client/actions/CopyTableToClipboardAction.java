/*
 * Copies selected log table rows, or a single cell, to the system clipboard as text. The type set
 * at construction picks the format: one column value, a formatted layout from Utils.formatEvents,
 * key value pairs per event, or CSV of the visible columns from LogViewWriter. run builds the
 * string for that type and returns early when it has no text. Otherwise it puts the string on a
 * new Clipboard, which is disposed in a finally block.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.utils.LogViewWriter;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.StringWriter;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;

public class CopyTableToClipboardAction extends Action {
  private LogView view;
  private TableItem[] selection;
  private TimeZone timeZone;
  private CopyTableToClipboardAction.Type type;
  private int column;

  private static final Logger log = LogManager.getLogger(CopyTableToClipboardAction.class);

  /**
   * COLUMN is set by the single-item constructor; the other values are passed in through the
   * selection constructor.
   */
  public static enum Type {
    COLUMN, FORMATTED, UNFORMATTED, CSV
  }

  /**
   * Column form: only this item and the given column index are used. timeZone stays null because
   * the COLUMN case never formats times.
   */
  public CopyTableToClipboardAction(LogView view, TableItem item, int column) {
    super();
    this.view = view;
    this.type = Type.COLUMN;
    this.selection = new TableItem[]{item};
    this.column = column;
    setText("Copy this column");
    setId(getClass().getName());
    setEnabled(true);
    setImageDescriptor(MainPlugin.getImageDescriptor("/icons/copy.gif"));
  }

  public CopyTableToClipboardAction(LogView view, TableItem[] selection, CopyTableToClipboardAction.Type type, TimeZone timeZone) {
    super();
    this.view = view;
    this.type = type;
    this.selection = selection;
    this.timeZone = timeZone;
    setId(getClass().getName());
    setEnabled(true);
    setImageDescriptor(MainPlugin.getImageDescriptor("/icons/copy.gif"));
    switch (type) {
      case FORMATTED:
        setText("Formatted layout");
        break;
      case UNFORMATTED:
        setText("Key value pair list");
        break;
      case CSV:
        setText("CSV of visible columns");
        break;
    }
  }

  @Override
  public void run() {
    String copy = "";
    switch (type) {
      case COLUMN:
        LoggingEventVO event = (LoggingEventVO) selection[0].getData();
        // column type 0 holds the level, 10 the throwable info
        if (view.getColumnType(column) == 0) {
          // The level name comes from LfsLevel.toLevel applied to the event's numeric level, not
          // from the text shown in the cell.
          copy = LfsLevel.toLevel(event.getLoggerLevel()).toString();
          break;
        }
        if (view.getColumnType(column) == 10) {
          copy = event.getThrowableInfo();
          break;
        }
        // Any other column type copies the cell text as it is displayed.
        copy = selection[0].getText(column);
        break;
      case FORMATTED:
        copy = Utils.formatEvents(selection, timeZone);
        break;
      case UNFORMATTED:
        StringBuffer buff = new StringBuffer();
        for (TableItem item : selection) {
          event = (LoggingEventVO) item.getData();
          // Each event's pairs are followed by two platform line separators. Events are therefore
          // split by a blank line, and the copied text ends with one.
          buff.append(Utils.event2valuePairs(event));
          buff.append(String.format("%n%n"));
        }
        copy = buff.toString();
        break;
      case CSV:
        try {
          // LogViewWriter writes the selection into an in-memory StringWriter. A failure is logged
          // and shown in an error dialog, and run ends without touching the clipboard.
          LogViewWriter writer = new LogViewWriter(view, new StringWriter());
          writer.write(selection);
          copy = writer.getWriter().toString();
        } catch (Exception e) {
          log.error(e.getMessage(), e);
          MessageDialog.openError(Application.getShell(), e.getClass().getName(), e.getMessage());
          return;
        }
        break;
    }

    // Null, empty or whitespace-only text leaves the clipboard unchanged, because Spring's hasText
    // is false for all three.
    if (!StringUtils.hasText(copy)) {
      return;
    }
    Clipboard cb = new Clipboard(Display.getDefault());
    TextTransfer textTransfer = TextTransfer.getInstance();
    try {
      cb.setContents(new Object[]{copy}, new Transfer[]{textTransfer});
    } finally {
      cb.dispose();
    }
  }
}
