/*
 * Toggles the bookmark of a single event, or clears all bookmarks when the action is built without
 * an event. The label and icon are chosen at construction from the current TagsModel state. run
 * checks that state again before acting and applies the change through the LogDataModel stored as
 * the table's data.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.model.data.AnnotationType;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.server.core.LogEvent;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.actions.ActionFactory;

public class BookmarkAction extends Action implements ActionFactory.IWorkbenchAction {
  private Table table;
  private LogEvent event;

  /**
   * This single-argument form builds the clear-all variant.
   */
  public BookmarkAction(Table table) {
    this(table, null);
  }

  public BookmarkAction(Table table, LogEvent event) {
    super("bookmark");
    this.table = table;
    this.event = event;
    if (event == null) {
      setText("Clear all bookmarks");
      setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_clear.gif"));
    } else if (TagsModel.getInstance().isBookmark(event)) {
      setText("Remove bookmark");
      setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_remove.gif"));
    } else {
      setText("Bookmark this");
      setImageDescriptor(MainPlugin.getImageDescriptor("icons/bookmark.gif"));
    }
  }

  /**
   * Expects table.getData() to be a LogDataModel. A ClassCastException or any other
   * RuntimeException from the model is caught and dropped, so the action ends quietly.
   */
  public void run() {
    try {
      LogDataModel model = (LogDataModel) table.getData();
      if (event == null) {
        model.removeAnnotations(AnnotationType.BOOKMARK);
      } else {
        if (TagsModel.getInstance().isBookmark(event)) {
          model.removeBookmark(event);
        } else {
          model.addBookmark(event);
        }
      }
    } catch (RuntimeException e) {
    }
  }

  public void dispose() {
  }
}
