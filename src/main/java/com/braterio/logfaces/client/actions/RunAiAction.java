/*
 * Sends a fixed prompt together with the selected log event to an AI fetch job. The constructor
 * copies the data of each selected table item as the events, and run() passes the prompt, the
 * originating view and the first event to FetchAiJob.
 */
package com.braterio.logfaces.client.actions;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.jobs.FetchAiJob;
import com.braterio.logfaces.server.core.LogEvent;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.TableItem;

public class RunAiAction extends Action {

    private LogView origin;
    private String prompt;

    /**
     * Filled once in the constructor; each item's data must be a LogEvent or the cast throws.
     */
    List<LogEvent> events = Lists.newArrayList();

    public RunAiAction(String prompt, LogView view, TableItem[] selection) {
        this.prompt = prompt;
        this.origin = view;
        this.setText(prompt);
        setToolTipText(prompt);
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/custom7.png"));
        setId(getClass().getName());

        // A null selection leaves the list empty, which makes run() do nothing.
        if (selection != null)
            for (TableItem item : selection)
                events.add((LogEvent) item.getData());
    }

    public void run() {
        if ((!events.isEmpty()) && prompt != null) {
            // Only the first selected event is sent, whatever the selection size.
            FetchAiJob.fetchContent(prompt, origin, events.get(0));
        }
    }

    public void dispose() {

    }
}
