/*
 * Sets up the startup layout: an editor area with placeholders for the workspace, progress,
 * navigation and admin views, each placed against the editor area by a ratio. A database query
 * view is placed next to the workspace view only when the current LfsConnector connection reports
 * that the database is enabled. The workspace and navigation views, plus the database view when
 * present, are made closeable and moveable.
 */
package com.braterio.logfaces.client;

import com.braterio.logfaces.client.net.LfsConnector;

import java.rmi.RemoteException;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {
	private static final String ID_PROGRESSVIEW = "org.eclipse.ui.views.ProgressView";

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
		layout.addPlaceholder("com.braterio.logfaces.client.WorkspaceView", 1,
				0.25F, layout.getEditorArea());
		layout.addPlaceholder(ID_PROGRESSVIEW, 4, 0.85F, layout.getEditorArea());
		layout.addPlaceholder("com.braterio.logfaces.client.navigationView", 2,
				0.75F, layout.getEditorArea());
		layout.addPlaceholder("com.braterio.logfaces.client.AdminView", 2,
				0.01F, layout.getEditorArea());

		// This calls the connection, so LfsConnector must already be connected. A RemoteException
		// is printed and the layout is completed without the database view.
		try {
			if (LfsConnector.getInstance().getConnection().isDatabaseEnabled()) {
				layout.addPlaceholder("com.braterio.logfaces.client.DBQ", 4,
						.3f, "com.braterio.logfaces.client.WorkspaceView");
				layout.getViewLayout("com.braterio.logfaces.client.DBQ")
						.setCloseable(true);
				layout.getViewLayout("com.braterio.logfaces.client.DBQ")
						.setMoveable(true);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		layout.getViewLayout("com.braterio.logfaces.client.WorkspaceView")
				.setCloseable(true);
		layout.getViewLayout("com.braterio.logfaces.client.WorkspaceView")
				.setMoveable(true);
		layout.getViewLayout("com.braterio.logfaces.client.navigationView")
				.setCloseable(true);
		layout.getViewLayout("com.braterio.logfaces.client.navigationView")
				.setMoveable(true);
	}
}
