/*
 * Turns one logging event from a Filterable into a menu action on the view filter. FOCUS types
 * keep only the events that match the event's value, and IGNORE types drop them. The constructor
 * reads the event and the view filter once and sets the label, the icon and the view column the
 * filter belongs to. run adds one matcher, is or isnot, to that shared filter and then asks the
 * Filterable to reapply it for that column. MDC and tag filters need their own constructors, which
 * supply the MDC index and value or the tag.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Filterable;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.filters.AttributeMatcher;
import com.braterio.logfaces.client.model.filters.ComponentMatcher;
import com.braterio.logfaces.client.model.filters.LogViewFilter;
import com.braterio.logfaces.client.model.filters.PropertyMatcher;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.ui.actions.ActionFactory;

public class FilterAction extends Action implements ActionFactory.IWorkbenchAction {
	private LoggingEventVO event;
	private LogViewFilter filter;
	private Filterable filterable;
	private TYPE type;
	private String mdcValue;
	private int mdcIndex;
	private int column;
	private TagVO tag;
	private ComponentsModel components = ComponentsModel.getInstance();

	public FilterAction(TYPE type, Filterable filterable) {
		this.setId(this.getClass().getName());
		this.type = type;
		this.filterable = filterable;
		// These references are read once here; run uses them instead of asking the Filterable
		// again.
		event = filterable.getFilterEvent();
		filter = filterable.getViewFilter();
		// column is the view column index the filter applies to
		switch (type) {
			case FOCUS_HOST:
			case IGNORE_HOST:
				this.setText("from this host (" + event.getHostName() + ")");
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/host.gif"));
				column = 4;
				break;
			case FOCUS_DOMAIN:
			case IGNORE_DOMAIN:
				this.setText("from this domain (" + event.getDomainName() + ")");
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/domain.gif"));
				column = 5;
				break;
			case FOCUS_COMPONENT:
			case IGNORE_COMPONENT:
				this.setText("from this component (" + components.getComponent(event) + ")");
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/component.gif"));
				column = 6;
				break;
			case FOCUS_LOGGER:
			case IGNORE_LOGGER:
				// The label shows the short logger name, but run matches on the full logger name.
				this.setText("from this logger (" + event.getLoggerNameShort() + ")");
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/class.gif"));
				column = 7;
				break;
			case FOCUS_THREAD:
			case IGNORE_THREAD:
				this.setText("from this thread (" + event.getThreadName() + ")");
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/trace_start.gif"));
				column = 8;
				break;
			case FOCUS_MESSAGE:
			case IGNORE_MESSAGE:
				this.setText("containing this text...");
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_edit.gif"));
				column = 12;
				break;
			case FOCUS_TAG:
			case IGNORE_TAG:
				// The "tags" property is read as a String; the tag constructor replaces this label.
				this.setText("tagged (" + event.getProperties().get("tags") + ")");
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/component.gif"));
				column = 1;
				break;
			// The MDC types land here, so their label and column stay unset until the MDC
			// constructor fills them in.
			default:
				break;
		}
	}


	public FilterAction(TYPE type, Filterable filterable, int mdcIndex, String mdcValue) {
		this(type, filterable);
		this.mdcIndex = mdcIndex;
		this.mdcValue = mdcValue;
		// MDC columns follow the message column
		this.column = 12 + mdcIndex + 1;
		// This replaces the label and icon set by the base constructor; MdcMap supplies the
		// display name for the index.
		this.setText(String.format("where %s is '%s'", MdcMap.getName(mdcIndex), mdcValue));
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/prop_ps.gif"));
	}


	public FilterAction(TYPE type, Filterable filterable, TagVO tag) {
		this(type, filterable);
		// run compares this tag's name with the tags property, so the chosen tag decides the
		// match, not the event's own tags value.
		this.column = 1;
		this.tag = tag;
		this.setText(String.format("tagged as '%s'", tag.getName()));
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/tag.gif"));
	}


	@Override
	public void run() {
		switch (type) {
			case FOCUS_HOST:
				filter.addMatcher(new AttributeMatcher(EventAttribute.hostName, Operation.is, event.getHostName()));
				break;
			case FOCUS_MDC:
				filter.addMatcher(new PropertyMatcher(Operation.is, MdcMap.getName(mdcIndex), mdcValue));
				break;
			case FOCUS_DOMAIN:
				filter.addMatcher(new AttributeMatcher(EventAttribute.domainName, Operation.is, event.getDomainName()));
				break;
			case FOCUS_COMPONENT:
				filter.addMatcher(new ComponentMatcher(Operation.is, components.getComponent(event)));
				break;
			case FOCUS_LOGGER:
				filter.addMatcher(new AttributeMatcher(EventAttribute.loggerName, Operation.is, event.getLoggerName()));
				break;
			case FOCUS_THREAD:
				filter.addMatcher(new AttributeMatcher(EventAttribute.threadName, Operation.is, event.getThreadName()));
				break;
			case FOCUS_MESSAGE:
				String match = askForMessage();
				if (match != null) {
					// The user's text is wrapped in wildcards, so timeout becomes *timeout* and
					// matches anywhere in the message. A cancelled prompt adds no matcher.
					filter.addMatcher(new AttributeMatcher(EventAttribute.message, Operation.is, String.format("*%s*", match)));
				}
				break;
			case FOCUS_TAG:
				filter.addMatcher(new PropertyMatcher(Operation.is, "tags", tag.getName()));
				break;
			case IGNORE_HOST:
				filter.addMatcher(new AttributeMatcher(EventAttribute.hostName, Operation.isnot, event.getHostName()));
				break;
			case IGNORE_MDC:
				filter.addMatcher(new PropertyMatcher(Operation.isnot, MdcMap.getName(mdcIndex), mdcValue));
				break;
			case IGNORE_DOMAIN:
				filter.addMatcher(new AttributeMatcher(EventAttribute.domainName, Operation.isnot, event.getDomainName()));
				break;
			case IGNORE_COMPONENT:
				filter.addMatcher(new ComponentMatcher(Operation.isnot, components.getComponent(event)));
				break;
			case IGNORE_LOGGER:
				filter.addMatcher(new AttributeMatcher(EventAttribute.loggerName, Operation.isnot, event.getLoggerName()));
				break;
			case IGNORE_THREAD:
				filter.addMatcher(new AttributeMatcher(EventAttribute.threadName, Operation.isnot, event.getThreadName()));
				break;
			case IGNORE_MESSAGE:
				String mess = askForMessage();
				if (mess != null) {
					filter.addMatcher(new AttributeMatcher(EventAttribute.message, Operation.isnot, String.format("*%s*", mess)));
				}
				break;
			case IGNORE_TAG:
				filter.addMatcher(new PropertyMatcher(Operation.isnot, "tags", tag.getName()));
				break;
			default:
				return;
		}
		// Every enum constant has its own case, so each run reaches this call, even after a
		// cancelled message prompt.
		filterable.applyFilter(column);
	}


	private String askForMessage() {
		String prompt = type == TYPE.FOCUS_MESSAGE ? "Include messages containing (use * wildcard for partial matching):" : "Ignore messages containing (use * wildcard for partial matching):";
		String text = event.getMessage();
		// The starting text is the event's message. A message of 80 or more characters is cut to
		// its first 79 characters plus ..., so a 120-character message shows as 79 characters and
		// an ellipsis.
		text = text.length() < 80 ? text : text.subSequence(0, 79) + "...";
		InputDialog dialog = new InputDialog(null, "Match message text", prompt, text, null);
		dialog.open();
		// Any return code other than 0, the OK code, counts as cancel and gives null; otherwise
		// the edited text is returned unchanged.
		if (dialog.getReturnCode() != 0) {
			return null;
		}
		return dialog.getValue();
	}


	/**
	 * Required by IWorkbenchAction; this action keeps nothing that needs releasing.
	 */
	public void dispose() {
	}

	/**
	 * Each FOCUS constant has an IGNORE twin that builds the same matcher with isnot instead of
	 * is.
	 */
	public enum TYPE {
		// focus on
		FOCUS_HOST,
		FOCUS_MDC,
		FOCUS_DOMAIN,
		FOCUS_COMPONENT,
		FOCUS_LOGGER,
		FOCUS_THREAD,
		FOCUS_MESSAGE,
		FOCUS_TAG,
		// hide / ignore
		IGNORE_HOST,
		IGNORE_MDC,
		IGNORE_DOMAIN,
		IGNORE_COMPONENT,
		IGNORE_LOGGER,
		IGNORE_THREAD,
		IGNORE_MESSAGE,
		IGNORE_TAG
	}
}
