/*
 * Builds a JIRA issue from log view rows. The first row's message, shortened to 60 characters,
 * prefills the summary in JiraIssueSubmitDialog. On OK, every row is formatted into a temporary
 * log file, which JiraJob sends as an attachment along with the summary, description and template
 * from the dialog.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.JiraIssueSubmitDialog;
import com.braterio.logfaces.client.jobs.JiraJob;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.LogEvent;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.actions.ActionFactory;

/**
 * forms a log report for selected log view rows and sends it to a preconfigured JIRA server
 * 
 */
public class JiraAction extends Action implements ActionFactory.IWorkbenchAction {

	/**
	 * Rows as passed to the constructor; run reads only these, never the table's current
	 * selection.
	 */
	private TableItem[] selection;

	public JiraAction(TableItem[] selection) {
		super("Send to JIRA..");
		this.selection = selection;

		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/jira.png"));
	}

	@Override
	public void run() {
		if (selection == null || selection.length == 0) {
			return;
		}

		Shell shell = Application.getShell();

		try {
			LoggingEventVO event = (LoggingEventVO) selection[0].getData();
			LogEvent first = event.toLoggingEvent();
			// abbreviate keeps at most 60 characters including the trailing ellipsis, so a
			// 100-character message becomes its first 57 characters plus three dots.
			String summary = StringUtils.abbreviate(first.getMessage().toString(), 60);

			JiraIssueSubmitDialog dialog = new JiraIssueSubmitDialog(shell, summary);
			if (dialog.open() != Dialog.OK) {
				return;
			}

			File attachment = File.createTempFile("lfs-", ".log");
			// The file is deleted only when the JVM exits, because the scheduled JiraJob can still
			// read it after run returns.
			attachment.deleteOnExit();

			FileUtils.write(attachment, Utils.formatEvents(selection, null), Charset.defaultCharset());

			JiraJob job = new JiraJob(dialog.getSummary(), dialog.getDescription(), dialog.getTemplate(), attachment);
	        job.setUser(true);
	        job.schedule();

		} catch (Exception ex) {
			MessageDialog.openError(shell, "Failed", ex.getMessage());
		}
	}

	public void dispose() { }
}
