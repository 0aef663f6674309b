/*
 * Builds drill-down actions that each carry a PerspectiveVO describing a filter derived from a
 * logged event field, a component, a tag or a map location. Every constructor sets the action's
 * id, label and icon, plus the perspective's name and criteria. run then marks the perspective
 * activated, attaches the header array kept in the client context and opens the perspective in a
 * new log editor through a LogEditorInput. Because the perspective is a field, repeated runs of
 * one action reuse and update the same object.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.LogEditorInput;
import com.braterio.logfaces.client.gis.GisLocation;
import com.braterio.logfaces.client.model.ComponentModel;
import com.braterio.logfaces.client.model.LogHeaderInfoVO;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class FollowEventAction extends Action {
    private PerspectiveVO perspective = new PerspectiveVO();

    /**
     * attribute names the event field to follow. For the throwable and message cases a non-empty
     * matchText replaces the event's own value, and for MDC attributes the name doubles as the key
     * read from the event's properties.
     */
    public FollowEventAction(LoggingEventVO drillEvent, String attribute, String matchText) {
        setId(getClass().getName());

        switch (EventAttribute.fromString(attribute)) {
            case hostName:
                setText(String.format("host '%s'", drillEvent.getHostName()));
                setImageDescriptor(MainPlugin.getImageDescriptor("icons/host.gif"));
                perspective.setName(drillEvent.getHostName());
                perspective.getCriteria()
                        .addRule().addCondition(attribute, Operation.is, drillEvent.getHostName());
                break;
            case domainName:
                setText(String.format("domain '%s'", drillEvent.getDomainName()));
                setImageDescriptor(MainPlugin.getImageDescriptor("icons/domain.gif"));
                perspective.setName(drillEvent.getDomainName());
                perspective.getCriteria()
                        .addRule().addCondition(attribute, Operation.is, drillEvent.getDomainName());
                break;
            case threadName:
                // Label and perspective name show the thread with "@" turned into a space, so
                // "worker@7" reads "worker 7", but the condition keeps the raw name so it compares
                // against the stored value.
                setText(String.format("thread '%s'", drillEvent.getThreadName().replace("@", " ")));
                setImageDescriptor(MainPlugin.getImageDescriptor("icons/trace_start.gif"));
                perspective.setName(drillEvent.getThreadName().replace("@", " "));
                perspective.getCriteria()
                        .addRule().addCondition(attribute, Operation.is, drillEvent.getThreadName());
                break;
            case loggerName:
                // The display uses the short logger name while the condition matches on the full
                // logger name.
                setText(String.format("logger '%s'", drillEvent.getLoggerNameShort()));
                setImageDescriptor(MainPlugin.getImageDescriptor("icons/class.gif"));
                perspective.setName(drillEvent.getLoggerNameShort());
                perspective.getCriteria()
                        .addRule().addCondition(attribute, Operation.is, drillEvent.getLoggerName());
                break;
            case throwableInfo:
                String exceptionClass = matchText != null && !matchText.isEmpty() ? matchText : drillEvent.getExceptionClass();
                // abbreviate caps the label at 16 characters: a longer text keeps its first 13
                // characters plus "...", so "java.lang.NullPointerException" shows as
                // "java.lang.Nul...".
                setText(StringUtils.abbreviate(exceptionClass, 16));
                setImageDescriptor(MainPlugin.getImageDescriptor("icons/thrown.gif"));
                perspective.setName(StringUtils.abbreviate(exceptionClass, 16));
                // Both conditions are chained onto a single rule, pairing the thrown flag with a
                // contains match on the chosen exception text.
                perspective.getCriteria()
                        .addRule()
                        .addCondition(EventAttribute.thrown, Operation.is, Boolean.TRUE)
                        .addCondition(attribute, Operation.contains, exceptionClass);
                break;
            case message:
                String msg = matchText != null && !matchText.isEmpty() ? matchText : drillEvent.getMessage();
                setText(StringUtils.abbreviate(msg, 16));
                setImageDescriptor(MainPlugin.getImageDescriptor("icons/textfield.gif"));
                perspective.setName(StringUtils.abbreviate(msg, 16));
                // Uses contains rather than is, so a message that merely includes the text also
                // matches.
                perspective.getCriteria()
                        .addRule()
                        .addCondition(attribute, Operation.contains, msg);
                break;
            case mdc:
                // Here the attribute string is the property key: for an attribute "user" the
                // event's "user" property is read and the label reads "user '<value>'".
                String mdcProp = drillEvent.getProperty(attribute);
                setText(String.format("%s '%s'", attribute, mdcProp));
                setImageDescriptor(MainPlugin.getImageDescriptor("icons/prop_ps.gif"));
                perspective.setName(mdcProp);
                perspective.getCriteria()
                        .addRule()
                        .addCondition(attribute, Operation.is, mdcProp);
        }

    }

    public FollowEventAction(LoggingEventVO drillEvent, ComponentModel component) {
        setId(getClass().getName());

        setText(String.format("component '%s'", component.getName()));
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/component.gif"));

        CriteriaFilter criteria = new JexlCriteria();
        // Adds one rule per package name, each matching loggers whose name contains that package;
        // a component with no packages produces criteria without rules.
        for (String pack : component.getPackageNames()) {
            criteria.addRule().addCondition(EventAttribute.loggerName, Operation.contains, pack);
        }
        perspective.setCriteria(criteria);
        perspective.setName(component.getName());
    }

    public FollowEventAction(LoggingEventVO drillEvent, TagVO tag) {
        setId(getClass().getName());

        setText(String.format("tag '%s'", tag.getName()));
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/tag.gif"));

        perspective.setCriteria(tag.getCriteria());
        perspective.setName(tag.getName());
    }

    public FollowEventAction(GisLocation location) {
        setId(getClass().getName());

        setText(String.format("Follow '%s' in real time", location.getIp()));
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/map.gif"));

        // The address is searched in the host name, the message and every MDC name known to
        // MdcMap, each as a separate rule with a contains match.
        CriteriaFilter criteria = new JexlCriteria();
        criteria.addRule().addCondition(EventAttribute.hostName, Operation.contains, location.getIp());
        criteria.addRule().addCondition(EventAttribute.message, Operation.contains, location.getIp());
        for (String mdcName : MdcMap.getNames()) {
            criteria.addRule().addCondition(mdcName, Operation.contains, location.getIp());
        }
        perspective.setCriteria(criteria);
        perspective.setName(String.format("Tracing %s", location.getIp()));
    }

    @Override
    public void run() {
        perspective.setActivated(true);
        // The cast requires the "headers" context variable to hold a LogHeaderInfoVO array,
        // otherwise it throws ClassCastException before any editor opens.
        perspective.setHeaders((LogHeaderInfoVO[]) Utils.getContextVariable("headers"));

        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

        LogEditorInput input = new LogEditorInput(perspective);

        IWorkbenchPage page = window.getActivePage();
        try {
            // A PartInitException is not rethrown; it is shown in an error dialog with no parent
            // shell, and the action simply ends.
            page.openEditor(input, "com.braterio.logfaces.client.LogEditor");
        } catch (PartInitException e) {
            MessageDialog.openError(null, "Operation failed", e.getMessage());
        }
    }

}
