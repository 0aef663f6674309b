/*
 * Starts and stops the Eclipse RCP client and holds shared static helpers. start creates the
 * display, loads the plugin's configuration-scope preference node into a static field, then blocks
 * in the workbench loop until it closes, and afterwards terminates the LfsConnector and disposes
 * the display on every exit path. isServerMode and getPrefs read that stored node, so start must
 * have run before they are called. The other helpers handle a saved column mask, a Windows check
 * and a throttled sound cue.
 */
package com.braterio.logfaces.client;

import com.braterio.logfaces.client.net.LfsConnector;

import java.io.InputStream;
import java.util.BitSet;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

/**
 * The following class is the "main" class for lfs client plugin.
 * 
 */
public class Application implements IApplication
{

	public static final String PLUGIN_ID = "com.braterio.logfaces.client.plugin";

	private static long lastNudge;
	private static IEclipsePreferences prefs;

	@Override
	public Object start(IApplicationContext context) throws Exception
	{
		Display display = PlatformUI.createDisplay();

		prefs = new ConfigurationScope().getNode(PLUGIN_ID);
		
		try
		{
			prefs.flush();
			// Blocks until the workbench closes; a restart request maps to EXIT_RESTART, anything
			// else to EXIT_OK, and any throwable to EXIT_RELAUNCH.
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			if (returnCode == PlatformUI.RETURN_RESTART)
				return IApplication.EXIT_RESTART;
			else
				return IApplication.EXIT_OK;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return IApplication.EXIT_RELAUNCH;
		}
		finally
		{
			LfsConnector.getInstance().terminate();
			display.dispose();
		}
	}

	@Override
	public void stop()
	{
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null)
			return;
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable()
		{
			public void run()
			{
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}

	public static BitSet getDefaultColumns()
	{
		// A missing mask defaults to Long.MAX_VALUE, whose low nine bits are all set, so every
		// column is on; bit 8 (value 256) maps to column 0 and bit 0 to column 8.
		long m = new ConfigurationScope().getNode(PLUGIN_ID).getLong("lastColumnsMask", Long.MAX_VALUE);
		BitSet b = new BitSet(9);
		long bit = 256;

		for (int i = 0; i < 9; i++)
		{
			if ((m & bit) == bit)
				b.set(i);
			bit = bit >> 1;
		}
		return b;
	}

	public static void saveDefaultColumns(BitSet b)
	{
		IEclipsePreferences prefs = new ConfigurationScope().getNode(PLUGIN_ID);
		long m = 0;

		// Each step shifts left before adding the bit, so column 0 ends at bit 8, matching
		// getDefaultColumns; columns {0, 8} give 256 + 1 = 257.
		for (int i = 0; i < 9; i++)
		{
			m = m << 1;
			if (b.get(i))
				m |= 1;
		}

		prefs.putLong("lastColumnsMask", m);
	}

	public static void nudge()
	{
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				// lastNudge is read and written only inside this runnable on the UI thread, so
				// sounds requested within 5000 ms of the last one are dropped.
				if (System.currentTimeMillis() - lastNudge < 5000)
					return; // throtling to one per 5 seconds

				lastNudge = System.currentTimeMillis();
				try
				{
					InputStream is = Application.class.getResourceAsStream("/nudge.wav");
					AudioStream as = new AudioStream(is);
					AudioPlayer.player.start(as);
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	public static boolean isWindows()
	{
		String os = System.getProperty("os.name");
		if (os != null)
		{
			if (os.indexOf("Windows") != -1)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public static boolean isServerMode()
	{
		return prefs.getBoolean("server_mode", false);
	}

	
	public static IEclipsePreferences getPrefs()
	{
		return prefs;
	}
}
