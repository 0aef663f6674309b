/*
 * Raises or lowers the font height of the active workbench part by howmuch and saves the result in
 * the current theme's preferences. The part must implement Fontable and return a font ID
 * registered in the application's font registry. If there is no page, part, Fontable, ID or
 * registered font, the method returns without doing anything. The registry is updated first, and
 * the preference is written and saved only when its stored string differs.
 */
package com.braterio.logfaces.client.utils;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Fontable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.themes.ThemeElementHelper;
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

/**
 * Changes the font size of the active part and persists it in the theme preferences.
 */
public class FontChanger {

	private static Logger log = LogManager.getLogger(FontChanger.class);

	public static void change(int howmuch) {
		FontRegistry freg = Application.getFontRegistry();
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			return;
		}

		IWorkbenchPart part = page.getActivePart();
		if (part == null) {
			return;
		}

		if (!(part instanceof Fontable)) {
			return;
		}

		String fid = ((Fontable) part).getFontID();
		if (fid == null) {
			return;
		}

		Font font = freg.get(fid);
		if (font == null) {
			return;
		}

		try {
			// Pitch it up
			//
			FontData[] fd = font.getFontData();
			// Every FontData entry gets the same delta, so heights of 10 with howmuch -2 become 8;
			// no lower bound is checked here.
			for (FontData d : fd) {
				d.setHeight(d.getHeight() + howmuch);
			}
			// Putting the modified array back under fid replaces the registry's font for that ID.
			freg.put(fid, fd);

			// Persist it
			//
			IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
			ITheme currentTheme = themeManager.getCurrentTheme();
			String key = ThemeElementHelper.createPreferenceKey(currentTheme, fid);
			IPreferenceStore store = PrefUtil.getInternalPreferenceStore();
			String fdString = PreferenceConverter.getStoredRepresentation(fd);
			String storeString = store.getString(key);
			// Comparing against the stored string skips a preference save when nothing changed.
			if (!fdString.equals(storeString)) {
				store.setValue(key, fdString);
				PrefUtil.savePrefs();
			}
		} catch (Exception e) {
			// Failures while resizing or persisting are only logged, so the caller never sees
			// them.
			log.error(e.getMessage(), e);
		}
	}

}
