/*
 * Lists the widget model's projections in a ListViewer and drills into the entry the user
 * double-clicks. The input is set once at creation through ArrayContentProvider, which accepts
 * arrays and collections, and this class does not refresh it.
 */
package com.braterio.logfaces.client.dashboard;

import com.braterio.logfaces.client.model.EventStyles;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class WidgetViewList extends WidgetShell {
	private ListViewer viewer;
	
	public WidgetViewList(Widget widget) {
		super(widget, widget.getDashboard().getDesktop());
	}
	
	protected void createWidgetView() {
		Composite container = new Composite(getContentPane(), SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		viewer = new ListViewer(container);
		viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.getControl().setBackground(EventStyles.BG_LFS);
		
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(widget.getModel().getProjections());
		viewer.getControl().setToolTipText("Double click to drill down");
		viewer.getControl().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// The first selected element is cast to String; with an empty selection
				// getFirstElement returns null, so drill receives a null series.
				String series = (String)((IStructuredSelection)viewer.getSelection()).getFirstElement();
				// No time period is passed, only the chosen series.
				widget.drill(null, series);
			}
		});
		
		widgetView = container;
	}
}
