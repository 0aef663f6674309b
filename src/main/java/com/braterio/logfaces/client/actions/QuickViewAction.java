/*
 * Opens a log editor on a client-only perspective built from nodes selected in the repository
 * view. run() checks the connection and the selection, names the perspective, and then builds its
 * criteria with one or more rules per selected node. Each rule requires at least the chosen level
 * plus the node's domain, package, logger, host or component filter.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.editors.LogEditorInput;
import com.braterio.logfaces.client.model.ComponentModel;
import com.braterio.logfaces.client.model.ComponentPackageModel;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.RepositoryDomainModel;
import com.braterio.logfaces.client.model.RepositoryHostModel;
import com.braterio.logfaces.client.model.RepositoryLoggerModel;
import com.braterio.logfaces.client.model.RepositoryPackageModel;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.prefs.PersistentCounter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * name is set by run() before makeQuickPerspective reads it, so that order must be kept.
 */
public class QuickViewAction extends Action {
    private LfsLevel level;
    private String name;

    /**
     * Captured at construction; later changes to the view's selection are not seen.
     */
    private IStructuredSelection selection;

    /**
     * Creates an action opening a perspective for the selected nodes at the given level
     * 
     * @param selection
     *            selection from the RepositoryView
     */
    public QuickViewAction(IStructuredSelection selection, LfsLevel level) {
        // The menu text and icon both come from the level, the icon from the event style for its
        // int level.
        super("Create " + level.toString() + " perspective");
        this.level = level;
        this.selection = selection;
        setImageDescriptor(EventStyles.getInstance().getStyle(level.intLevel()).getImageDescriptor());
    }

    /**
     * Each failure is reported in a dialog rather than thrown; exceptions while building or
     * opening the editor are printed and shown with their message.
     */
    public void run() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

        // Without a connection nothing is built.
        if (LfsConnector.getInstance().getConnection() == null) {
            MessageDialog.openError(window.getShell(), "Not connected to server", "Please try again when connection regained");
            return;
        }

        // An empty selection would give a perspective with no rules, so it is refused.
        if (selection.isEmpty()) {
            MessageDialog.openWarning(window.getShell(), "Missing selection", "Please select some loggers from the repository");
            return;
        }

        try {
            // Must come before makeQuickPerspective, which copies this field into the
            // perspective's name.
            this.name = makeDefaultName(selection);

            // create the client-only perspective, add criteria based on selected nodes
            PerspectiveVO vo = makeQuickPerspective(selection);
            // The perspective is activated before the editor opens on it.
            vo.setActivated(true);
            LogEditorInput input = new LogEditorInput(vo);

            IWorkbenchPage page = window.getActivePage();
            // The editor is opened by its id with the perspective wrapped as its input.
            page.openEditor(input, "com.braterio.logfaces.client.LogEditor");
        }
        catch (Exception ex) {
            // Uses a null shell, unlike the connection and selection checks, which use the
            // window's shell.
            ex.printStackTrace();
            MessageDialog.openError(null, "Operation failed", ex.getMessage());
        }
    }

    /**
     * A single domain, package, component, component package or host gives its name followed by
     * the level in parentheses. Multiple selections, and single nodes of any other type such as a
     * logger, fall back to the numbered default from PersistentCounter.
     */
    private String makeDefaultName(IStructuredSelection selection) {
        RepositoryDomainModel domain;
        RepositoryPackageModel pack;
        ComponentModel component;
        ComponentPackageModel compack;
        RepositoryHostModel host;

        Object selected = selection.getFirstElement();
        // With more than one node no single name fits, so the counter-based name is used.
        if (selection.size() == 1) {
            // take the first selected node for name
            if (selected instanceof RepositoryDomainModel) {
                domain = (RepositoryDomainModel) selected;
                return domain.getName() + " (" + level.toString() + ")";
            }
            else if (selected instanceof RepositoryPackageModel) {
                pack = (RepositoryPackageModel) selected;
                return pack.getName() + " (" + level.toString() + ")";
            }
            else if (selected instanceof ComponentModel) {
                component = (ComponentModel) selected;
                return component.getName() + " (" + level.toString() + ")";
            }
            else if (selected instanceof ComponentPackageModel) {
                compack = (ComponentPackageModel) selected;
                return compack.getName() + " (" + level.toString() + ")";
            }
            else if (selected instanceof RepositoryHostModel) {
                host = (RepositoryHostModel) selected;
                return host.getName() + " (" + level.toString() + ")";
            }
        }
        // For example a counter value of 7 gives "Perspective (7)".
        return String.format("Perspective (%d)", PersistentCounter.getInstance().getCounter());
    }

    /**
     * Walks every selected node and adds rules to the perspective's own criteria; node types not
     * listed add nothing.
     */
    private PerspectiveVO makeQuickPerspective(IStructuredSelection selection) {
        RepositoryDomainModel domain;
        RepositoryPackageModel pack;
        RepositoryLoggerModel logger;
        RepositoryHostModel host;
        ComponentModel component;
        ComponentPackageModel compack;

        PerspectiveVO vo = new PerspectiveVO();
        // Relies on run() having set name first; otherwise the perspective's name would be null.
        vo.setName(name);

        Object[] selected = selection.toArray();

        // Order of rules follows the selection order.
        for (int i = 0; i < selected.length; i++) {
            // add domain criteria
            if (selected[i] instanceof RepositoryDomainModel) {
                domain = (RepositoryDomainModel) selected[i];
                // The "at least this level" condition is repeated in every rule rather than set
                // once, since each rule is built on its own.
                vo.getCriteria().addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, level.toString()).addCondition(EventAttribute.domainName, Operation.is, domain.getName());
            }
            // add package criteria
            else if (selected[i] instanceof RepositoryPackageModel) {
                pack = (RepositoryPackageModel) selected[i];
                // A package is matched within its domain, with logger names that contain the
                // package name.
                vo.getCriteria()
                        .addRule()
                        .addCondition(EventAttribute.loggerLevel, Operation.emore, level.toString())
                        .addCondition(EventAttribute.domainName, Operation.is, pack.getDomainName())
                        .addCondition(EventAttribute.loggerName, Operation.contains, pack.getName());
            }

            // add logger criteria
            if (selected[i] instanceof RepositoryLoggerModel) {
                // A logger is matched by exact full name within its domain.
                logger = (RepositoryLoggerModel) selected[i];
                vo.getCriteria().addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, level.toString()).addCondition(EventAttribute.domainName, Operation.is, logger.getDomainName())
                        .addCondition(EventAttribute.loggerName, Operation.is, logger.getFullName());
            }

            // add host criteria
            if (selected[i] instanceof RepositoryHostModel) {
                // A host rule has no domain condition, so it spans all domains.
                host = (RepositoryHostModel) selected[i];
                vo.getCriteria().addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, level.toString()).addCondition(EventAttribute.hostName, Operation.is, host.getName());
            }

            // add component filters
            if (selected[i] instanceof ComponentModel) {
                // One rule per package of the component, so a component with three packages adds
                // three rules; one with none adds no rule.
                component = (ComponentModel) selected[i];
                for (String pack1 : component.getPackageNames())
                    vo.getCriteria().addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, level.toString()).addCondition(EventAttribute.loggerName, Operation.contains, pack1);
            }
            // A component package adds a single rule for its own name.
            if (selected[i] instanceof ComponentPackageModel) {
                compack = (ComponentPackageModel) selected[i];
                vo.getCriteria().addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, level.toString()).addCondition(EventAttribute.loggerName, Operation.contains, compack.getName());
            }
        }
        return vo;
    }
}
