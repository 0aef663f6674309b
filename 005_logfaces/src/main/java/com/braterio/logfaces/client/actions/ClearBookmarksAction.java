/*
 * Workbench action that clears every bookmark in a log event view. It repaints each bookmarked
 * table row in its event level's normal colors, removes the bookmark annotations from the model,
 * and then hands the model back to the overview ruler.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.OverviewAnnotation;
import com.braterio.logfaces.client.editors.OverviewRuler;
import com.braterio.logfaces.client.model.LevelStyles;
import com.braterio.logfaces.client.model.data.LoggingEventModel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.actions.ActionFactory;

public class ClearBookmarksAction extends Action implements ActionFactory.IWorkbenchAction {

	private OverviewRuler overview;
	private LoggingEventModel model;

	private Table table;

	public ClearBookmarksAction(OverviewRuler overview,
			LoggingEventModel model, Table table) {
		super("Clear all bookmarks");
		this.model = model;
		this.overview = overview;
		this.table = table;
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_clear.gif"));
	}

	@Override
	public void run() {
		List<OverviewAnnotation> bookmarks = model.getBookmarks();
		LevelStyles styles = LevelStyles.getInstance();
		for (OverviewAnnotation bookmark : bookmarks) {
			// The bookmark's model location is used directly as the table row index, so the model
			// and the table must list events in the same order.
			int line = bookmark.getModelLocation();
			TableItem item = table.getItem(line);
			LoggingEventVO event = bookmark.getEvent();
			item.setBackground(styles.getStyle(event.getLoggerLevel()).getBackground());
			item.setForeground(styles.getStyle(event.getLoggerLevel()).getForeground());
		}
		
		// The annotations are removed only after their rows are repainted. The ruler then gets the
		// model again so it redraws without the bookmark marks.
		model.removeAnnotations(bookmarks);
		overview.setModel(model);
	}

	public void dispose() {
		// Do nothing
	}
}
