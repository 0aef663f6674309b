/*
 * Copies the selected log table rows to the system clipboard as plain text. Each row's event is
 * formatted by a pattern layout in the chosen time zone and followed by its stack trace lines.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.TimeZone;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;

public class CopyToClipboardAction extends Action {

	/**
	 * The rows are captured when the action is built. run reads each row's data, which must be a
	 * LoggingEventVO.
	 */
	private TableItem[] selection;
	private TimeZone timeZone;

	public CopyToClipboardAction(TableItem[] selection, TimeZone timeZone) {
		this.selection = selection;
		this.timeZone = timeZone;
		
		setText("Copy to clipboard");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/copy.gif"));
		setId("com.braterio.logfaces.client.plugin.copy");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.copy");
		setEnabled(true);
	}

	@Override
	public void run() {
		StringBuffer buff = new StringBuffer();
		Layout layout = Utils.makePatternLayout(timeZone);

		for (TableItem item : selection) {
			LoggingEvent event = ((LoggingEventVO)item.getData())
					.toLoggingEvent();
			String line = layout.format(event);
			// This is null when the event carries no throwable. Otherwise each string is appended
			// with a trailing newline after the formatted event line.
			String[] thrown = event.getThrowableStrRep();
			buff.append(line);
			if (thrown != null) {
				for (String th : thrown) {
					buff.append(String.format("%1$s\n", th));
				}
			}
		}
        // The clipboard holds native resources, so it is disposed in finally even when setting its
        // contents fails.
        Clipboard cb = new Clipboard(Display.getDefault());
        TextTransfer textTransfer = TextTransfer.getInstance();
        try {
            cb.setContents(new Object[] { buff.toString() }, new Transfer[] { textTransfer });
        } finally {
            cb.dispose();
        }

	}
}
