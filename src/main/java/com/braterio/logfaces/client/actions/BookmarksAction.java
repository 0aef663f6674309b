/*
 * Adds or removes bookmarks for several selected table rows in one step. The constructor copies
 * each item's data, cast to LogEvent, into a list, so run acts on the rows selected when the menu
 * was built. The add flag sets both the menu label and whether run adds or removes.
 */
package com.braterio.logfaces.client.actions;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.server.core.LogEvent;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.actions.ActionFactory;

public class BookmarksAction extends Action implements ActionFactory.IWorkbenchAction {
  private Table table;
  private List<LogEvent> events;
  private boolean add = false;

  public BookmarksAction(Table table, TableItem[] items, boolean add) {
    super("bookmarks");
    this.table = table;
    this.events = Lists.newArrayList();
    this.add = add;
    setText(add ? "Add bookmarks" : "Remove bookmarks");
    setImageDescriptor(MainPlugin
        .getImageDescriptor(add ? "icons/bookmark.gif" : "icons/eclipse3_remove.gif"));

    for (TableItem item : items) {
      events.add((LogEvent) item.getData());
    }
  }

  public void run() {
    try {
      // Events go to the table's LogDataModel one at a time. A RuntimeException stops the loop at
      // that event and is dropped, so earlier events stay changed.
      LogDataModel model = (LogDataModel) table.getData();
      for (LogEvent event : events) {
        if (add) {
          model.addBookmark(event);
        } else {
          model.removeBookmark(event);
        }
      }
    } catch (RuntimeException e) {
    }
  }

  public void dispose() {
  }
}
