/*
 * Bookmarks the selected row of a log event table: the row index is stored in the event model, the
 * row is recolored with the drill colors, and the model is passed to the overview ruler again. Any
 * RuntimeException thrown along the way ends the action quietly.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.OverviewRuler;
import com.braterio.logfaces.client.model.data.LoggingEventModel;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.actions.ActionFactory;

public class AddBookmarkAction extends Action implements ActionFactory.IWorkbenchAction {
	private OverviewRuler overview;
	private LoggingEventModel model;
	private Table table;

	public AddBookmarkAction(final OverviewRuler overview, final LoggingEventModel model, final Table table) {
		super("Add bookmark");
		this.model = model;
		this.overview = overview;
		this.table = table;
		this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/bookmark.gif"));
	}

	public void run() {
		try {
			// The bookmark is stored before the row is restyled, so a failure in restyling still
			// leaves it in the model.
			this.model.addBookmark(this.table.getSelectionIndex());
			final TableItem item = this.table.getItem(this.table.getSelectionIndex());
			item.setBackground(ImageHolder.BG_DRILL);
			item.setForeground(ImageHolder.FG_DRILL);
			this.overview.setModel(this.model);
		} catch (final RuntimeException re) {
		}
	}

	public void dispose() {
	}

}
