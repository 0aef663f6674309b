/*
 * Shows the message text of one logging event in a read-only, word-wrapped styled text pane,
 * followed by its syslog structured data when there is any. The view listens to post-selections in
 * its workbench window and takes the first element of any structured selection that is a
 * LoggingEventVO. It clears itself when a QueryResultsEditor or LogEditor closes. It tracks theme
 * changes to its font id, and the shared currentEvent feeds the toolbar actions and the
 * right-click context menu.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Fontable;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.actions.ShowSourceAction;
import com.braterio.logfaces.client.editors.LogEditor;
import com.braterio.logfaces.client.editors.QueryResultsEditor;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.text.MessageBodyStyler;
import com.braterio.logfaces.client.utils.ContextMenuBuilder;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.net.URI;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Registered for post-selection, part and theme events in createPartControl and unregistered from
 * the same window in dispose.
 */
public class MessageView extends ViewPart implements ISelectionListener, IPartListener, IPropertyChangeListener, Fontable {
    public static final String ID = "com.braterio.logfaces.client.MessageView";
    private StyledText text;
    private LoggingEventVO currentEvent;
    /**
     * Key into the application font registry, read here at creation, re-read on a matching theme
     * property change, and exposed through getFontID.
     */
    private String FONTID = "lfs.font.messages";
    private MessageBodyStyler styler;

    public MessageView() {
    }

    public void createPartControl(Composite parent) {
    	parent.setLayout(new FillLayout());
        text = new StyledText(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
        text.setWordWrap(true);
        // The styler both colours lines and maps pointer positions to links, so the same instance
        // is added as line-style and mouse-move listener and later asked for URIs on click.
        styler = new MessageBodyStyler(text);
        GridData spec = new GridData();
        spec.horizontalAlignment = GridData.FILL;
        spec.grabExcessHorizontalSpace = true;
        spec.verticalAlignment = GridData.FILL;
        spec.grabExcessVerticalSpace = true;
        text.setLayoutData(spec);
        text.addLineStyleListener(styler);
        text.addMouseMoveListener(styler);
        text.setEditable(false);
        text.setBackground(EventStyles.BG_LFS);
        text.setFont(Application.getFontRegistry().get(FONTID));
        text.addMouseListener(new ThisMouseAdapter());
        IToolBarManager tManager = getViewSite().getActionBars().getToolBarManager();
        tManager.add(new SourceAction());
        tManager.add(new CopyAction());
        // These listeners are removed in dispose, from the workbench window of this view's site.
        IWorkbenchWindow window = getSite().getWorkbenchWindow();
        window.getSelectionService().addPostSelectionListener(this);
        window.getPartService().addPartListener(this);
        PlatformUI.getWorkbench().getThemeManager().addPropertyChangeListener(this);
    }

	@Override
	public void dispose() {
		IWorkbenchWindow window = getSite().getWorkbenchWindow();
        window.getSelectionService().removePostSelectionListener(this);
        window.getPartService().removePartListener(this);
        PlatformUI.getWorkbench().getThemeManager().removePropertyChangeListener(this);
        super.dispose();
	}

    /**
     * A null event clears the text but leaves the colours of the previous event in place; any
     * other event sets colours by its logger level, replaces the text with its message, then
     * appends the structured data after a blank line.
     */
    public void display(LoggingEventVO event) {
        currentEvent = event;
        if (currentEvent == null) {
            text.setText("");
            return;
        }
        text.setBackground(EventStyles.getInstance().getDefaultBackground(event.getLoggerLevel()));
        text.setForeground(EventStyles.getInstance().getDefaultForeground(event.getLoggerLevel()));
        text.setText(event.getMessage());
        String sdata = Utils.getSyslogDataJson(currentEvent);
        // The block is appended only when the JSON has visible characters, so events without
        // syslog data show just the message.
        if (StringUtils.hasText(sdata)) {
            text.append(String.format("%n%nsyslog structured data:%n%s", sdata));
        }
    }

    public void setFocus() {
    }

    class ThisMouseAdapter extends MouseAdapter {
        /**
         * Buttons above 1 open the context menu when an event is shown, passing the selected text
         * or, if nothing is selected, the whole pane text. Any other click, including such a click
         * with no event, launches the link under the pointer if there is one; launch failures are
         * reported through Utils.complain instead of being thrown out of the SWT listener.
         */
        public void mouseDown(MouseEvent e) {
            if (e.button > 1 && currentEvent != null) {
                String selection = text.getSelectionText();
                ContextMenuBuilder.buildForControl(
                        text, currentEvent, EventAttribute.message.name(), selection.isEmpty() ? text.getText() : selection);
                return;
            }
            URI uri = styler.getUriAt(new Point(e.x, e.y));
            if (uri == null) {
                return;
            }
            try {
                Utils.launch(uri);
            } catch (Exception ex) {
                Utils.complain(ex.getMessage(), ex);
            }
        }
    }

    class CopyAction extends Action {
        public CopyAction() {
            setText("Copy to clipboard");
            setToolTipText("Copy to clipboard");
            setImageDescriptor(MainPlugin.getImageDescriptor("/icons/copy.gif"));
            setId(getClass().getName());
        }

        /**
         * Selecting everything is what makes copy() take the whole pane, so any selection the user
         * had is replaced; the selection is then reset so the full highlight does not remain.
         */
        public void run() {
            text.selectAll();
            text.copy();
            text.setSelection(-1);
        }
    }

    class SourceAction extends Action {
        public SourceAction() {
            setText("Show source code");
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/class.gif"));
            setId(getClass().getName());
        }

        /**
         * Does nothing until an event has been displayed.
         */
        public void run() {
            if (currentEvent != null) {
                new ShowSourceAction(currentEvent).run();
            }
        }
    }

    /**
     * @return selected text or null if the text control is disposed
     */
    public String getSelection() {
        if (text.isDisposed()) {
            return null;
        }
        return text.getSelectionText();
    }

    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    	// Selections made by this view itself and non-structured selections are ignored. An empty
    	// selection clears the pane, while a first element of another type leaves the current
    	// event shown.
    	if (selection instanceof IStructuredSelection && ! part.equals(this)) {
    		if (selection.isEmpty()) {
    			display(null);
    			return;
    		}
    		Object obj = ((IStructuredSelection)selection).getFirstElement();
    		if (! (obj instanceof LoggingEventVO)) {
    			return;
    		}
    		display((LoggingEventVO)obj);
    	}
	}

	public void partActivated(IWorkbenchPart part) {
	}

	public void partBroughtToTop(IWorkbenchPart part) {
	}

	/**
	 * Closing any editor of these two types clears the pane, even if the shown event came from a
	 * different editor.
	 */
	public void partClosed(IWorkbenchPart part) {
		if (part instanceof QueryResultsEditor ||
				part instanceof LogEditor) {
			display(null);
		}
	}

	public void partDeactivated(IWorkbenchPart part) {
	}

	public void partOpened(IWorkbenchPart part) {
	}

    public void propertyChange(PropertyChangeEvent event) {
        // Only the view's own font key triggers a reload; other theme properties are ignored.
        if (FONTID.equals(event.getProperty())) {
            text.setFont(Application.getFontRegistry().get(FONTID));
        }
    }

	@Override
	public String getFontID() {
		return FONTID;
	}
}
