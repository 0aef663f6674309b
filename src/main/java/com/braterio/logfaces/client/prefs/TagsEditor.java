/*
 * Field editor that embeds a TagsComposite and ignores the preference store: load and load-default
 * do nothing, and all work happens in doStore. createControl is overridden so that the composite
 * exists before doFillIntoGrid reads its size. doStore has the composite apply its criteria,
 * prepares each tag's criteria in TagsModel, and then notifies TagsModel listeners once.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.widgets.TagsComposite;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class TagsEditor extends FieldEditor {
	
	/**
	 * Created in createControl and read by doFillIntoGrid and doStore, so neither can run before
	 * createControl.
	 */
	TagsComposite composite;
	
	public TagsEditor(Composite parent) {
		createControl(parent);
	}
	
	@Override
	protected void adjustForNumColumns(int numColumns) {
	}

	@Override
	protected void createControl(Composite parent) {
		composite = new TagsComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
        // One column, taken from getNumberOfControls.
        layout.numColumns = getNumberOfControls();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 8;
        parent.setLayout(layout);
        doFillIntoGrid(parent, layout.numColumns);
	}
	
	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		// The minimum width is the composite's current width plus 120 pixels, so 300 gives 420.
		// The parent gets the same minimum so it cannot squeeze the composite.
		gd.minimumWidth = composite.getSize().x + 120;
		GridData parentGd = new GridData(GridData.FILL, GridData.CENTER, true, false);
		parentGd.minimumWidth = gd.minimumWidth;
		parent.setLayoutData(parentGd);
		composite.setLayoutData(gd);
		composite.pack();
	}

	@Override
	protected void doLoad() {
		
	}

	@Override
	protected void doLoadDefault() {
		
	}

	@Override
	protected void doStore() {
		composite.applyCriteria();
		for (TagVO tag : TagsModel.getInstance().getTags()) {
			// A failing prepare is printed and skipped, so the remaining tags are still prepared
			// and the change is still fired.
			try {
				tag.getCriteria().prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		TagsModel.getInstance().fireContextChanged();
	}

	@Override
	public int getNumberOfControls() {
		return 1;
	}
}
