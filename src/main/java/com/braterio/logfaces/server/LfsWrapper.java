/*
 * Lets the Tanuki service wrapper run the server: main hands an instance to WrapperManager, which
 * then calls start, stop and controlEvent. With "update" as the first argument, start only
 * installs updates and returns. Otherwise it starts LfsServer with args[0] as home. A null return
 * means success and 2 means failure. In update mode stop leaves LfsServer alone and returns the
 * exit code unchanged.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.updates.LfsInstaller;
import com.braterio.logfaces.server.util.Revision;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * This is a Tanuki wrapper implementation that allows logFaces to run as a service.
 */
public class LfsWrapper implements WrapperListener
{
	private static final Logger logger = LogManager.getLogger(LfsWrapper.class.getName());
	private boolean updateMode;
	
	@Override
	public Integer start(String[] args)
	{
		try
		{
			// Always set here, so LfsServer.start, which only sets lfs.inst when it is absent,
			// keeps this canonical parent path.
			System.setProperty("lfs.inst", new File("..").getCanonicalPath().toString());

			if (args.length > 0 && args[0].equals("update"))
			{
				updateMode = true;
				
				String sparent = "..";
				
				// A home argument counts only with exactly two arguments; a value still holding
				// the LFS_HOME placeholder falls back to "..".
				if (args.length == 2)
				{
					sparent = args[1];
					if (sparent.contains("LFS_HOME"))
						sparent = "..";
				}
				
				System.setProperty("lfs.home", sparent);
				EnvironmentPaths.getLogger(LfsWrapper.class.getName(), "lfs_server.log");
				
				LfsInstaller.getInstance().installUpdates();
				
				return null;
			}
			
			// Needs at least one argument; with none, args[0] throws and the catch returns 2.
			LfsServer.getInstance().start(args[0]);
			
			WrapperManager.setConsoleTitle("logFaces engine " + Revision.getRevision().toString());
			
			logger.trace("wrapper is started");
			
			return null;
		}
		catch (Exception e)
		{			
			e.printStackTrace();
			
			return 2;
		}
	}

	@Override
	public int stop(int exitCode)
	{
		try
		{
			logger.info("exiting, code = " + exitCode);
			
			if (!updateMode)
				LfsServer.getInstance().stop();
		}
		catch (Exception e)
		{
			// just ignore while shutting down
		}
		
		return exitCode;
	}
	
	@Override
	public void controlEvent(int event)
	{
		// Handles console events only outside the native wrapper; WrapperManager.stop(0) leads
		// back to stop(0) above.
		if (!WrapperManager.isControlledByNativeWrapper())
		{
			// We are not being controlled by the Wrapper, so handle the event ourselves.
			if ((event == WrapperManager.WRAPPER_CTRL_C_EVENT)
					|| (event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT)
					|| (event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT))
			{
				WrapperManager.stop(0);
			}
		}
	}
	
	@SuppressWarnings("unused")
	public static void main(String[] args)
	{
		WrapperManager.start(new LfsWrapper(), args);
	}
}
