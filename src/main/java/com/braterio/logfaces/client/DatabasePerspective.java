/*
 * Lays out the Database perspective: editor area shown, one fixed view to its right.
 */
package com.braterio.logfaces.client;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * 
 * Creates the initial layout of the Database perspective.
 * 
 */
public class DatabasePerspective implements IPerspectiveFactory
{

	@Override
	public void createInitialLayout(final IPageLayout layout)
	{
		layout.setEditorAreaVisible(true);
		// With RIGHT and 0.25f, the editor keeps a quarter of the width and the view takes three
		// quarters.
		layout.addView("com.braterio.logfaces.client.DBQ", IPageLayout.RIGHT,
				0.25f, layout.getEditorArea());
	
		layout.getViewLayout("com.braterio.logfaces.client.DBQ").setCloseable(false);
	}


	
}
