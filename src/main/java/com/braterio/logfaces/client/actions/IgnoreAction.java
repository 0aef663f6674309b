/*
 * Excludes the values of selected log view rows from a perspective's criteria. Each instance is
 * bound to one view, one perspective and one Type. run collects the chosen attribute from every
 * selected row's LoggingEventVO into a set. It then appends a negative condition for each value to
 * every rule of the perspective criteria, sends the changed criteria to the server, reapplies them
 * to the view's model and refreshes the table.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.net.NotConnectedException;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.actions.ActionFactory;

/**
 * takes a selected event and adds criteria to the perspective instance to exclude such events
 * 
 */
public class IgnoreAction extends Action implements ActionFactory.IWorkbenchAction {

	/**
	 * Which event attribute gets excluded; the constructor uses it to pick the label and icon, and
	 * run uses it to pick the matching ignore method.
	 */
	public enum Type { DOMAIN, HOST, LOGGER, PACKAGE, COMPONENT, THREAD, LOCATION }

	/**
	 * Perspective whose criteria rules receive the new conditions and whose name identifies it
	 * when the criteria are saved to the server.
	 */
	private PerspectiveVO vo;
	private LogView view;
	private Type type;

	public IgnoreAction(LogView view, PerspectiveVO vo, Type type) {
		this.view = view;
		this.vo = vo;
		this.type = type;

        setId(getClass().getName());

		switch (type) {
		case DOMAIN:
			setText("selected domain(s)");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/domain.gif"));
			break;
		case HOST:
			setText("selected host(s)");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/host.gif"));
			break;
		case LOGGER:
			setText("selected logger(s)");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/class.gif"));
			break;
		case PACKAGE:
			setText("selected package(s)");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/package_obj.gif"));
			break;
		case COMPONENT:
			setText("selected component(s)");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/component.gif"));
			break;
		case THREAD:
			setText("selected thread(s)");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/trace_start.gif"));
			break;
		case LOCATION:
			setText("selected code location(s)");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_view.gif"));
			break;
		}
	}

	@Override
	public void run() {
		switch (type) {
		case DOMAIN: ignoreDomain(); break;
		case HOST: ignoreHost(); break;
		case LOGGER: ignoreLogger(); break;
		case PACKAGE: ignorePackage(); break;
		case COMPONENT: ignoreComponent(); break;
		case THREAD: ignoreThread(); break;
		case LOCATION: ignoreLocation(); break;
		}

		// The server copy is written before the local model is refiltered. saveToServer reports
		// its own failures in a dialog and its result is not checked here, so the view is
		// refiltered with the changed criteria even when the save failed.
		saveToServer();
		view.getModel().applyCriteria(vo.getCriteria());
		view.refresh(false);
	}

	public void dispose() { }

	/**
	 * Gathers the distinct domain names of the selected rows and adds one "domainName is not"
	 * condition per name to every rule. For example, three selected rows from two domains against
	 * criteria with two rules add four conditions. With no selection or no rules, nothing is
	 * added.
	 */
	private void ignoreDomain() {
		Set<String> ignored = new HashSet<>();
		for (TableItem item: view.getTableViewer().getTable().getSelection()) {
			LoggingEventVO event = (LoggingEventVO) item.getData();
			ignored.add(event.getDomainName());
		}

		for (Rule rule: vo.getCriteria().getRules()) {
			for (String domain: ignored) {
				rule.addCondition(EventAttribute.domainName, Operation.isnot, domain);
			}
		}
	}

	/**
	 * Same pattern as ignoreDomain, keyed on the host name of each selected row.
	 */
	private void ignoreHost() {
		Set<String> ignored = new HashSet<>();
		for (TableItem item: view.getTableViewer().getTable().getSelection()) {
			LoggingEventVO event = (LoggingEventVO) item.getData();
			ignored.add(event.getHostName());
		}

		for (Rule rule: vo.getCriteria().getRules()) {
			for (String host: ignored) {
				rule.addCondition(EventAttribute.hostName, Operation.isnot, host);
			}
		}
	}

	private void ignoreLogger() {
		Set<String> ignored = new HashSet<>();
		for (TableItem item: view.getTableViewer().getTable().getSelection()) {
			LoggingEventVO event = (LoggingEventVO) item.getData();
			ignored.add(event.getLoggerName());
		}

		for (Rule rule: vo.getCriteria().getRules()) {
			for (String ignore: ignored) {
				rule.addCondition(EventAttribute.loggerName, Operation.isnot, ignore);
			}
		}
	}

	/**
	 * Uses notcontains rather than isnot, so any logger whose name contains the selected package
	 * string is excluded, including loggers in packages nested under it.
	 */
	private void ignorePackage() {
		Set<String> ignored = new HashSet<>();
		for (TableItem item: view.getTableViewer().getTable().getSelection()) {
			LoggingEventVO event = (LoggingEventVO) item.getData();
			ignored.add(event.getLoggerNamePackage());
		}

		for (Rule rule: vo.getCriteria().getRules()) {
			for (String ignore: ignored) {
				rule.addCondition(EventAttribute.loggerName, Operation.notcontains, ignore);
			}
		}
	}

	private void ignoreThread() {
		Set<String> ignored = new HashSet<>();
		for (TableItem item: view.getTableViewer().getTable().getSelection()) {
			LoggingEventVO event = (LoggingEventVO) item.getData();
			ignored.add(event.getThreadName());
		}

		for (Rule rule: vo.getCriteria().getRules()) {
			for (String thread: ignored) {
				rule.addCondition(EventAttribute.threadName, Operation.isnot, thread);
			}
		}
	}

	/**
	 * ComponentsModel can map one row to several package names. They are all pooled into one set,
	 * and each is excluded from logger names with notcontains, so loggers anywhere inside those
	 * packages are hidden.
	 */
	private void ignoreComponent() {
		Set<String> ignored = new HashSet<>();
		ComponentsModel components = ComponentsModel.getInstance();
		for (TableItem item: view.getTableViewer().getTable().getSelection()) {
			LoggingEventVO event = (LoggingEventVO) item.getData();
			String[] packages = components.getPackageNames(event);
			ignored.addAll(Arrays.asList(packages));
		}

		for (Rule rule: vo.getCriteria().getRules()) {
			for (String pack: ignored) {
				rule.addCondition(EventAttribute.loggerName, Operation.notcontains, pack);
			}
		}
	}

	/**
	 * Only the method name is compared, so events from any class with a method of the same name
	 * are excluded too.
	 */
	public void ignoreLocation() {
		Set<String> ignored = new HashSet<>();
		for (TableItem item: view.getTableViewer().getTable().getSelection()) {
			LoggingEventVO event = (LoggingEventVO) item.getData();
			ignored.add(event.getLocMethodName());
		}

		for (Rule rule: vo.getCriteria().getRules()) {
			for (String method: ignored) {
				rule.addCondition(EventAttribute.locMethodName, Operation.isnot, method);
			}
		}
	}

	/**
	 * Pushes the perspective's current criteria to the server under the session id and the
	 * perspective name. A missing connection becomes a NotConnectedException so it passes through
	 * the same catch as remote errors and shows the same error dialog. Returns true only when
	 * setupPerspective returned without throwing.
	 */
	private boolean saveToServer() {
		try {
			LfsRemote connection = LfsConnector.getInstance().getConnection();
			if (connection == null) {
				throw new NotConnectedException();
			}

			connection.setupPerspective(LfsConnector.getInstance().getSid(), vo.getName(), vo.getCriteria());
			return true;

		} catch (Exception e) {
			MessageDialog.openError(null, "Operation failed", e.getMessage());
			return false;
		}
	}
}
