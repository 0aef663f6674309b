/*
 * Builds the initial window layout. It places a workspace view on the left and a right folder of
 * navigation, hosts and components with details below. A bottom folder holds message, exception,
 * statistics and slices views plus placeholders. The database query view, and an alerts
 * placeholder if Compatibility allows, are added only when a server connection exists and reports
 * its database enabled. At the end, each view id is marked closeable and movable.
 */
package com.braterio.logfaces.client;

import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Compatibility;
import com.braterio.logfaces.server.remoting.LfsRemote;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {
	
	private static final String ID_PROGRESSVIEW = "org.eclipse.ui.views.ProgressView";
	private static final Logger log = LogManager.getLogger(Perspective.class);
	
	@Override
	public void createInitialLayout(IPageLayout layout) {
		
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(true);
		
		// The ratio is the share of the split space kept by the left or top part, so the workspace
		// view takes 15% of the editor area's width.
		layout.addView("com.braterio.logfaces.client.WorkspaceView", IPageLayout.LEFT, 0.15f, editorArea);
		
		// With RIGHT and 0.8, the editor keeps 80% and the folder gets 20%.
		IFolderLayout rightTopFolder = layout.createFolder("rightTopFolder", IPageLayout.RIGHT, 0.8f, editorArea);
		
		rightTopFolder.addView("com.braterio.logfaces.client.navigationView");
		rightTopFolder.addView("com.braterio.logfaces.client.hostsView");
		rightTopFolder.addView("com.braterio.logfaces.client.componentsView");
		
		// Refers to the folder by its id "rightTopFolder": the folder keeps 62% of the height and
		// the details view gets 38%.
		IFolderLayout rightBottomFolder = layout.createFolder("foo3", IPageLayout.BOTTOM, 0.62f, "rightTopFolder");
		rightBottomFolder.addView("com.braterio.logfaces.client.DetailsView");
		
		// The editor keeps 70% of the height and this folder takes the bottom 30%.
		IFolderLayout bottomFolder = layout.createFolder("foo", IPageLayout.BOTTOM, 0.7f, editorArea);
		bottomFolder.addView("com.braterio.logfaces.client.MessageView");
		bottomFolder.addView("com.braterio.logfaces.client.ExceptionView");
		// A placeholder reserves this spot so the view opens here later without being shown at
		// startup.
		bottomFolder.addPlaceholder("com.braterio.logfaces.client.AIContentView");
		bottomFolder.addView("com.braterio.logfaces.client.statsView");
		bottomFolder.addView("com.braterio.logfaces.client.slicesView");
		bottomFolder.addPlaceholder("com.braterio.logfaces.client.countersView");
		bottomFolder.addPlaceholder(ID_PROGRESSVIEW);
		
		// Any error while querying the connection is logged, and the layout goes on without the
		// database views.
		try {
			LfsRemote connection = LfsConnector.getInstance().getConnection();
			if (connection != null && connection.isDatabaseEnabled()) {
				// Splits the workspace view column: the workspace view keeps 25% at the top and
				// the query view sits below it.
				layout.addView("com.braterio.logfaces.client.DBQ", IPageLayout.BOTTOM, 0.25f, "com.braterio.logfaces.client.WorkspaceView");
				layout.getViewLayout("com.braterio.logfaces.client.DBQ").setCloseable(true);
				layout.getViewLayout("com.braterio.logfaces.client.DBQ").setMoveable(true);

				if (Compatibility.canUseAlerts())
					layout.addPlaceholder("com.braterio.logfaces.client.alertsView", IPageLayout.BOTTOM, 0.6f, "com.braterio.logfaces.client.DBQ");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		// Applied after every view and placeholder is added, including the database query view
		// above when it was added.
		layout.getViewLayout("com.braterio.logfaces.client.WorkspaceView").setCloseable(true);
		layout.getViewLayout("com.braterio.logfaces.client.WorkspaceView").setMoveable(true);
		layout.getViewLayout("com.braterio.logfaces.client.navigationView").setCloseable(true);
		layout.getViewLayout("com.braterio.logfaces.client.navigationView").setMoveable(true);
		layout.getViewLayout("com.braterio.logfaces.client.componentsView").setCloseable(true);
		layout.getViewLayout("com.braterio.logfaces.client.componentsView").setMoveable(true);
		layout.getViewLayout("com.braterio.logfaces.client.hostsView").setCloseable(true);
		layout.getViewLayout("com.braterio.logfaces.client.hostsView").setMoveable(true);
		layout.getViewLayout("com.braterio.logfaces.client.countersView").setCloseable(true);
		layout.getViewLayout("com.braterio.logfaces.client.countersView").setMoveable(true);
		layout.getViewLayout("com.braterio.logfaces.client.slicesView").setCloseable(true);
		layout.getViewLayout("com.braterio.logfaces.client.slicesView").setMoveable(true);
		layout.getViewLayout("com.braterio.logfaces.client.DetailsView").setCloseable(true);
		layout.getViewLayout("com.braterio.logfaces.client.DetailsView").setMoveable(true);
		layout.getViewLayout("com.braterio.logfaces.client.ExceptionView").setCloseable(true);
		layout.getViewLayout("com.braterio.logfaces.client.ExceptionView").setMoveable(true);
		layout.getViewLayout("com.braterio.logfaces.client.MessageView").setCloseable(true);
		layout.getViewLayout("com.braterio.logfaces.client.MessageView").setMoveable(true);
		layout.getViewLayout("com.braterio.logfaces.client.AIContentView").setCloseable(true);
		layout.getViewLayout("com.braterio.logfaces.client.AIContentView").setMoveable(true);
	}

}
