/*
 * Builds JFace context menus for a log view: the event table's right-click menu, a menu for one
 * attribute control of an event, a menu for a tag, and quick-view and lookup entries for a
 * structured selection. The instance method build reads the view table's selection and picks
 * either a full single-event menu or a shorter multi-selection menu. It hands each group of
 * entries to a fill method that appends a submenu to the manager it is given. buildForControl and
 * buildForTags create their own MenuManager and install the result on the control.
 * buildForSelection and build add nothing when LfsConnector has no connection, and entries that
 * query the database appear only outside server mode with the database enabled in
 * ConnectionProfile.
 */
package com.braterio.logfaces.client.utils;

import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.actions.BookmarkAction;
import com.braterio.logfaces.client.actions.BookmarksAction;
import com.braterio.logfaces.client.actions.BrowseDetailsAction;
import com.braterio.logfaces.client.actions.CopyTableToClipboardAction;
import com.braterio.logfaces.client.actions.CopyTextToClipboardAction;
import com.braterio.logfaces.client.actions.FilterAction;
import com.braterio.logfaces.client.actions.FollowEventAction;
import com.braterio.logfaces.client.actions.IgnoreAction;
import com.braterio.logfaces.client.actions.JiraAction;
import com.braterio.logfaces.client.actions.OpenPreferencesAction;
import com.braterio.logfaces.client.actions.PinAction;
import com.braterio.logfaces.client.actions.QueryDrillDownAction;
import com.braterio.logfaces.client.actions.QuickViewAction;
import com.braterio.logfaces.client.actions.RunAiAction;
import com.braterio.logfaces.client.actions.RunPluginAction;
import com.braterio.logfaces.client.actions.SelectionQueryAction;
import com.braterio.logfaces.client.actions.ShowSourceAction;
import com.braterio.logfaces.client.actions.ShowTimeSpanAction;
import com.braterio.logfaces.client.actions.TagAction;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.model.AIModel;
import com.braterio.logfaces.client.model.ComponentModel;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.PluginVO;
import com.braterio.logfaces.client.model.PluginsDelegate;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.net.ConnectionProfile;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class ContextMenuBuilder
{
	/**
	 * The view whose table selection, time zone and filters every instance-built entry acts on;
	 * the static builders do not use it.
	 */
	private LogView view;
	/**
	 * Stays null when the one-argument constructor is used, and fillIgnoreContextMenu then adds no
	 * "Permanently ignore..." submenu.
	 */
	PerspectiveVO perspectiveVO;


	/**
	 * Builds menus without the permanent-ignore entries, because perspectiveVO is left null.
	 */
	public ContextMenuBuilder(LogView logView)
	{
		this.view = logView;
	}

	/**
	 * Supplies the perspective that the IgnoreAction entries need, which enables the "Permanently
	 * ignore..." submenu in both the single and the multi-selection menu.
	 */
	public ContextMenuBuilder(LogView logView, PerspectiveVO perspectiveVO)
	{
		this.view = logView;
		this.perspectiveVO = perspectiveVO;
	}

	/**
	 * Appends to a manager supplied by the caller instead of creating one, so the caller owns the
	 * menu and its lifetime. An empty selection or a missing connection leaves the manager
	 * untouched.
	 */
	public static void buildForSelection(IMenuManager manager, IStructuredSelection selection)
	{
		if (selection.isEmpty())
		{
			return;
		}

		if (LfsConnector.getInstance().getConnection() == null)
		{
			return;
		}

		// Adds one quick-view entry per level from LfsLevel.toList(). OFF and ALL are skipped
		// because they are not levels that single events carry.
		for (LfsLevel level : LfsLevel.toList())
		{
			if (level.equals(LfsLevel.OFF) || level.equals(LfsLevel.ALL))
			{
				continue;
			}

			manager.add(new QuickViewAction(selection, level));
		}

		manager.add(new Separator("additions"));

		// The three lookup submenus need the database and exactly one selected item. A multi-item
		// selection gets only the quick-view entries.
		if (!Application.isServerMode() && ConnectionProfile.getInstance().isDatabaseEnabled())
		{
			if (selection.size() == 1)
			{
				// The three submenus have the same eleven entries and differ only in the last
				// constructor argument: 30 * 1000 here, 20 * 1000 for "Info lookup.." and 5 * 1000
				// for "Trace lookup..". A change to the range list must be made in all three
				// blocks.
				MenuManager subMenu = new MenuManager("Problems lookup..");
				subMenu.add(new SelectionQueryAction(selection, "1 minute from now", TimeRange.BEFORE_1_MIN, 30 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "5 minutes from now", TimeRange.BEFORE_5_MIN, 30 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "30 minutes from now", TimeRange.BEFORE_30_MIN, 30 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "1 hour from now", TimeRange.BEFORE_1_HOUR, 30 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "2 hours from now", TimeRange.BEFORE_2_HOURS, 30 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "4 hours from now", TimeRange.BEFORE_4_HOURS, 30 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "8 hours from now", TimeRange.BEFORE_8_HOURS, 30 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "1 day from now", TimeRange.BEFORE_1_DAY, 30 * 1000));
				subMenu.add(new Separator("additions"));
				subMenu.add(new SelectionQueryAction(selection, "Particular day", TimeRange.PARTICULAR_DAY, 30 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "Range of days", TimeRange.CUSTOM_RANGE, 30 * 1000));
				subMenu.add(new Separator("additions"));
				subMenu.add(new SelectionQueryAction(selection, "All times", TimeRange.ALL, 30 * 1000));
				manager.add(subMenu);
				
				subMenu = new MenuManager("Info lookup..");
				subMenu.add(new SelectionQueryAction(selection, "1 minute from now", TimeRange.BEFORE_1_MIN, 20 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "5 minutes from now", TimeRange.BEFORE_5_MIN, 20 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "30 minutes from now", TimeRange.BEFORE_30_MIN, 20 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "1 hour from now", TimeRange.BEFORE_1_HOUR, 20 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "2 hours from now", TimeRange.BEFORE_2_HOURS, 20 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "4 hours from now", TimeRange.BEFORE_4_HOURS, 20 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "8 hours from now", TimeRange.BEFORE_8_HOURS, 20 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "1 day from now", TimeRange.BEFORE_1_DAY, 20 * 1000));
				subMenu.add(new Separator("additions"));
				subMenu.add(new SelectionQueryAction(selection, "Particular day", TimeRange.PARTICULAR_DAY, 20 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "Range of days", TimeRange.CUSTOM_RANGE, 20 * 1000));
				subMenu.add(new Separator("additions"));
				subMenu.add(new SelectionQueryAction(selection, "All times", TimeRange.ALL, 20 * 1000));
				manager.add(subMenu);
				
				subMenu = new MenuManager("Trace lookup..");
				subMenu.add(new SelectionQueryAction(selection, "1 minute from now", TimeRange.BEFORE_1_MIN, 5 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "5 minutes from now", TimeRange.BEFORE_5_MIN, 5 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "30 minutes from now", TimeRange.BEFORE_30_MIN, 5 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "1 hour from now", TimeRange.BEFORE_1_HOUR, 5 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "2 hours from now", TimeRange.BEFORE_2_HOURS, 5 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "4 hours from now", TimeRange.BEFORE_4_HOURS, 5 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "8 hours from now", TimeRange.BEFORE_8_HOURS, 5 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "1 day from now", TimeRange.BEFORE_1_DAY, 5 * 1000));
				subMenu.add(new Separator("additions"));
				subMenu.add(new SelectionQueryAction(selection, "Particular day", TimeRange.PARTICULAR_DAY, 5 * 1000));
				subMenu.add(new SelectionQueryAction(selection, "Range of days", TimeRange.CUSTOM_RANGE, 5 * 1000));
				subMenu.add(new Separator("additions"));
				subMenu.add(new SelectionQueryAction(selection, "All times", TimeRange.ALL, 5 * 1000));
				manager.add(subMenu);
			}
		}
	}

	/**
	 * Builds a menu for one attribute of an event that is shown in some control. The attribute
	 * name and its text go to the copy, follow and drill-down actions. A null event returns before
	 * any menu is built, so the control keeps whatever menu it already had.
	 */
	public static void buildForControl(Control control, LoggingEventVO event, final String attribute, final String text)
	{
		if (event == null)
		{
			return;
		}

		MenuManager manager = new MenuManager();
		// The time zone comes from Utils.detectTimeZone here, not from a view, because this static
		// method has no LogView.
		TimeZone tz = Utils.detectTimeZone();

		manager.add(new ShowSourceAction(event));

		manager.add(new CopyTextToClipboardAction(event, attribute, text));

		manager.add(new Separator("additions"));
		// FollowEventAction receives a custom label and icon here. The follow entries built by
		// fillFollowContextMenu keep their default labels.
		Action action = new FollowEventAction(event, attribute, text);
		action.setText("Follow this in real time");
		action.setImageDescriptor(MainPlugin.getImageDescriptor("icons/filter.gif"));
		manager.add(action);

		if (!Application.isServerMode() && ConnectionProfile.getInstance().isDatabaseEnabled())
		{
			MenuManager subMenu = new MenuManager("Find this..");

			// Each fixed range reuses the same action variable and passes true together with the
			// attribute text. The label is built from TimeRange.toString(), so it reads, for
			// example, "in a range of " followed by that range's own text.
			action = new QueryDrillDownAction(event, attribute, TimeRange.RANGE_1_HOUR, tz, true, text);
			action.setText("in a range of " + TimeRange.RANGE_1_HOUR.toString());
			action.setImageDescriptor(MainPlugin.getImageDescriptor("/icons/clock.gif"));
			subMenu.add(action);

			action = new QueryDrillDownAction(event, attribute, TimeRange.RANGE_4_HOURS, tz, true, text);
			action.setText("in a range of " + TimeRange.RANGE_4_HOURS.toString());
			action.setImageDescriptor(MainPlugin.getImageDescriptor("/icons/clock.gif"));
			subMenu.add(action);

			action = new QueryDrillDownAction(event, attribute, TimeRange.RANGE_1_DAY, tz, true, text);
			action.setText("in a range of " + TimeRange.RANGE_1_DAY.toString());
			action.setImageDescriptor(MainPlugin.getImageDescriptor("/icons/clock.gif"));
			subMenu.add(action);

			subMenu.add(new Separator("additions"));
			action = new QueryDrillDownAction(event, attribute, TimeRange.ALL, tz, true, text);
			action.setText("scan entire database");
			action.setImageDescriptor(MainPlugin.getImageDescriptor("icons/query-red.gif"));
			subMenu.add(action);

			// A null range marks the entry that lets the user choose the period, as its label
			// says, instead of using a preset range.
			action = new QueryDrillDownAction(event, attribute, null, tz, true, text);
			action.setText("let me choose..");
			action.setImageDescriptor(MainPlugin.getImageDescriptor("icons/feed.gif"));
			subMenu.add(action);

			manager.add(subMenu);
		}

		// Replaces whatever menu the control had before, and releases it.
		if (control.getMenu() != null)
		{
			control.getMenu().dispose();
		}
		// The new menu is created from a manager that is local to this call, so each call builds a
		// fresh menu.
		control.setMenu(manager.createContextMenu(control));
	}

	/**
	 * Offers two TagAction variants for the tag (flag false, then true) and a shortcut to the tags
	 * preference page. Like buildForControl, it disposes any earlier menu on the control before
	 * installing the new one.
	 */
	public static void buildForTags(Control control, LogView view, TagVO tag)
	{
		MenuManager manager = new MenuManager();

		manager.add(new TagAction(tag, false));
		manager.add(new TagAction(tag, true));

		manager.add(new Separator("additions"));
		manager.add(new OpenPreferencesAction("com.braterio.logfaces.client.prefs.tags"));

		if (control.getMenu() != null)
		{
			control.getMenu().dispose();
		}
		control.setMenu(manager.createContextMenu(control));
	}

	/**
	 * Fills the table's right-click menu from the current selection. The guards run in order: no
	 * connection, empty table, null or empty selection. Each one returns with the manager still
	 * empty.
	 */
	public void build(IMenuManager manager)
	{
		if (LfsConnector.getInstance().getConnection() == null)
		{
			return;
		}

		Table table = view.getTableViewer().getTable();
		if (table.getItemCount() == 0)
		{
			return;
		}

		TableItem[] selected = table.getSelection();
		if (selected == null)
		{
			return;
		}

		if (selected.length == 0)
		{
			return;
		}

		// With exactly two rows selected, the time-span entry is added first. Because the length
		// is not 1, control then falls through to the multi-selection menu below.
		if (selected.length == 2)
		{
			manager.add(new ShowTimeSpanAction((LoggingEventVO) selected[0].getData(), (LoggingEventVO) selected[1].getData()));
		}

		// Only the first selected row's data is checked. If it is null the method returns,
		// skipping the rest of either menu, although a time-span entry added above for a two-row
		// selection stays in place.
		LoggingEventVO drillEvent = (LoggingEventVO) selected[0].getData();
		if (drillEvent == null)
		{
			return;
		}

		// The single-row menu is built top to bottom: details and source, AI prompts, plugins,
		// Jira when the "jira_enabled" preference is true, clipboard, tags, pin and bookmarks,
		// focus/hide and ignore, database drill-downs, then follow. It returns at the end, so the
		// multi-selection entries are never added as well.
		if (selected.length == 1)
		{
			manager.add(new BrowseDetailsAction(view, drillEvent));
			manager.add(new ShowSourceAction(drillEvent));

			fillAIPromptsContextMenu(manager, selected);

			fillPluginsContextMenu(manager, selected);

			if (Application.getPrefs().getBoolean("jira_enabled", false))
			{
				manager.add(new Separator("additions"));
				manager.add(new JiraAction(selected));
			}

			fillClipboardContextMenu(manager, selected);

			manager.add(new Separator("additions"));
			TagVO tag = TagsModel.getInstance().findOne(drillEvent);
			// Tag entries appear only when Utils.mouse2columnType returns 1 for the table. Then an
			// event that already has a tag gets that tag's two TagAction variants, and an untagged
			// event gets the TagAction built from the view.
			if (Utils.mouse2columnType(table) == 1)
			{
				if (tag != null)
				{
					manager.add(new TagAction(tag, false));
					manager.add(new TagAction(tag, true));
				}
				else
				{
					manager.add(new TagAction(view));
				}
			}

			manager.add(new Separator("additions"));
			manager.add(new PinAction(view));

			// This BookmarkAction takes the row's event. The table-only variant below is added
			// only when TagsModel reports existing bookmarks.
			manager.add(new BookmarkAction(table, drillEvent));

			if (TagsModel.getInstance().hasBookmarks())
			{
				manager.add(new BookmarkAction(table));
			}

			manager.add(new Separator("additions"));
			// Called twice with the same event: true builds "Focus on events..." and false builds
			// "Hide events...", each holding the matching filter types.
			fillFocusContextMenu(true, manager, drillEvent);
			fillFocusContextMenu(false, manager, drillEvent);
			fillIgnoreContextMenu(manager);
			manager.add(new Separator("additions"));

			if (!Application.isServerMode() && ConnectionProfile.getInstance().isDatabaseEnabled())
			{
				fillDrillContextMenu(manager, drillEvent);
			}

			fillFollowContextMenu(manager, drillEvent);

			return;
		}

		// Multi-selection menu. It carries no per-event entries such as details, source, tags,
		// focus or drill-down, only entries that act on the whole selection. Unlike the single-row
		// menu, the Jira separator comes after its action.
		fillPluginsContextMenu(manager, selected);

		if (Application.getPrefs().getBoolean("jira_enabled", false))
		{
			manager.add(new JiraAction(selected));
			manager.add(new Separator("additions"));
		}

		fillClipboardContextMenu(manager, selected);
		fillIgnoreContextMenu(manager);

		manager.add(new Separator("additions"));
		manager.add(new PinAction(view));

		// BookmarksAction with true is always offered for the selected rows. The false variant is
		// added only when bookmarks already exist.
		manager.add(new BookmarksAction(table, selected, true));

		if (TagsModel.getInstance().hasBookmarks())
		{
			manager.add(new BookmarksAction(table, selected, false));
		}
		
		manager.add(new Separator("additions"));
	}

	/**
	 * Adds one RunAiAction per prompt from AIModel, each given the view and the selected rows. An
	 * empty prompt list adds no submenu at all.
	 */
	public void fillAIPromptsContextMenu(IMenuManager manager, TableItem[] selection)
	{
		List<String> list = AIModel.getInstance().getPrompts();
		if (list.isEmpty())
		{
			return;
		}

		MenuManager subMenu = new MenuManager("AI prompts...");

		for (String prompt : list)
		{
			subMenu.add(new RunAiAction(prompt, view, selection));
		}

		manager.add(subMenu);
	}

	/**
	 * Only plugins that have a loaded plugin object and are marked user-actionable get entries.
	 * The submenu is still added when every plugin is skipped, so it can show up with no items;
	 * only an empty workspace list suppresses it.
	 */
	public void fillPluginsContextMenu(IMenuManager manager, TableItem[] selection)
	{
		List<PluginVO> list = PluginsDelegate.getInstance().getWorkspacePlugins();
		if (list.isEmpty())
		{
			return;
		}

		MenuManager subMenu = new MenuManager("Plugins...");

		for (PluginVO pvo : list)
		{
			if (pvo.getPlugin() == null)
			{
				continue;
			}

			if (!pvo.isUserActionable())
			{
				continue;
			}

			subMenu.add(new RunPluginAction(pvo, view, selection));
		}

		manager.add(subMenu);
	}

	/**
	 * The single-cell copy uses the row and column under the mouse, not the selected row. It is
	 * offered only when Utils.mouse2columnIndex does not return -1, the row is found, and that
	 * cell has non-blank text.
	 */
	public void fillClipboardContextMenu(IMenuManager manager, TableItem[] selection)
	{
		Table table = view.getTableViewer().getTable();

		// add copy one cell to clipboard option
		if (selection.length == 1)
		{
			int col = Utils.mouse2columnIndex(table);
			TableItem item = Utils.mouse2tableItem(table);
			if (item != null && col != -1 && StringUtils.hasText(item.getText(col)))
			{
				manager.add(new Separator("additions"));
				manager.add(new CopyTableToClipboardAction(view, item, col));
			}
		}

		// The whole-selection copy submenu is always added, with FORMATTED, UNFORMATTED and CSV
		// variants that all use the view's time zone.
		MenuManager subMenu = new MenuManager("Copy selection as...");
		subMenu.add(new CopyTableToClipboardAction(view, selection, CopyTableToClipboardAction.Type.FORMATTED, view.getTimeZone()));
		subMenu.add(new CopyTableToClipboardAction(view, selection, CopyTableToClipboardAction.Type.UNFORMATTED, view.getTimeZone()));
		subMenu.add(new CopyTableToClipboardAction(view, selection, CopyTableToClipboardAction.Type.CSV, view.getTimeZone()));
		manager.add(subMenu);
	}

	/**
	 * The focus flag picks the FOCUS_ or IGNORE_ form of each FilterAction type, so both submenus
	 * always list the same kinds of entry for a given event.
	 */
	public void fillFocusContextMenu(boolean focus, IMenuManager manager, LoggingEventVO drillEvent)
	{
		MenuManager subMenu = new MenuManager(focus ? "Focus on events..." : "Hide events...");

		subMenu.add(new FilterAction(focus ? FilterAction.TYPE.FOCUS_DOMAIN : FilterAction.TYPE.IGNORE_DOMAIN, view));
		subMenu.add(new FilterAction(focus ? FilterAction.TYPE.FOCUS_HOST : FilterAction.TYPE.IGNORE_HOST, view));

		// Domain, host, logger and message entries are always present. Component, thread and tag
		// entries appear only when the event has a non-blank component, a non-blank thread name,
		// or a tag found by TagsModel.
		if (StringUtils.hasText(ComponentsModel.getInstance().getComponent(drillEvent)))
		{
			subMenu.add(new FilterAction(focus ? FilterAction.TYPE.FOCUS_COMPONENT : FilterAction.TYPE.IGNORE_COMPONENT, view));
		}

		subMenu.add(new FilterAction(focus ? FilterAction.TYPE.FOCUS_LOGGER : FilterAction.TYPE.IGNORE_LOGGER, view));

		if (StringUtils.hasText(drillEvent.getThreadName()))
		{
			subMenu.add(new FilterAction(focus ? FilterAction.TYPE.FOCUS_THREAD : FilterAction.TYPE.IGNORE_THREAD, view));
		}

		subMenu.add(new FilterAction(focus ? FilterAction.TYPE.FOCUS_MESSAGE : FilterAction.TYPE.IGNORE_MESSAGE, view));

		TagVO tag = TagsModel.getInstance().findOne(drillEvent);
		if (tag != null)
		{
			subMenu.add(new FilterAction(focus ? FilterAction.TYPE.FOCUS_TAG : FilterAction.TYPE.IGNORE_TAG, view, tag));
		}

		subMenu.add(new Separator("additions"));
		// MdcMap.getKeys() is cast unchecked to a collection of integers. Each integer key is
		// turned into a property name with MdcMap.getName. An entry is added only when the event's
		// property is non-null and non-empty, and it carries the key and the value.
		for (int key : (Collection<Integer>) (Collection) MdcMap.getKeys())
		{
			String mdcValue = drillEvent.getProperty(MdcMap.getName(key));
			if (mdcValue == null || mdcValue.length() == 0)
			{
				continue;
			}

			subMenu.add(new FilterAction(focus ? FilterAction.TYPE.FOCUS_MDC : FilterAction.TYPE.IGNORE_MDC, view, key, mdcValue));
		}

		manager.add(subMenu);
	}

	/**
	 * Private, and called from both branches of build. It does nothing unless the two-argument
	 * constructor supplied a perspective, and then adds one IgnoreAction per IgnoreAction.Type
	 * value.
	 */
	private void fillIgnoreContextMenu(IMenuManager manager)
	{
		if (perspectiveVO == null)
		{
			return;
		}

		MenuManager subMenu = new MenuManager("Permanently ignore...");

		for (IgnoreAction.Type type : IgnoreAction.Type.values())
		{
			subMenu.add(new IgnoreAction(view, perspectiveVO, type));
		}

		manager.add(subMenu);
	}

	/**
	 * Domain, host, logger and thread entries are always added, and the thread entry appears even
	 * when the event has no thread name. Component and tag entries appear only when the models
	 * find one for the event.
	 */
	public void fillFollowContextMenu(IMenuManager manager, LoggingEventVO drillEvent)
	{
		manager.add(new Separator("additions"));

		MenuManager subMenu = new MenuManager("Follow in real time...");

		subMenu.add(new FollowEventAction(drillEvent, EventAttribute.domainName.name(), null));
		subMenu.add(new FollowEventAction(drillEvent, EventAttribute.hostName.name(), null));
		subMenu.add(new FollowEventAction(drillEvent, EventAttribute.loggerName.name(), null));
		subMenu.add(new FollowEventAction(drillEvent, EventAttribute.threadName.name(), null));

		// component
		ComponentModel component = ComponentsModel.getInstance().getComponentModel(drillEvent);
		if (component != null)
		{
			subMenu.add(new FollowEventAction(drillEvent, component));
		}

		// tag
		TagVO tag = TagsModel.getInstance().findOne(drillEvent);
		if (tag != null)
		{
			subMenu.add(new FollowEventAction(drillEvent, tag));
		}

		// mdc
		if (!MdcMap.getNames().isEmpty())
		{
			subMenu.add(new Separator("additions"));
		}

		for (String name : MdcMap.getNames())
		{
			String value = drillEvent.getProperty(name);
			if (StringUtils.hasText(value))
			{
				subMenu.add(new FollowEventAction(drillEvent, name, null));
			}
		}

		manager.add(subMenu);
	}

	/**
	 * Only called from build for a single row, in client mode with the database enabled. The tag,
	 * component and time zone are looked up once and shared by every entry below.
	 */
	protected void fillDrillContextMenu(IMenuManager manager, LoggingEventVO drillEvent)
	{
		TagVO tag = TagsModel.getInstance().findOne(drillEvent);
		ComponentModel component = ComponentsModel.getInstance().getComponentModel(drillEvent);
		TimeZone tz = view.getTimeZone();

		// "Identical events" entries use the shortest constructor, with no attribute, tag or
		// component. Each of the three fetch submenus offers the same nine ranges, from 15 seconds
		// to 1 day.
		MenuManager subMenu = new MenuManager("Fetch identical events in range of...");
		subMenu.add(new QueryDrillDownAction(drillEvent, TimeRange.RANGE_15_SEC, tz));
		subMenu.add(new QueryDrillDownAction(drillEvent, TimeRange.RANGE_1_MIN, tz));
		subMenu.add(new QueryDrillDownAction(drillEvent, TimeRange.RANGE_5_MIN, tz));
		subMenu.add(new QueryDrillDownAction(drillEvent, TimeRange.RANGE_30_MIN, tz));
		subMenu.add(new QueryDrillDownAction(drillEvent, TimeRange.RANGE_1_HOUR, tz));
		subMenu.add(new QueryDrillDownAction(drillEvent, TimeRange.RANGE_2_HOURS, tz));
		subMenu.add(new QueryDrillDownAction(drillEvent, TimeRange.RANGE_4_HOURS, tz));
		subMenu.add(new QueryDrillDownAction(drillEvent, TimeRange.RANGE_8_HOURS, tz));
		subMenu.add(new QueryDrillDownAction(drillEvent, TimeRange.RANGE_1_DAY, tz));
		manager.add(subMenu);

		if (tag != null)
		{
			subMenu = new MenuManager(String.format("Fetch tag '%s' in range of...", tag.getName()));
			// The tag submenu passes a null component and the tag. The component submenu below
			// does the reverse, passing the component and a null tag.
			subMenu.add(new QueryDrillDownAction(drillEvent, null, tag, TimeRange.RANGE_15_SEC, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, null, tag, TimeRange.RANGE_1_MIN, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, null, tag, TimeRange.RANGE_5_MIN, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, null, tag, TimeRange.RANGE_30_MIN, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, null, tag, TimeRange.RANGE_1_HOUR, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, null, tag, TimeRange.RANGE_2_HOURS, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, null, tag, TimeRange.RANGE_4_HOURS, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, null, tag, TimeRange.RANGE_8_HOURS, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, null, tag, TimeRange.RANGE_1_DAY, tz));
			manager.add(subMenu);
		}

		if (component != null)
		{
			subMenu = new MenuManager(String.format("Fetch component '%s' in range of...", component.getName()));
			subMenu.add(new QueryDrillDownAction(drillEvent, component, null, TimeRange.RANGE_15_SEC, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, component, null, TimeRange.RANGE_1_MIN, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, component, null, TimeRange.RANGE_5_MIN, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, component, null, TimeRange.RANGE_30_MIN, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, component, null, TimeRange.RANGE_1_HOUR, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, component, null, TimeRange.RANGE_2_HOURS, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, component, null, TimeRange.RANGE_4_HOURS, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, component, null, TimeRange.RANGE_8_HOURS, tz));
			subMenu.add(new QueryDrillDownAction(drillEvent, component, null, TimeRange.RANGE_1_DAY, tz));
			manager.add(subMenu);
		}

		// drills
		manager.add(new Separator("additions"));

		// The before, after and range submenus each call makeDrillMenu once for each of nine
		// ranges. Each call adds a nested submenu named after its range.
		subMenu = new MenuManager("What happened before..");
		makeDrillMenu(subMenu, drillEvent, TimeRange.BEFORE_15_SEC);
		makeDrillMenu(subMenu, drillEvent, TimeRange.BEFORE_1_MIN);
		makeDrillMenu(subMenu, drillEvent, TimeRange.BEFORE_5_MIN);
		makeDrillMenu(subMenu, drillEvent, TimeRange.BEFORE_30_MIN);
		makeDrillMenu(subMenu, drillEvent, TimeRange.BEFORE_1_HOUR);
		makeDrillMenu(subMenu, drillEvent, TimeRange.BEFORE_2_HOURS);
		makeDrillMenu(subMenu, drillEvent, TimeRange.BEFORE_4_HOURS);
		makeDrillMenu(subMenu, drillEvent, TimeRange.BEFORE_8_HOURS);
		makeDrillMenu(subMenu, drillEvent, TimeRange.BEFORE_1_DAY);
		manager.add(subMenu);

		subMenu = new MenuManager("What happened after..");
		makeDrillMenu(subMenu, drillEvent, TimeRange.AFTER_15_SEC);
		makeDrillMenu(subMenu, drillEvent, TimeRange.AFTER_1_MIN);
		makeDrillMenu(subMenu, drillEvent, TimeRange.AFTER_5_MIN);
		makeDrillMenu(subMenu, drillEvent, TimeRange.AFTER_30_MIN);
		makeDrillMenu(subMenu, drillEvent, TimeRange.AFTER_1_HOUR);
		makeDrillMenu(subMenu, drillEvent, TimeRange.AFTER_2_HOURS);
		makeDrillMenu(subMenu, drillEvent, TimeRange.AFTER_4_HOURS);
		makeDrillMenu(subMenu, drillEvent, TimeRange.AFTER_8_HOURS);
		makeDrillMenu(subMenu, drillEvent, TimeRange.AFTER_1_DAY);
		manager.add(subMenu);

		subMenu = new MenuManager("What happened in range of..");
		makeDrillMenu(subMenu, drillEvent, TimeRange.RANGE_15_SEC);
		makeDrillMenu(subMenu, drillEvent, TimeRange.RANGE_1_MIN);
		makeDrillMenu(subMenu, drillEvent, TimeRange.RANGE_5_MIN);
		makeDrillMenu(subMenu, drillEvent, TimeRange.RANGE_30_MIN);
		makeDrillMenu(subMenu, drillEvent, TimeRange.RANGE_1_HOUR);
		makeDrillMenu(subMenu, drillEvent, TimeRange.RANGE_2_HOURS);
		makeDrillMenu(subMenu, drillEvent, TimeRange.RANGE_4_HOURS);
		makeDrillMenu(subMenu, drillEvent, TimeRange.RANGE_8_HOURS);
		makeDrillMenu(subMenu, drillEvent, TimeRange.RANGE_1_DAY);
		manager.add(subMenu);
	}

	/**
	 * Builds one nested submenu for a range. It has fixed entries for domain, host, logger, thread
	 * and message, then one entry per MDC name for which the event has a non-blank value. It ends
	 * with an entry whose attribute is null.
	 */
	private void makeDrillMenu(IMenuManager parent, LoggingEventVO drillEvent, TimeRange range)
	{
		MenuManager menu = new MenuManager(range.toString());

		// The time zone is read from the view on each call, so each range submenu uses the view's
		// current time zone.
		TimeZone tz = view.getTimeZone();

		menu.add(new QueryDrillDownAction(drillEvent, EventAttribute.domainName.name(), range, tz, null));
		menu.add(new QueryDrillDownAction(drillEvent, EventAttribute.hostName.name(), range, tz, null));
		menu.add(new QueryDrillDownAction(drillEvent, EventAttribute.loggerName.name(), range, tz, null));
		menu.add(new QueryDrillDownAction(drillEvent, EventAttribute.threadName.name(), range, tz, null));
		menu.add(new QueryDrillDownAction(drillEvent, EventAttribute.message.name(), range, tz, null));

		menu.add(new Separator("additions"));
		for (String mdc : MdcMap.getNames())
		{
			String value = drillEvent.getProperty(mdc);
			if (StringUtils.hasText(value))
			{
				menu.add(new QueryDrillDownAction(drillEvent, mdc, range, tz, null));
			}
		}

		menu.add(new Separator("additions"));
		// This entry is added last, after its own separator, and passes a null attribute, unlike
		// the entries above it, which each name one attribute.
		menu.add(new QueryDrillDownAction(drillEvent, null, range, tz, null));

		parent.add(menu);
	}
}
