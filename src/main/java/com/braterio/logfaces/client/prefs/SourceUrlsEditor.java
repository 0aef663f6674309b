/*
 * List editor for the source base URLs held in the SourceMappingModel singleton. Loading fills the
 * SWT list from getUrls. Storing walks the list in display order, reuses the model's existing
 * UrlVO for every URL string still present, creates new ones only for new strings, and then calls
 * setUrls. New entries come from an input dialog. Double-clicking an entry edits it in place and
 * clears the SourceIndexModel cache.
 */
package com.braterio.logfaces.client.prefs;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.model.SourceIndexModel;
import com.braterio.logfaces.client.model.SourceMappingModel;
import com.braterio.logfaces.client.model.UrlVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

public class SourceUrlsEditor extends ListEditor {

	public SourceUrlsEditor(Composite parent) {
		createControl(parent);
	}

	/**
	 * Joins items with ';' and adds no trailing separator; parseString reverses this.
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

	public void load() {
		this.doLoad();
		refreshValidState();
	}

	public void loadDefault() {
		this.doLoad();
		refreshValidState();
	}

	@Override
	public void store() {
		this.doStore();
	}

	/**
	 * The list is cleared before refilling so that repeated loads do not duplicate URLs.
	 */
	protected void doLoad() {
		List list = this.getList();
		list.removeAll();
		for (UrlVO vo : SourceMappingModel.getInstance().getUrls()) {
			list.add(vo.getUrl());
		}
	}

	protected void doLoadDefault() {
		doLoad();
	}

	/**
	 * Existing UrlVO instances are kept for unchanged URLs, so whatever they hold survives a
	 * store; only new strings become new objects.
	 */
	protected void doStore() {
		java.util.List<UrlVO> store = Lists.newArrayList();
		java.util.List<UrlVO> current = SourceMappingModel.getInstance().getUrls();
		for (String item : getList().getItems()) {
			// Matching uses exact string equality. If the model holds the same URL twice, both
			// items map to the first match.
			UrlVO vo = findUrl(current, item);
			store.add(vo != null ? vo : new UrlVO(item));
		}
		SourceMappingModel.getInstance().setUrls(store);
	}
	
	/**
	 * Linear search that returns the first UrlVO whose URL equals url, or null if none does.
	 */
	private UrlVO findUrl(Collection<UrlVO> collection, String url) {
		for (UrlVO vo : collection) {
			if (url.equals(vo.getUrl())) {
				return vo;
			}
		}
		return null;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		super.doFillIntoGrid(parent, numColumns);
		setLabelText("Sources base URL's");
		final List list = getList();
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.FILL;
		gd.horizontalSpan = numColumns - 1;
		gd.widthHint = 400;
		gd.grabExcessHorizontalSpace = true;
		list.setLayoutData(gd);
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				int index = list.getSelectionIndex();
				if (index == -1) {
					return;
				}
				String location = list.getSelection()[0];
				// The dialog has no validator, so an empty string is accepted as a value.
				InputDialog input = new InputDialog(getShell(), "New value", "Sources URL base", location, null);
				if (input.open() == Window.OK) {
					list.remove(index);
					list.add(input.getValue(), index);
					// The cache is cleared as soon as an edit is confirmed, before the change
					// reaches the model through store.
					SourceIndexModel.getInstance().clearCache();
				}
			}
		});
	}

	@Override
	protected String getNewInputObject() {
		InputDialog input = new InputDialog(getShell(), "New value", "Sources URL base", null, null);
		if (input.open() == Window.OK) {
			return input.getValue();
		}
		return null;
	}

	@Override
	protected String[] parseString(String stringList) {
		// Splits on ';', CR or LF and drops empty tokens, so "a;;b\n" gives {"a","b"}.
		StringTokenizer st = new StringTokenizer(stringList, ";\n\r"); //$NON-NLS-1$
		ArrayList<String> v = new ArrayList<String>();
		while (st.hasMoreElements()) {
			v.add(st.nextElement().toString());
		}
		return v.toArray(new String[v.size()]);
	}
}
