/*
 * Path-list editor that reads and writes the SourceMappingModel singleton's directory list instead
 * of a preference-store string. load and loadDefault both refill the SWT list from getDirs. store
 * rebuilds UrlVO objects from the visible items and passes them to setDirs. Double-clicking an
 * entry opens a directory chooser and replaces that entry in place.
 */
package com.braterio.logfaces.client.prefs;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.model.SourceMappingModel;
import com.braterio.logfaces.client.model.UrlVO;
import org.springframework.util.StringUtils;

import java.io.File;

import org.eclipse.jface.preference.PathEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.List;

public class SourcePathEditor  extends PathEditor {
	
	public SourcePathEditor(Composite parent) {
		createControl(parent);
	}

	/**
	 * Joins items with ';' and adds no trailing separator: {"a","b"} gives "a;b", and an empty
	 * array gives "".
	 */
	protected String createList(String[] items) {
		StringBuffer list = new StringBuffer(""); //$NON-NLS-1$

		for (int i = 0; i < items.length; i++) {
			list.append(items[i]);
			if (i < items.length - 1) {
				list.append(";"); //$NON-NLS-1$
			}
		}
		return list.toString();
	}

	/**
	 * The preference store is not consulted; the list comes straight from the model.
	 */
	public void load() {
		this.doLoad();
		refreshValidState();
	}

	/**
	 * The defaults are just the model's current directories, so this reloads the same data as
	 * load.
	 */
	public void loadDefault() {
		this.doLoad();
		refreshValidState();
	}

	@Override
	public void store() {
		this.doStore();
	}

	/**
	 * The widget is cleared first so that repeated loads do not duplicate entries.
	 */
	protected void doLoad() {
		List list = this.getList();
		list.removeAll();
		for (UrlVO vo : SourceMappingModel.getInstance().getDirs()) {
			list.add(vo.getUrl());
		}
	}

	protected void doLoadDefault() {
		doLoad();
	}

	/**
	 * A new UrlVO is created for every item in list order, replacing the model's previous
	 * directory objects.
	 */
	protected void doStore() {
		java.util.List<UrlVO> ret = Lists.newArrayList();
		for (String item : getList().getItems()) {
			ret.add(new UrlVO(item));
		}
		SourceMappingModel.getInstance().setDirs(ret);
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		super.doFillIntoGrid(parent, numColumns);
		setLabelText("Source base directories");
		final List list = getList();
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.FILL;
		// Spans every column except one, which is left for the add/remove button box.
		gd.horizontalSpan = numColumns - 1;
		gd.widthHint = 400;
		gd.grabExcessHorizontalSpace = true;
		list.setLayoutData(gd);
		list.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				int index = list.getSelectionIndex();
				// -1 means nothing is selected, so there is nothing to edit.
				if (index == -1) {
					return;
				}
				String path = list.getSelection()[0];
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SHEET);
				dialog.setMessage("Select source directory");
				// The old path is preselected in the chooser only if it still exists on disk.
				if (new File(path).exists()) {
					dialog.setFilterPath(path);
				}
				String dir = dialog.open();
				// A cancelled dialog returns null, which fails hasText and leaves the entry
				// unchanged. Otherwise the trimmed path replaces the entry at the same index,
				// keeping the order.
				if (StringUtils.hasText(dir)) {
					list.remove(index);
					list.add(dir.trim(), index);
				}
			}
		});
	}
}
