package com.braterio.logfaces.server.admin.models;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.edition.PairingManager;

import java.util.List;

/**
 * Represents a menu to be shown in templates
 * Usage:
 *    create menu:   Map<String, Object> params = new HashMap<String, Object>();
 *                   params.put("menu", MenuModel.build(PageType.tools));
 */
public class MenuModel {

	/* menu items */
	private List menu;
	
	/*
	 * builds menu
	 */
	public static List build(PageType active) {
		// Only the item list is returned; the model instance itself is not kept.
		return new MenuModel(active).menu;
	}
	
	/*
	 * constructor
	 */
	private MenuModel(PageType active) {
		// With server pairs, only connectivity, license and status are listed. Items always keep
		// this order, and a header for the active page is added last.
		boolean usePairs = PairingManager.getInstance().hasServerPairs();

		menu = Lists.newArrayList();
		
		// connectivity
		menu.add(new MenuItem(PageType.connectivity, PageType.connectivity.equals(active)));
		
		// security
		if (!usePairs) {
			menu.add(new MenuItem(PageType.security, PageType.security.equals(active)));
		}

		// storage
		if (!usePairs) {
			// The database page is listed only for storage that is not external.
			if (!ConfigManager.getInstance().getStorageType().isExternal()) {
				menu.add(new MenuItem(PageType.database, PageType.database.equals(active)));
			}
		}
		
		// context
		if (!usePairs) {
				menu.add(new MenuItem(PageType.context, PageType.context.equals(active)));
		}
		
		// notifications
		if (!usePairs) {
				menu.add(new MenuItem(PageType.notifications, PageType.notifications.equals(active)));
		}
		
		// license
		menu.add(new MenuItem(PageType.license, PageType.license.equals(active)));
		
		// tools
		if (!usePairs) {
			menu.add(new MenuItem(PageType.tools, PageType.tools.equals(active)));
		}
		
		// status
		menu.add(new MenuItem(PageType.status, PageType.status.equals(active)));
		
		// adds header
		menu.add(new MenuItem(active));
	}
}
