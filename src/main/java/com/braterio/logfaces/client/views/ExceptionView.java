package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Fontable;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.actions.ShowSourceAction;
import com.braterio.logfaces.client.editors.LogEditor;
import com.braterio.logfaces.client.editors.QueryResultsEditor;
import com.braterio.logfaces.client.jobs.FetchStackTracesJob;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.text.ExceptionStyler;
import com.braterio.logfaces.client.utils.ContextMenuBuilder;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Displays exception/stacktrace(s)
 */
public class ExceptionView extends ViewPart implements ISelectionListener, IPartListener, IPropertyChangeListener,
		Fontable {

	private static Logger log = LogManager.getLogger(ExceptionView.class);

	/** ID of this view */
	public static final String ID = "com.braterio.logfaces.client.ExceptionView";

	private StyledText text;
	private String FONTID = "lfs.font.exceptions";
	private LoggingEventVO currentEvent;

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		text = new StyledText(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		ExceptionStyler styler = new ExceptionStyler(text);
		GridData spec = new GridData();
		spec.horizontalAlignment = GridData.FILL;
		spec.grabExcessHorizontalSpace = true;
		spec.verticalAlignment = GridData.FILL;
		spec.grabExcessVerticalSpace = true;
		text.setLayoutData(spec);
		text.addLineStyleListener(styler);
		text.setEditable(false);
		text.addMouseMoveListener(styler);
		text.addMouseListener(new TextMouseListener());

		text.setFont(Application.getFontRegistry().get(FONTID));
		
		text.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Buttons above 1 build the context menu from the current text selection, tagged
				// with the throwableInfo attribute.
				if (e.button > 1) {
					String selection = text.getSelectionText();
					ContextMenuBuilder.buildForControl(text, currentEvent, EventAttribute.throwableInfo.name(), selection);
				}
			}
		});

		// add up actions first
		IToolBarManager tManager = getViewSite().getActionBars().getToolBarManager();
		tManager.add(new SourceAction());
		tManager.add(new CopyAction());

		// add selection, part listeners
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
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

	@Override
	public void setFocus() {
	}

	/** Displays event vo */
	public void display(LoggingEventVO event) {
		// Reset to white before the null checks, so a cleared view or a non-thrown event does not
		// keep the previous event's level colour.
		text.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		currentEvent = event;
		text.setText("");

		if (currentEvent == null) {
			return;
		}

		if (!event.isThrown()) {
			return;
		}

		text.setBackground(EventStyles.getInstance().getDefaultBackground(event.getLoggerLevel()));

		// Locally present throwable text is shown directly. Otherwise the placeholder stays until
		// something else sets the text, and the fetch runs as a user job, which the Jobs API
		// reports with visible progress.
		if (StringUtils.hasText(event.getThrowableInfo())) {
			text.setText(event.getThrowableInfo());
			return;
		}

		text.setText("fetching stack traces, one moment please..");
		FetchStackTracesJob job = new FetchStackTracesJob(event);
		job.setUser(true);
		job.schedule();
	}

	/** Displays arbitrary text in this view */
	public void displayNote(String note) {
		// Only the text changes; the background stays as display last set it.
		text.setText(note);
	}

	/**
	 * Detects single line clicks and tries to figure if line is a caller location
	 * or something else.
	 */
	class TextMouseListener extends MouseAdapter {

		public void mouseUp(MouseEvent e) {
			// get text for the line clicked
			int ln = text.getLineAtOffset(text.getCaretOffset());
			String line = text.getLine(ln);

			// Figure out where event came from Java or DotNet
			if (line.matches(".*at .*(.*:[1-9].*)")) {
				showJavaSource(line);
				return;
			}

			if (line.matches(".*at .* in .*:line [1-9].*")) {
				showDnetSource(line);
				return;
			}

		}

	}

	/**
	 * Runs logic to handle java stack trace line of format:
	 * "package.class.method(file.java:lineno"), e.g.
	 * "com.braterio.logfaces.client.Application.start(Application.java:558)"
	 */
	protected void showJavaSource(String line) {
		try {
			// grab offset
			int offset = text.getCaretOffset();

			// local offset to a line caret has been placed in
			int ln = text.getLineAtOffset(text.getCaretOffset());

			// offset to line start in whole doc
			int lineOffset = text.getOffsetAtLine(ln);

			// reasons why its wrong file name chosen:
			// !! 1. cursor position is AFTER method call, but now matches next line caller
			int from = line.indexOf("(") + 1;
			int to = line.indexOf(")");
			// Worked numbers for "  at a.b.C.m(C.java:12)" at lineOffset 100: from 13, to 22. The
			// caret must lie in 113..122, otherwise the click is ignored.
			if (from < 0 || to < 0 || offset < from + lineOffset || offset > to + lineOffset) {
				return; // not it
			}

			// highlight found text in the text
			text.setSelection(from + lineOffset, to + lineOffset);

			// extract filename, lineno
			String temp = line.substring(from, to);
			// "C.java:12" splits into the file name and "12". A file part containing its own colon
			// gives more than two pieces and is ignored.
			String[] split = temp.split(":");
			if (split.length != 2) {
				return; // no go
			}

			// extract package/class name
			temp = null;
			// With "  at a.b.C.m(C.java:12)", from is 5 and to is 12, giving "a.b.C.m". Two strips
			// of the last segment leave "a.b". A name with fewer than two dots makes substring
			// throw, and the catch below logs it.
			from = line.indexOf("at ") + 3;
			to = line.indexOf("(");
			if (from > 0 && to > 0) {
				temp = line.substring(from, to);
				to = temp.lastIndexOf(".");
				temp = temp.substring(0, to);
				to = temp.lastIndexOf(".");
				temp = temp.substring(0, to);
			}

			Action action = new ShowSourceAction(temp, split[0], Integer.parseInt(split[1]));
			action.run();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Runs logic to handle .net stack trace line of format:
	 * "at Namespace.ClassName.MethodName() in FilePath:line LineNumber",
	 * examples: Stack trace with line numbers:
	 * System.Exception: First Chance Exception at
	 * UsingTrace.ExceptionTest.ThirdFunction() in
	 * c:\dev\UsingTrace\ExceptionTest\ExceptionTestClass.cs:line 49 at
	 * UsingTrace.ExceptionTest.SecondFunction() in
	 * c:\dev\UsingTrace\ExceptionTest\ExceptionTestClass.cs:line 39 Stack trace
	 * without line numbers: System.Exception: First Chance Exception at
	 * UsingTrace.ExceptionTest.ThirdFunction() at
	 * UsingTrace.ExceptionTest.SecondFunction() at
	 * UsingTrace.ExceptionTest.Main() at UsingTrace.ExceptionTest.RunSamples()
	 */
	protected void showDnetSource(String line) {
		try {
			// grab offset
			int offset = text.getCaretOffset();

			// local offset to a line caret has been placed in
			int ln = text.getLineAtOffset(text.getCaretOffset());

			// offset to line start in whole doc
			int lineOffset = text.getOffsetAtLine(ln);

			// reasons why its wrong file name chosen:
			// !! 1. cursor position is AFTER method call, but now matches next line caller
			int from = line.indexOf(") in ") + 5;
			int to = line.length();
			if (offset < from + lineOffset || offset > to + lineOffset) {// clicked not on class
				return; // not on caller
			}

			// extract file name, line no
			String location = line.substring(from, to);

			// extract filename, lineno
			String[] split = location.split(":line ");
			if (split.length != 2) {
				return; // no go
			}

			// highlight the location and pass away to the file edit
			text.setSelection(from + lineOffset, to + lineOffset);

			// .NET frames pass no class name, only file and line.
			Action action = new ShowSourceAction(null, split[0], Integer.parseInt(split[1]));
			action.run();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/** Copy everything to clipboard */
	class CopyAction extends Action {

		public CopyAction() {
			super();
			this.setText("Copy to clipboard");
			this.setToolTipText("Copy to clipboard");
			this.setImageDescriptor(MainPlugin.getImageDescriptor("/icons/copy.gif"));
			this.setId(this.getClass().getName());
		}

		@Override
		public void run() {
			// Selecting everything replaces any selection the user had; it is cleared afterwards,
			// not restored.
			text.selectAll();
			text.copy();
			text.setSelection(-1);
		}
	}

	/** Display source event thrown at */
	class SourceAction extends Action {

		public SourceAction() {
			super();
			this.setText("Show source code");
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/class.gif"));
			this.setId(this.getClass().getName());
		}

		@Override
		public void run() {
			if (currentEvent != null) {
				new ShowSourceAction(currentEvent).run();
			}
		}
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {

		if (!(selection instanceof IStructuredSelection) || part.equals(this)) {
			return;
		}

		if (selection.isEmpty()) {
			display(null);
			return;
		}

		Object obj = ((IStructuredSelection) selection).getFirstElement();
		if (!(obj instanceof LoggingEventVO)) {
			return;
		}

		LoggingEventVO event = (LoggingEventVO) obj;
		display(event);
	}

	@Override
	public void partActivated(IWorkbenchPart part) {
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		// reset contents on query view close
		if (part instanceof QueryResultsEditor || part instanceof LogEditor) {
			display(null);
		}
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {
	}

	@Override
	public void partOpened(IWorkbenchPart part) {
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (FONTID.equals(event.getProperty())) {
			text.setFont(Application.getFontRegistry().get(FONTID));
		}
	}

	@Override
	public String getFontID() {
		return FONTID;
	}
}
