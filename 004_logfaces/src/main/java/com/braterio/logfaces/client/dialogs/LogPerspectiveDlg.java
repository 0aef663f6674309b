/*
 * Builds a modal dialog that edits one PerspectiveVO: its name, time zone, nudge flag, ignore list
 * and per-logger filter entries. The filter tree shows the RepositoryModel as domains, then
 * packages or loggers, then loggers, with four columns: context, host list, pattern and NDC.
 * Right-click actions take the current selection down to logger items, fetch or create a
 * FilterEntryVO in vo.getSettings() for each, change it, and repeat the change in that item's icon
 * or column text. initContext paints the filters that already exist when the dialog opens. Most
 * edits reach vo as soon as they are made, but the name is only copied when OK is pressed.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.ListModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.RepositoryDomainModel;
import com.braterio.logfaces.client.model.RepositoryElement;
import com.braterio.logfaces.client.model.RepositoryLoggerModel;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.client.model.RepositoryPackageModel;
import com.braterio.logfaces.server.vo.FilterEntryVO;

import java.util.Arrays;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;

public class LogPerspectiveDlg extends Dialog  {

	Tree filterTree;

	TreeViewer viewer;

	/**
	 * This field and the next three are not read or written by any method in this class.
	 */
	TableEditor severityEditor;

	CCombo severityCombo;

	TableItem editedItem;

	int editedItemIndex = -1;

	/**
	 * The perspective being edited. Widget listeners and filter actions write into it directly
	 * rather than into a copy.
	 */
	PerspectiveVO vo;

	Text perspNameText;

	CCombo timeZoneCombo;

	/**
	 * Images keyed by log4j level name (for example "WARN") and by the tags "DOMAIN", "PACKAGE",
	 * "EMPTY", "THROWN" and "NDC". They are created in createDialogArea and disposed with the
	 * dialog panel, so they are valid only while the dialog area exists.
	 */
	TreeMap sevImages;

	/**
	 * The workbench site supplies the parent shell for the child dialogs and registers the tree's
	 * context menu.
	 */
	IWorkbenchPartSite site;

	/**
	 * Read only in createDialogArea, so it must be set before the dialog is opened to take effect.
	 */
	boolean renameAllowed = true;

	ExceptionAction exceptionAction;

	HostAction hostAction;

	ClearHostAction clearHostAction;

	TextAction textAction;

	ClearTextAction clearTextAction;

	NDCAction ndcAction;

	ClearNDCAction clearNDCAction;

	public LogPerspectiveDlg(IWorkbenchPartSite site, PerspectiveVO vo) {
		// A null parent shell makes the dialog a top-level window. The style flags make it
		// resizable and application-modal.
		super((Shell) null);
		this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.vo = vo;
		this.site = site;
	}

	/**
	 * Call before open(). After the dialog area is built, changing the flag does not enable or
	 * disable the name field.
	 */
	public void setRenameAllowed(boolean flag) {
		this.renameAllowed = flag;
	}

	@Override
    protected Control createDialogArea(Composite parent) {
		sevImages = new TreeMap();
		sevImages.put(Level.TRACE.toString(), MainPlugin.getImageDescriptor(
				"icons/trace.gif").createImage());
		sevImages.put(Level.DEBUG.toString(), MainPlugin.getImageDescriptor(
				"icons/level_debug3.gif").createImage());
		sevImages.put(Level.INFO.toString(), MainPlugin.getImageDescriptor(
				"icons/message_info.gif").createImage());
		sevImages.put(Level.WARN.toString(), MainPlugin.getImageDescriptor(
				"icons/task_warning_misc.gif").createImage());
		sevImages.put(Level.ERROR.toString(), MainPlugin.getImageDescriptor(
				"icons/message_error.gif").createImage());
		sevImages.put(Level.FATAL.toString(), MainPlugin.getImageDescriptor(
				"icons/level_fatal2.gif").createImage());

		sevImages.put("DOMAIN", MainPlugin.getImageDescriptor(
				"icons/domain.gif").createImage());
		sevImages.put("PACKAGE", MainPlugin.getImageDescriptor(
				"/icons/package_obj.gif").createImage());
		sevImages.put("EMPTY", MainPlugin.getImageDescriptor(
				"/icons/package_empty.gif").createImage());

		sevImages.put("THROWN", MainPlugin.getImageDescriptor(
				"icons/exc_catch.gif").createImage());

		sevImages.put("NDC", MainPlugin.getImageDescriptor(
				"icons/tipoftheday.gif").createImage());

		Composite panel = (Composite) super.createDialogArea(parent);
		final TreeMap images = sevImages;
		// The images are owned by this dialog, so they are disposed when the panel goes away. The
		// local final copy lets the anonymous listener reach the map.
		panel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				for (Object im : images.values()) {
					((Image) im).dispose();
				}
			}
		});

		GridLayout layout = new GridLayout();
		// Six grid columns. The name row uses 1+5 cells, the filter hint row uses 5+1, and the
		// nudge check box and the tree span all 6.
		layout.numColumns = 6;
		panel.setLayout(layout);

		Label label1 = new Label(panel, SWT.WRAP);
		label1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1,
				1));
		label1.setText("Perspective name :");
		perspNameText = new Text(panel, SWT.BORDER);
		GridData gridData2 = new GridData(SWT.FILL, GridData.CENTER, false, false, 5,
				1);
		perspNameText.setLayoutData(gridData2);
		perspNameText.setText(vo.getName());
		if (!renameAllowed) {
			perspNameText.setEnabled(false);
		}

		// add the time zone
		final boolean useMyTimeZone = vo.getTimeZone().equals(
				TimeZone.getDefault());
		final Button useMyTimezone = new Button(panel, SWT.RADIO);
		useMyTimezone.setSelection(useMyTimeZone ? true : false);

		GridData b1g = new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1);
		useMyTimezone.setLayoutData(b1g);
		useMyTimezone.setText("Use my time zone");
		useMyTimezone.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent event) {
				// SWT radio buttons fire selection events on deselection too, so visibility
				// follows getSelection() rather than being forced on or off.
				timeZoneCombo.setVisible(!useMyTimezone.getSelection());
				vo.setTimeZone(TimeZone.getDefault());
			}
		});
		final Button useOtherTimezone = new Button(panel, SWT.RADIO);
		useOtherTimezone.setSelection(!useMyTimeZone ? true : false);
		GridData b0g = new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1);
		useOtherTimezone.setLayoutData(b0g);
		useOtherTimezone.setText("Use another time zone");
		useOtherTimezone.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent event) {
				// On switching to another zone, vo starts from the default zone, and that zone is
				// selected in the combo until the user picks a different one.
				timeZoneCombo.setVisible(useOtherTimezone.getSelection());
				vo.setTimeZone(TimeZone.getDefault());
				setTimeZoneSelection(vo.getTimeZone());
			}
		});
		timeZoneCombo = new CCombo(panel, SWT.BORDER);
		timeZoneCombo.setVisible(!useMyTimeZone ? true : false);
		GridData gridData3 = new GridData(SWT.FILL, GridData.CENTER, true, false, 1,
				1);
		timeZoneCombo.setLayoutData(gridData3);
		timeZoneCombo.setEditable(false);
		timeZoneCombo.setVisibleItemCount(25);
		timeZoneCombo.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				// An index of -1 means nothing is selected, so vo is left unchanged.
				int i = timeZoneCombo.getSelectionIndex();
				if (i == -1)
					return;
				vo.setTimeZone(TimeZone.getTimeZone(timeZoneCombo.getItem(i)));
			}
		});

		// add all time zones and id's
		String[] ids = TimeZone.getAvailableIDs();
		// The IDs are sorted alphabetically, so setTimeZoneSelection can find a zone only by
		// scanning for its ID string, not by position.
		Arrays.sort(ids, 0, ids.length);
		for (String id : ids) {
			timeZoneCombo.add(id);
		}

		if (useMyTimeZone) {
			// Selecting index -1 leaves the hidden combo with no selection.
			timeZoneCombo.select(-1);
		} else {
			this.setTimeZoneSelection(vo.getTimeZone());
		}

		final Button nudgeButton = new Button(panel, SWT.CHECK);

		GridData g0 = new GridData(SWT.FILL, GridData.CENTER, false, false, 6, 1);
		nudgeButton.setLayoutData(g0);
		nudgeButton
				.setText("Sounds a nudge on problems (exceptions, warnings, errors, fatals)");
		nudgeButton.setSelection(vo.isNudge());
		nudgeButton.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent event) {
				vo.setNudge(nudgeButton.getSelection());
			}
		});
		Label label2 = new Label(panel, SWT.H_SCROLL);
		label2.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 5,
				1));
		label2
				.setText("Use the mouse right click to set the filters for this perspective:");

		final Button ignoreButton = new Button(panel, SWT.NONE);
		GridData g3 = new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1);
		ignoreButton.setLayoutData(g3);
		ignoreButton.setText("Ignore list...");
		ignoreButton.setSelection(vo.isNudge());
		// The button is enabled only when the ignore list already holds at least one entry. Its
		// state is fixed when the dialog is built.
		ignoreButton.setEnabled(vo.getSettings().getIgnoreList().size() > 0);
		ignoreButton.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent event) {
				// The ignore-list dialog is given the same settings object, so any edits it makes
				// land in vo. This listener does nothing after it returns, whether the result is
				// OK or not.
				IgnoreListDialog ignoreDialog = new IgnoreListDialog(site, vo
						.getSettings());
				if (ignoreDialog.open() != Window.OK)
					return;
			}
		});

		viewer = new TreeViewer(panel, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.BORDER);
		Tree tree = viewer.getTree();
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
		// The height hint gives the tree a 400-pixel starting height. Because the grid data grabs
		// space in both directions, the tree grows when the dialog is resized.
		gridData.heightHint = 400;
		tree.setLayoutData(gridData);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		TreeColumn column = new TreeColumn(tree, SWT.LEFT);
		column.setText("Context");
		column.setWidth(350);

		TreeColumn hostColumn = new TreeColumn(tree, SWT.LEFT);
		hostColumn.setText("Host list");
		hostColumn.setWidth(100);

		TreeColumn patternColumn = new TreeColumn(tree, SWT.LEFT);
		patternColumn.setText("Pattern match");
		patternColumn.setWidth(100);

		TreeColumn ndcColumn = new TreeColumn(tree, SWT.LEFT);
		ndcColumn.setText("NDC");
		ndcColumn.setWidth(100);

		viewer.setContentProvider(new BaseWorkbenchContentProvider());
		viewer.setLabelProvider(new RepositoryLabelProvider());
		viewer.setInput(RepositoryModel.getInstance());
		// TreeViewer creates TreeItems lazily. Expanding everything once makes every domain,
		// package and logger item exist before the view is collapsed back to two levels.
		// initContext and the actions walk item children and need those items to be there.
		viewer.expandAll();
		viewer.collapseAll();
		viewer.expandToLevel(2);

		initContext();

		makeAction();
		this.hookContextMenu();

		return panel;
	}

	/**
	 * Does a linear search of the combo items for the zone's ID and selects the first exact match.
	 * If no item matches, the current selection is left as it is.
	 */
	private void setTimeZoneSelection(TimeZone tz) {
		String[] items = this.timeZoneCombo.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(tz.getID())) {
				this.timeZoneCombo.select(i);
				return;
			}
		}
	}

	/**
	 * Creates one reused instance of each non-severity action. Severity actions are built fresh
	 * each time the menu is shown.
	 */
	private void makeAction() {
		exceptionAction = new ExceptionAction();
		hostAction = new HostAction();
		clearHostAction = new ClearHostAction();
		textAction = new TextAction();
		clearTextAction = new ClearTextAction();
		ndcAction = new NDCAction();
		clearNDCAction = new ClearNDCAction();
	}

	@Override
    protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
    protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Log perspective settings");
		final Image shellImage = MainPlugin.getImageDescriptor("icons/feed.gif").createImage();
		newShell.setImage(shellImage);
		newShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				shellImage.dispose();
			}
		});
	}

	/**
	 * Finds the settings entry for a logger item, keyed by the logger's domain name and full name.
	 * It returns null for any item whose data is not a RepositoryLoggerModel. With createTransient
	 * it never returns null for a logger item.
	 */
	private FilterEntryVO getFilterEntryFromSelection(TreeItem item,
			boolean createTransient) {
		if (!(item.getData() instanceof RepositoryLoggerModel)) {
			return null;
		}
		RepositoryLoggerModel data = (RepositoryLoggerModel) item.getData();
		FilterEntryVO fe = vo.getSettings().getFilter(true, data.getDomainName(),
				data.getFullName());
		// Even though it is made on demand, a new entry is registered in the settings right away,
		// with DEBUG severity and the DEBUG icon. So any action run on a logger that had no filter
		// leaves that logger filtered at DEBUG unless the caller changes the severity.
		if (fe == null && createTransient) {
			fe = new FilterEntryVO();
			fe.setApplication(data.getDomainName());
			fe.setLogger(data.getFullName());
			fe.setSeverity(org.apache.log4j.Priority.DEBUG_INT);
			item.setImage((Image) sevImages.get(Level.DEBUG.toString()));
			vo.getSettings().setFilter(fe);

		}

		return fe;
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// Remove-all-when-shown empties the menu before each show, so fillContextMenu rebuilds it
		// from scratch every time.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering with the site lets workbench menu contributions be added to the viewer's
		// context menu.
		site.registerContextMenu(menuMgr, viewer);
	}

	/**
	 * The order is fixed: the Ignore (OFF) action, then TRACE to FATAL, then thrown-only, hosts,
	 * message pattern and NDC. Each set-action is followed by its clearing action.
	 */
	private void fillContextMenu(IMenuManager manager) {
		manager.add(new Separator("additions"));

		manager.add(new SeverityAction(Level.OFF));
		manager.add(new Separator("additions"));
		manager.add(new SeverityAction(Level.TRACE));
		manager.add(new SeverityAction(Level.DEBUG));
		manager.add(new SeverityAction(Level.INFO));
		manager.add(new SeverityAction(Level.WARN));
		manager.add(new SeverityAction(Level.ERROR));
		manager.add(new SeverityAction(Level.FATAL));

		manager.add(new Separator("additions"));
		manager.add(exceptionAction);

		manager.add(new Separator("additions"));
		manager.add(hostAction);
		manager.add(clearHostAction);

		manager.add(new Separator("additions"));
		manager.add(textAction);
		manager.add(clearTextAction);

		manager.add(new Separator("additions"));
		manager.add(ndcAction);
		manager.add(clearNDCAction);

	}

	/**
	 * Clears the host, pattern and NDC columns (1 to 3) of one item. Column 0 keeps its text and
	 * icon, because they show the element's name and state icon.
	 */
	private void resetImageAndText(TreeItem item) {
		item.setText(1, "");
		item.setText(2, "");
		item.setText(3, "");
		item.setImage(1, null);
		item.setImage(2, null);
		item.setImage(3, null);
	}

	/**
	 * Reflects the stored filters onto the tree once at startup. It walks top-level items, their
	 * children, and the children of package items. Package items start with the EMPTY icon and
	 * switch to PACKAGE once any of their loggers has a filter. Loggers sitting directly under a
	 * domain are looked up by their own text.
	 */
	private void initContext() {
		TreeItem items[] = viewer.getTree().getItems();
		for (int j = 0; j < items.length; j++) {
			// first packages inside domains
			resetImageAndText(items[j]);
			TreeItem packages[] = items[j].getItems();
			for (int k = 0; k < packages.length; k++) {
				// then loggers inside packages
				resetImageAndText(packages[k]);
				if (packages[k].getData() instanceof RepositoryPackageModel) {
					packages[k].setImage((Image) sevImages.get("EMPTY"));
					TreeItem loggers[] = packages[k].getItems();
					for (int l = 0; l < loggers.length; l++) {
						resetImageAndText(loggers[l]);
						// The logger key is made from the item labels: package "com.acme" and
						// logger "Worker" give "com.acme.Worker". This must match the full name
						// used by getFilterEntryFromSelection for the same logger.
						FilterEntryVO fe = vo.getSettings().getFilter(true,
								items[j].getText(),
								packages[k].getText() + "." + loggers[l].getText());
						if (fe != null) {
							// Level.toLevel(int) falls back to DEBUG for an int that matches no
							// level. An OFF or ALL level has no entry in the map, so that logger
							// gets no icon.
							Level level = Level.toLevel(fe.getSeverity());
							Image im = (Image) sevImages.get(level.toString());
							loggers[l].setImage(im);
							loggers[l].setText(1, fe.getHostsCsv() != null ? fe
									.getHostsCsv() : "");
							loggers[l].setText(2, fe.getRegex() != null ? fe
									.getRegex() : "");
							// The thrown-exceptions flag overrides the severity icon in column 0.
							// The NDC flag uses column 3, so both can show at once.
							if (fe.isThrown())
								loggers[l].setImage((Image) sevImages
										.get("THROWN"));
							if (fe.isNdc())
								loggers[l].setImage(3, (Image) sevImages
										.get("NDC"));
							packages[k].setImage((Image) sevImages
									.get("PACKAGE"));
						}
					}
				} else if (packages[k].getData() instanceof RepositoryLoggerModel) {
					//loggers directly in the domain
					resetImageAndText(packages[k]);
					FilterEntryVO fe = vo.getSettings().getFilter(true,
							items[j].getText(), packages[k].getText());
					if (fe != null) {
						Level level = Level.toLevel(fe.getSeverity());
						Image im = (Image) sevImages.get(level.toString());
						packages[k].setImage(im);
						packages[k].setText(1,
								fe.getHostsCsv() != null ? fe.getHostsCsv()
										: "");
						packages[k].setText(2,
								fe.getRegex() != null ? fe.getRegex() : "");
						if (fe.isThrown())
							packages[k].setImage((Image) sevImages
									.get("THROWN"));
						if (fe.isNdc())
							packages[k].setImage(3, (Image) sevImages
									.get("NDC"));
					}
				}
			}
		}
	}

	/**
	 * Applies one level name to every logger under each selected item. For a domain that means its
	 * packages' loggers and its direct loggers. For a package it means its loggers. For a logger
	 * it means that logger alone. OFF removes the logger's filter entry and blanks its icon and
	 * columns. Any other level creates or updates the entry, clears the thrown-only flag, and
	 * shows the level icon.
	 */
	private void applySeverity(String value) {
		TreeItem items[] = viewer.getTree().getSelection();
		// For "OFF" the map has no entry and im is null. The OFF branches never use it.
		Image im = (Image) sevImages.get(value);
		for (int j = 0; j < items.length; j++) {
			if (items[j].getData() instanceof RepositoryDomainModel) {
				TreeItem packages[] = items[j].getItems();
				for (int k = 0; k < packages.length; k++) {
					if (packages[k].getData() instanceof RepositoryPackageModel) {
						// A package icon is reset to EMPTY first and turned back to PACKAGE as
						// soon as one of its loggers is given a level. Applying OFF to all its
						// loggers therefore leaves it EMPTY.
						packages[k].setImage((Image) sevImages.get("EMPTY"));
						TreeItem loggers[] = packages[k].getItems();
						for (int l = 0; l < loggers.length; l++) {
							// Assumes every child of a package item holds a RepositoryLoggerModel.
							// Any other child would throw ClassCastException here.
							RepositoryLoggerModel logger = (RepositoryLoggerModel) loggers[l]
									.getData();
							if (value.equals(Level.OFF.toString())) {
								FilterEntryVO fe = this.vo.getSettings().getFilter(
										true, logger.getDomainName(),
										logger.getFullName());
								if (fe != null) {
									this.vo.getSettings().removeFilter(fe);
								}
								loggers[l].setImage(0, null);
								loggers[l].setText(1, "");
								loggers[l].setText(2, "");
								loggers[l].setImage(3, null);

							} else {
								FilterEntryVO fe = this.getFilterEntryFromSelection(
										loggers[l], true);
								// Setting a severity cancels thrown-only mode, so the severity
								// icon set below stays consistent with the entry.
								// getFilterEntryFromSelection may already have shown the DEBUG
								// icon, and that is overwritten here.
								fe.setSeverity(Level.toLevel(value).toInt());
								fe.setThrown(false);
								vo.getSettings().setFilter(fe);
								loggers[l].setImage(im);
								packages[k].setImage((Image) sevImages
										.get("PACKAGE"));
							}
						}
					} else if (packages[k].getData() instanceof RepositoryLoggerModel) {
						RepositoryLoggerModel logger = (RepositoryLoggerModel) packages[k]
								.getData();
						if (value.equals(Level.OFF.toString())) {
							FilterEntryVO fe = this.vo.getSettings().getFilter(
									true, logger.getDomainName(),
									logger.getFullName());
							if (fe != null) {
								this.vo.getSettings().removeFilter(fe);
							}
							packages[k].setImage(0, null);
							packages[k].setText(1, "");
							packages[k].setText(2, "");
							packages[k].setImage(3, null);

						} else {
							FilterEntryVO fe = this.getFilterEntryFromSelection(
									packages[k], true);
							fe.setSeverity(Level.toLevel(value).toInt());
							fe.setThrown(false);
							vo.getSettings().setFilter(fe);
							packages[k].setImage(im);
						}
					}
				}
			} else if (items[j].getData() instanceof RepositoryPackageModel) {
				items[j].setImage((Image) sevImages.get("EMPTY"));
				TreeItem loggers[] = items[j].getItems();
				for (int l = 0; l < loggers.length; l++) {
					RepositoryLoggerModel logger = (RepositoryLoggerModel) loggers[l]
							.getData();
					if (value.equals(Level.OFF.toString())) {
						FilterEntryVO fe = this.vo.getSettings().getFilter(true,
								logger.getDomainName(), logger.getFullName());
						if (fe != null) {
							this.vo.getSettings().removeFilter(fe);
						}
						loggers[l].setImage(0, null);
						loggers[l].setText(1, "");
						loggers[l].setText(2, "");
						loggers[l].setImage(3, null);

					} else {
						FilterEntryVO fe = this.getFilterEntryFromSelection(
								loggers[l], true);
						fe.setSeverity(Level.toLevel(value).toInt());
						fe.setThrown(false);
						vo.getSettings().setFilter(fe);
						loggers[l].setImage(im);
						items[j].setImage((Image) sevImages
								.get("PACKAGE"));
					}
				}
			} else if (items[j].getData() instanceof RepositoryLoggerModel) {
				RepositoryLoggerModel logger = (RepositoryLoggerModel) items[j]
						.getData();
				if (value.equals(Level.OFF.toString())) {
					FilterEntryVO fe = this.vo.getSettings().getFilter(true,
							logger.getDomainName(), logger.getFullName());
					this.vo.getSettings().removeFilter(fe);
					items[j].setImage(0, null);
					items[j].setText(1, "");
					items[j].setText(2, "");
					items[j].setImage(3, null);

				} else {
					FilterEntryVO fe = this.getFilterEntryFromSelection(items[j],
							true);
					fe.setThrown(false);
					fe.setSeverity(Level.toLevel(value).toInt());
					vo.getSettings().setFilter(fe);
					items[j].setImage(im);
					// Only a package parent gets its icon switched to PACKAGE. A domain parent
					// keeps the icon from the label provider.
					if (items[j].getParentItem().getData() instanceof RepositoryPackageModel)
						items[j].getParentItem().setImage((Image) sevImages.get("PACKAGE"));
				}
			}
		}
	}

	@Override
    protected void okPressed() {
		this.vo.setName(perspNameText.getText());

		super.okPressed();
	}

	/**
	 * Gives domains and packages fixed icons and gives every RepositoryElement its name as text.
	 * Logger icons come only from the code that writes images straight onto TreeItems.
	 */
	class RepositoryLabelProvider implements ILabelProvider {

		public Image getImage(Object element) {

			if (element instanceof RepositoryDomainModel) {
				return (Image) sevImages.get("DOMAIN");
			}
			if (element instanceof RepositoryPackageModel) {
				return (Image) sevImages.get("PACKAGE");
			}
			return null;

		}

		public String getText(Object element) {
			if (element instanceof RepositoryElement) {
				return ((RepositoryElement) element).getName();
			} else {
				return null;
			}
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {

		}

		/**
		 * Returning true for every property tells the viewer that any property change may affect
		 * the labels.
		 */
		public boolean isLabelProperty(Object element, String property) {

			return true;
		}

		public void removeListener(ILabelProviderListener listener) {

		}

	}

	/**
	 * Turns on thrown-exceptions-only for every logger under the selection, creating DEBUG entries
	 * where none exist, and shows the thrown icon in column 0. Applying a severity later turns the
	 * flag off again.
	 */
	class ExceptionAction extends Action {

		public ExceptionAction() {
			this.setText("Thrown exceptions only");
			// Every action in this class is given this same ID and definition ID.
			this.setId("com.braterio.logfaces.client.plugin.closeAllViews");
			this
					.setActionDefinitionId("com.braterio.logfaces.client.plugin.closeAllViews"); //$NON-NLS-1$
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/exc_catch.gif"));

		}

		@Override
        public void run() {
			TreeItem items[] = viewer.getTree().getSelection();
			for (int j = 0; j < items.length; j++) {
				if (items[j].getData() instanceof RepositoryDomainModel) {
					TreeItem packages[] = items[j].getItems();
					for (int k = 0; k < packages.length; k++) {
						if (packages[k].getData() instanceof RepositoryPackageModel) {
							TreeItem loggers[] = packages[k].getItems();
							for (int l = 0; l < loggers.length; l++) {
								FilterEntryVO fe = getFilterEntryFromSelection(
										loggers[l], true);
								fe.setThrown(true);
								loggers[l].setImage((Image) sevImages
										.get("THROWN"));
							}
						} else if (packages[k].getData() instanceof RepositoryLoggerModel) {
							FilterEntryVO fe = getFilterEntryFromSelection(
									packages[k], true);
							fe.setThrown(true);
							packages[k].setImage((Image) sevImages
									.get("THROWN"));
						}
					}
				} else if (items[j].getData() instanceof RepositoryPackageModel) {
					TreeItem loggers[] = items[j].getItems();
					for (int l = 0; l < loggers.length; l++) {
						FilterEntryVO fe = getFilterEntryFromSelection(
								loggers[l], true);
						fe.setThrown(true);
						loggers[l].setImage((Image) sevImages.get("THROWN"));
					}
				} else if (items[j].getData() instanceof RepositoryLoggerModel) {
					FilterEntryVO fe = getFilterEntryFromSelection(items[j],
							true);
					fe.setThrown(true);
					items[j].setImage((Image) sevImages.get("THROWN"));
				}
			}
		}

	}

	/**
	 * Sets the NDC flag on every logger entry under the selection and shows the NDC icon in column
	 * 3, leaving the severity icon in column 0 alone.
	 */
	class NDCAction extends Action {

		public NDCAction() {
			this.setText("NDC exclusive");
			this.setId("com.braterio.logfaces.client.plugin.closeAllViews");
			this
					.setActionDefinitionId("com.braterio.logfaces.client.plugin.closeAllViews"); //$NON-NLS-1$
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/tipoftheday.gif"));

		}

		@Override
        public void run() {
			TreeItem items[] = viewer.getTree().getSelection();
			for (int j = 0; j < items.length; j++) {
				if (items[j].getData() instanceof RepositoryDomainModel) {
					TreeItem packages[] = items[j].getItems();
					for (int k = 0; k < packages.length; k++) {
						if (packages[k].getData() instanceof RepositoryPackageModel) {
							TreeItem loggers[] = packages[k].getItems();
							for (int l = 0; l < loggers.length; l++) {
								FilterEntryVO fe = getFilterEntryFromSelection(
										loggers[l], true);
								fe.setNdc(true);
								loggers[l].setImage(3, (Image) sevImages
										.get("NDC"));
							}
						} else if (packages[k].getData() instanceof RepositoryLoggerModel) {
							FilterEntryVO fe = getFilterEntryFromSelection(
									packages[k], true);
							fe.setNdc(true);
							packages[k].setImage(3, (Image) sevImages
									.get("NDC"));
						}
					}
				} else if (items[j].getData() instanceof RepositoryPackageModel) {
					TreeItem loggers[] = items[j].getItems();
					for (int l = 0; l < loggers.length; l++) {
						FilterEntryVO fe = getFilterEntryFromSelection(
								loggers[l], true);
						fe.setNdc(true);
						loggers[l]
								.setImage(3, (Image) sevImages.get("NDC"));
					}
				} else if (items[j].getData() instanceof RepositoryLoggerModel) {
					FilterEntryVO fe = getFilterEntryFromSelection(items[j],
							true);
					fe.setNdc(true);
					items[j].setImage(3, (Image) sevImages.get("NDC"));
				}
			}
		}

	}

	/**
	 * Clears the NDC flag and the column 3 icon for every logger under the selection. Like the
	 * other actions, it creates a DEBUG entry for a logger that had none.
	 */
	class ClearNDCAction extends Action {

		public ClearNDCAction() {
			this.setText("Ignore NDC");
			this.setId("com.braterio.logfaces.client.plugin.closeAllViews");
			this
					.setActionDefinitionId("com.braterio.logfaces.client.plugin.closeAllViews"); //$NON-NLS-1$
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_clear.gif"));

		}

		@Override
        public void run() {
			TreeItem items[] = viewer.getTree().getSelection();
			for (int j = 0; j < items.length; j++) {
				if (items[j].getData() instanceof RepositoryDomainModel) {
					TreeItem packages[] = items[j].getItems();
					for (int k = 0; k < packages.length; k++) {
						if (packages[k].getData() instanceof RepositoryPackageModel) {
							TreeItem loggers[] = packages[k].getItems();
							for (int l = 0; l < loggers.length; l++) {
								FilterEntryVO fe = getFilterEntryFromSelection(
										loggers[l], true);
								fe.setNdc(false);
								loggers[l].setImage(3,null);
							}
						} else if (packages[k].getData() instanceof RepositoryLoggerModel) {
							FilterEntryVO fe = getFilterEntryFromSelection(
									packages[k], true);
							fe.setNdc(false);
							packages[k].setImage(3,null);
						}
					}
				} else if (items[j].getData() instanceof RepositoryPackageModel) {
					TreeItem loggers[] = items[j].getItems();
					for (int l = 0; l < loggers.length; l++) {
						FilterEntryVO fe = getFilterEntryFromSelection(
								loggers[l], true);
						fe.setNdc(false);
						loggers[l].setImage(3,null);
					}
				} else if (items[j].getData() instanceof RepositoryLoggerModel) {
					FilterEntryVO fe = getFilterEntryFromSelection(items[j],
							true);
					fe.setNdc(false);
					items[j].setImage(3,null);
				}
			}
		}

	}

	/**
	 * Asks for a host set once, then stores it on every logger entry under the selection.
	 */
	class HostAction extends Action {

		public HostAction() {
			this.setText("Set matching hosts");
			this.setId("com.braterio.logfaces.client.plugin.closeAllViews");
			this
					.setActionDefinitionId("com.braterio.logfaces.client.plugin.closeAllViews"); //$NON-NLS-1$
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/host.gif"));

		}

		@Override
        public void run() {
			// The list model wraps the hosts known to the repository. The selection dialog records
			// the user's choice in that model, which is read back once per logger.
			ListModel model = new ListModel(RepositoryModel.getInstance()
					.getHosts());
			ListSelectionDialog dialog = new ListSelectionDialog(site,
					"Hosts", "Select hosts", model);
			// If the user cancels, the method returns before any entry is touched.
			if (dialog.open() != Window.OK)
				return;
			TreeItem items[] = viewer.getTree().getSelection();
			for (int j = 0; j < items.length; j++) {
				if (items[j].getData() instanceof RepositoryDomainModel) {
					TreeItem packages[] = items[j].getItems();
					for (int k = 0; k < packages.length; k++) {
						if (packages[k].getData() instanceof RepositoryPackageModel) {
							TreeItem loggers[] = packages[k].getItems();
							for (int l = 0; l < loggers.length; l++) {
								FilterEntryVO fe = getFilterEntryFromSelection(
										loggers[l], true);
								// Each entry gets the host selection as a Set. Column 1 gets the
								// same selection as comma-separated text, matching how initContext
								// shows getHostsCsv().
								fe.setHosts(model.getSelectionAsSet());
								loggers[l].setText(1, model
										.getSelectionAsCsv());
							}
						} else if (packages[k].getData() instanceof RepositoryLoggerModel) {
							FilterEntryVO fe = getFilterEntryFromSelection(
									packages[k], true);
							fe.setHosts(model.getSelectionAsSet());
							packages[k].setText(1, model
									.getSelectionAsCsv());
						}
					}
				} else if (items[j].getData() instanceof RepositoryPackageModel) {
					TreeItem loggers[] = items[j].getItems();
					for (int l = 0; l < loggers.length; l++) {
						FilterEntryVO fe = getFilterEntryFromSelection(
								loggers[l], true);
						fe.setHosts(model.getSelectionAsSet());
						loggers[l].setText(1, model.getSelectionAsCsv());
					}
				} else if (items[j].getData() instanceof RepositoryLoggerModel) {
					FilterEntryVO fe = getFilterEntryFromSelection(items[j],
							true);
					fe.setHosts(model.getSelectionAsSet());
					items[j].setText(1, model.getSelectionAsCsv());
				}
			}
		}

	}

	/**
	 * Removes the host restriction from every logger entry under the selection by setting hosts to
	 * null, and blanks column 1.
	 */
	class ClearHostAction extends Action {

		public ClearHostAction() {
			this.setText("Ignore hosts");
			this.setId("com.braterio.logfaces.client.plugin.closeAllViews");
			this
					.setActionDefinitionId("com.braterio.logfaces.client.plugin.closeAllViews"); //$NON-NLS-1$
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_clear.gif"));

		}

		@Override
        public void run() {
			TreeItem items[] = viewer.getTree().getSelection();
			for (int j = 0; j < items.length; j++) {
				if (items[j].getData() instanceof RepositoryDomainModel) {
					TreeItem packages[] = items[j].getItems();
					for (int k = 0; k < packages.length; k++) {
						if (packages[k].getData() instanceof RepositoryPackageModel) {
							TreeItem loggers[] = packages[k].getItems();
							for (int l = 0; l < loggers.length; l++) {
								FilterEntryVO fe = getFilterEntryFromSelection(
										loggers[l], true);
								// The cast picks the Set-typed setHosts overload for the null
								// argument.
								fe.setHosts((Set)null);
								loggers[l].setText(1, "");
							}
						} else if (packages[k].getData() instanceof RepositoryLoggerModel) {
							FilterEntryVO fe = getFilterEntryFromSelection(
									packages[k], true);
							fe.setHosts((Set)null);
							packages[k]
									.setText(1, "");
						}
					}
				} else if (items[j].getData() instanceof RepositoryPackageModel) {
					TreeItem loggers[] = items[j].getItems();
					for (int l = 0; l < loggers.length; l++) {
						FilterEntryVO fe = getFilterEntryFromSelection(
								loggers[l], true);
						fe.setHosts((Set)null);
						loggers[l].setText(1, "");
					}
				} else if (items[j].getData() instanceof RepositoryLoggerModel) {
					FilterEntryVO fe = getFilterEntryFromSelection(items[j],
							true);
					fe.setHosts((Set)null);
					items[j].setText(1, "");
				}
			}
		}

	}

	/**
	 * Prompts for a message regex and writes the same string into every logger entry under the
	 * selection and into column 2.
	 */
	class TextAction extends Action {

		public TextAction() {
			this.setText("Match message pattern (regex)");
			this.setId("com.braterio.logfaces.client.plugin.closeAllViews");
			this
					.setActionDefinitionId("com.braterio.logfaces.client.plugin.closeAllViews"); //$NON-NLS-1$
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_font.gif"));

		}

		/**
		 * Finds a pattern to pre-fill the prompt. It returns the first stored pattern found in
		 * tree order under the item and never creates entries, because it passes false for
		 * createTransient. It returns "" when nothing is found, for example for a package whose
		 * loggers have no filters.
		 */
		private String getRegexFromSelection(TreeItem item) {

			if (item.getData() instanceof RepositoryDomainModel) {
				TreeItem packages[] = item.getItems();
				for (int k = 0; k < packages.length; k++) {
					if (packages[k].getData() instanceof RepositoryPackageModel) {
						TreeItem loggers[] = packages[k].getItems();
						for (int l = 0; l < loggers.length; l++) {
							FilterEntryVO fe = getFilterEntryFromSelection(
									loggers[l], false);
							if (fe != null && fe.getRegex().length() > 0)
								return fe.getRegex();
						}
					} else if (packages[k].getData() instanceof RepositoryLoggerModel) {
						FilterEntryVO fe = getFilterEntryFromSelection(
								packages[k], false);
						if (fe != null && fe.getRegex().length() > 0)
							return fe.getRegex();
					}
				}
				return "";
			} else if (item.getData() instanceof RepositoryPackageModel) {
				TreeItem loggers[] = item.getItems();
				for (int l = 0; l < loggers.length; l++) {
					FilterEntryVO fe = getFilterEntryFromSelection(loggers[l],
							false);
					// In this branch a non-null pattern is enough, so an empty stored pattern ends
					// the search and "" is returned.
					if (fe != null && fe.getRegex()!= null)
						return fe.getRegex();
				}
				return "";
			} else if (item.getData() instanceof RepositoryLoggerModel) {
				FilterEntryVO fe = getFilterEntryFromSelection(item, false);
				if (fe != null && fe.getRegex().length() > 0)
					return fe.getRegex();
			}
			return "";
		}

		@Override
        public void run() {
			// The selection is captured before the modal prompt opens. Only the first selected
			// item is used to pre-fill the prompt, but the answer is applied to all selected
			// items.
			TreeItem items[] = viewer.getTree().getSelection();
			String lastPattern = items.length > 0 ? getRegexFromSelection(items[0]) : "";
			// With a null validator any input is accepted, including an empty string, which then
			// clears the pattern just as ClearTextAction does.
			InputDialog dialog = new InputDialog(
					site.getShell(),
					"Message text matching",
					"Specify below regular expression pattern to match\nOnly messages which match this pattern will be included",
					lastPattern, null);
			dialog.open();
			// Cancel or closing the prompt leaves every entry and column unchanged.
			if (dialog.getReturnCode() != Window.OK)
				return;

			for (int j = 0; j < items.length; j++) {
				if (items[j].getData() instanceof RepositoryDomainModel) {
					TreeItem packages[] = items[j].getItems();
					for (int k = 0; k < packages.length; k++) {
						if (packages[k].getData() instanceof RepositoryPackageModel) {
							TreeItem loggers[] = packages[k].getItems();
							for (int l = 0; l < loggers.length; l++) {
								FilterEntryVO fe = getFilterEntryFromSelection(
										loggers[l], true);
								fe.setRegex(dialog.getValue());
								loggers[l].setText(2, dialog.getValue());
							}
						} else if (packages[k].getData() instanceof RepositoryLoggerModel) {
							FilterEntryVO fe = getFilterEntryFromSelection(
									packages[k], true);
							fe.setRegex(dialog.getValue());
							packages[k].setText(2, dialog
									.getValue());
						}
					}
				} else if (items[j].getData() instanceof RepositoryPackageModel) {
					TreeItem loggers[] = items[j].getItems();
					for (int l = 0; l < loggers.length; l++) {
						FilterEntryVO fe = getFilterEntryFromSelection(
								loggers[l], true);
						fe.setRegex(dialog.getValue());
						loggers[l].setText(2, dialog.getValue());
					}
				} else if (items[j].getData() instanceof RepositoryLoggerModel) {
					FilterEntryVO fe = getFilterEntryFromSelection(items[j],
							true);
					fe.setRegex(dialog.getValue());
					items[j].setText(2, dialog.getValue());
				}
			}
		}

	}

	/**
	 * Sets the pattern of every logger entry under the selection to the empty string, not null,
	 * and blanks column 2.
	 */
	class ClearTextAction extends Action {

		public ClearTextAction() {
			this.setText("Ignore message pattern");
			this.setId("com.braterio.logfaces.client.plugin.closeAllViews");
			this
					.setActionDefinitionId("com.braterio.logfaces.client.plugin.closeAllViews"); //$NON-NLS-1$
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_clear.gif"));
		}

		@Override
        public void run() {
			TreeItem items[] = viewer.getTree().getSelection();
			for (int j = 0; j < items.length; j++) {
				if (items[j].getData() instanceof RepositoryDomainModel) {
					TreeItem packages[] = items[j].getItems();
					for (int k = 0; k < packages.length; k++) {
						if (packages[k].getData() instanceof RepositoryPackageModel) {
							TreeItem loggers[] = packages[k].getItems();
							for (int l = 0; l < loggers.length; l++) {
								FilterEntryVO fe = getFilterEntryFromSelection(
										loggers[l], true);
								fe.setRegex("");
								loggers[l].setText(2, "");
							}
						} else if (packages[k].getData() instanceof RepositoryLoggerModel) {
							FilterEntryVO fe = getFilterEntryFromSelection(
									packages[k], true);
							fe.setRegex("");
							packages[k].setText(2, "");
						}
					}
				} else if (items[j].getData() instanceof RepositoryPackageModel) {
					TreeItem loggers[] = items[j].getItems();
					for (int l = 0; l < loggers.length; l++) {
						FilterEntryVO fe = getFilterEntryFromSelection(
								loggers[l], true);
						fe.setRegex("");
						loggers[l].setText(2, "");
					}
				} else if (items[j].getData() instanceof RepositoryLoggerModel) {
					FilterEntryVO fe = getFilterEntryFromSelection(items[j],
							true);
					fe.setRegex("");
					items[j].setText(2, "");
				}
			}
		}

	}

	/**
	 * One menu entry per log4j level. OFF is shown as "Ignore" and, through applySeverity, removes
	 * filters. Every other level sets that level as the minimum severity.
	 */
	class SeverityAction extends Action {
		Level level;

		public SeverityAction(Level level) {
			this.level = level;
			if (level.equals(Level.OFF)) {
				this.setText("Ignore");
			} else {
				this.setText(level.toString() + " severity and worse");
			}
			this.setId("com.braterio.logfaces.client.plugin.closeAllViews");
			this
					.setActionDefinitionId("com.braterio.logfaces.client.plugin.closeAllViews"); //$NON-NLS-1$

			// These icons repeat the ones put in the severity image map in createDialogArea, so
			// the menu and the tree show the same picture for each level. OFF gets a close icon,
			// which has no image map entry.
			if (level.equals(Level.TRACE)) {
				this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/trace.gif"));
			} else if (level.equals(Level.DEBUG)) {
				this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/level_debug3.gif"));
			} else if (level.equals(Level.INFO)) {
				this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/message_info.gif"));
			} else if (level.equals(Level.WARN)) {
				this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/task_warning_misc.gif"));
			} else if (level.equals(Level.ERROR)) {
				this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/message_error.gif"));
			} else if (level.equals(Level.FATAL)) {
				this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/level_fatal2.gif"));
			} else if (level.equals(Level.OFF)) {
				this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/close.gif"));
			}

		}

		@Override
        public void run() {
			// The level name, such as "ERROR", is passed on. applySeverity uses it both as the
			// image map key and to get the level back with Level.toLevel.
			applySeverity(level.toString());
		}

	}

}
