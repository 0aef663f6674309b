/*
 * Imports a data file into a server domain as a background job and reports the counts to the user.
 * run picks the importer by file extension, runs it, and asks the connector to reload the
 * repository. It then shows an importer error as a popup, stays silent if the import was canceled,
 * and otherwise opens a dialog on the display thread. The dialog is an error when zero records
 * were imported, a warning when some failed, and information otherwise, with imported and failed
 * counts and elapsed seconds.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * A job to import data files.
 * 
 */
public class ImportDataJob extends Job
{
	/**
	 * Created in run and read later by the asyncExec runnable, which is why it is a field.
	 */
	private Importer importer;
	private String fileName;
	private String domain;
	
	/**
	 * Constructor
	 * 
	 * @param fileName to import data from
	 * @param domain to import data to
	 */
	public ImportDataJob(String fileName, String domain)
	{
		super("Importing");
		this.fileName = fileName;
		this.domain = domain;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		// A file name ending with the ".xml" extension goes to XmlImporter.
		// All others are read as binary.
		if(fileName.endsWith(".xml"))
			importer = new XmlImporter(new File(fileName), domain);
		else
			importer = new BinaryImporter(new File(fileName), domain);
		
		// Taken before the import, so elapsed time covers both the import and the repository
		// reload.
		long startTime = System.currentTimeMillis();
		
		try
		{
			// Skipped when run throws, since the exception jumps straight to the catch.
			importer.run(monitor);
			LfsConnector.getInstance().reloadRepository();
		} 
		catch (Exception ex)
		{
			// Exceptions from run are only printed; what the user sees depends on getLastError
			// below.
			ex.printStackTrace();
		}
		
		Throwable error = importer.getLastError();
		
		// The error check comes before cancel, so a canceled import with an error still shows the
		// popup.
		if(error != null)
			Utils.displayPopup("Import failed", 
					error.getMessage() == null ? error.toString() : error.getMessage(),
					true);
		
		else if(monitor.isCanceled())
			return Status.OK_STATUS;		
		
		else 
		{
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					if(importer.getImported() == 0)
						MessageDialog.openError(Application.getShell(), "No data was imported", 
							"Nothing could be imported from specified file.\n\n" +
							"1) Please check the validity of data in the file.\n" +
							"2) Please check LFS internal log for more details.");
					else
					{
						// Seconds use integer division, so 1999 ms shows as 1 sec; the time is
						// measured when the dialog runs, not when the import ended.
						String msg = String.format("Records imported: %d%nRecords failed: %d%nOperation time: %d sec", 
								importer.getImported(), importer.getFailed(), (System.currentTimeMillis() - startTime)/1000);
						
						if(importer.getFailed() > 0)
							MessageDialog.openWarning(Application.getShell(), "Some records didn't get imported", msg);
						else
							MessageDialog.openInformation(Application.getShell(), "Data is imported successfully", msg);
					}
				}
			});			
		}
		
		return Status.OK_STATUS;
	}
}
