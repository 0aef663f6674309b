/*
 * Provides one shared, non-modal find window that searches whichever Searchable the workbench
 * brings forward, either a part that is itself Searchable or the one a LogView hands out. Callers
 * use getInstance and an activate method, which sets the target, opens the window and marks the
 * target active. The dialog also listens to workbench parts so the target follows the part brought
 * to top. Each action copies the typed text into a shared SearchOptions, calls the target and
 * shows "Not found" on a false result. Closing saves the text, size and location to the
 * application's dialog settings, then unfilters and deactivates the target.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.editors.Searchable;
import com.braterio.logfaces.client.model.SearchOptions;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class FindDialog extends Dialog implements IPartListener {
	/**
	 * Created lazily by getInstance and never cleared here, so the same dialog object is reopened
	 * each time.
	 */
	private static FindDialog instance;
	private IDialogSettings settings;
	private Searchable target;
    private Text input;
    private Label notice;
    /**
     * One instance is reused for every search; getOptions overwrites its text before each call.
     */
    private SearchOptions options = new SearchOptions();
    private Button filterButton;
    private Button annotateButton;
    private ImageHolder images = ImageHolder.getInstance();
    
    static public FindDialog getInstance() {
    	if (instance == null) {
    		instance = new FindDialog();
    	}
    	return instance;
    }

    public void activate(Searchable target) {
    	this.target = target;
    	// blockOnOpen is false, so open returns at once and the target is activated and the
    	// buttons refreshed while the window is showing.
    	this.open();
    	if (this.target != null) this.target.setActive(true);
    	updateControls();
    }

	/**
	 * A null part, or a part that is neither a LogView nor Searchable, leaves the dialog closed
	 * and the previous target in place.
	 */
	public void activate(IEditorPart part) {
    	if (part == null) return;
    	if (part instanceof LogView) {
    		this.target = ((LogView) part).getSearchable();
    	} else if (part instanceof Searchable) {
    		this.target = (Searchable) part;
    	} else {
    		return;
    	}
    	this.open();
    	if (this.target != null) this.target.setActive(true);
    	updateControls();
    }

	private FindDialog() {
        super(Application.getShell());
        setShellStyle(SWT.CLOSE | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
        // Non-blocking and without the modal style, so the user keeps working in the editor while
        // the window stays up.
        setBlockOnOpen(false);
        settings = Application.getDialogSettings();
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // Registered on the window that is active at construction; since the constructor only runs
        // from getInstance when no instance exists, this happens once.
        window.getPartService().addPartListener(this);
    }

    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

		GridLayout gridLayout;
		gridLayout = new GridLayout();
		gridLayout.marginTop = 10;
		gridLayout.marginLeft = 10;
		gridLayout.marginRight = 10;
		gridLayout.numColumns = 1;
		container.setLayout(gridLayout);

		Composite top = new Composite(container, SWT.NONE);
		top.setLayout(new GridLayout(1, true));
		top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		input = new Text(top, SWT.BORDER);
		input.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, true, 1, 1));
		String temp = settings.get("FindDialog.input");
		// Restores the last text saved by close and selects it, so typing replaces it.
		input.setText(temp != null ? temp : "");
		input.selectAll();
		input.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Enter searches forward and Shift+Enter searches backward, matching the two
				// buttons' tooltips.
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					if ((e.stateMask & SWT.SHIFT ) == SWT.SHIFT) {
						findPrev();					
					} else {
						findNext();
					}
				}
			}
		});
		notice = new Label(container, SWT.NONE);
		notice.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		notice.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		container.pack();
		return container;
	}

    public void setText(String text) {
		input.setText(text != null ? text : "");
		input.selectAll();
    }
    
    private void updateControls() {
    	// filterButton is null until the button bar is built. annotateButton and notice are
    	// created during the same open, so this one check covers them, and the isDisposed checks
    	// cover a window that has been closed.
    	if (target != null && filterButton != null) {
    		if (! filterButton.isDisposed()) {
    			filterButton.setEnabled(target.canFindAnnotate());
    			// Labels and icons follow the target's state: a filtered target offers Un-Filter,
    			// and an annotated one offers De-Annotate.
    			filterButton.setText(target.isFiltered() ? "Un-Filter" : "Filter");
    			filterButton.setImage(images.getButtonImage(target.isFiltered() ? "icons/eclipse3_clear.gif" : "icons/filter.gif"));
    		}
    		if (! annotateButton.isDisposed()) {
    			annotateButton.setEnabled(target.canFindAnnotate());
    			annotateButton.setText(target.isMarked() ? "De-Annotate" : "Annotate");
    			annotateButton.setImage(images.getButtonImage(target.isMarked() ? "icons/eclipse3_clear.gif" : "icons/bookmark.gif"));
    		}
	    	if (! notice.isDisposed()) notice.setText("");
    	}
    }
    
    /**
     * Create buttons
     */
    protected void createButtonsForButtonBar(Composite parent) {
       // All four buttons share id 256; their actions come from the selection listeners added
       // here.
       Button button = createButton(parent, 256, "Find next", false);
       button.setToolTipText("Find next occurence (Enter)");
       button.setImage(images.getButtonImage("icons/feed.gif"));
       button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				findNext();
			}
       });
       button = createButton(parent, 256, "Find previous", false);
       button.setToolTipText("Find previous occurence (Shift+Enter)");
       button.setImage(images.getButtonImage("/icons/select_prev.gif"));
       button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				findPrev();
			}
       });
       filterButton = createButton(parent, 256, "Filter", false);
       filterButton.setToolTipText("Display only items matching the search criteria");
       filterButton.setImage(images.getButtonImage("icons/filter.gif"));
       filterButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				filter();
			}
       });
       annotateButton = createButton(parent, 256, "Annotate", false);
       annotateButton.setToolTipText("Annotate items matching the search criteria");
       annotateButton.setImage(images.getButtonImage("icons/bookmark.gif"));
       annotateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				annotate();
			}
       });
       // By this point button was last assigned the Find previous button, so the 110-pixel width
       // hint goes to it, Filter and Annotate.
       GridData gd = (GridData) button.getLayoutData();
       gd.widthHint = 110;
       gd = (GridData) filterButton.getLayoutData();
       gd.widthHint = 110;
       gd = (GridData) annotateButton.getLayoutData();
       gd.widthHint = 110;
    }

    /**
	 * Sets the dialog's location
	 * 
	 * @param initialSize Point
	 * @return Point
	 */
	protected Point getInitialLocation(Point initialSize) {
		return super.getInitialLocation(initialSize);
	}

	/**
     * Configures the shell of the dialog
     * 
     * @param newShell Shell
     */
    protected void configureShell(Shell newShell) {
    	super.configureShell(newShell);
    	newShell.setText("Find...");
		newShell.setImage(ImageHolder.getInstance().getImage("icons/feed.gif"));
    	try {
    		// getInt throws when a key has never been saved, as on first use, and the catch keeps
    		// the default size and location.
    		newShell.setSize(settings.getInt("FindDialog.x"), settings.getInt("FindDialog.y"));
    		newShell.setLocation(settings.getInt("FindDialog.lx"), settings.getInt("FindDialog.ly"));
    	} catch (Exception e) {
    		// default size and location
    	}
    }

	/**
	 * Saves the typed text and window bounds for configureShell and createDialogArea to restore.
	 * It then removes any filter from the target and deactivates it before the shell goes away.
	 */
	public boolean close() {
        settings.put("FindDialog.input", input.getText());
        Point size = getShell().getSize();
        Point location = getShell().getLocation();
        settings.put("FindDialog.x", size.x);
        settings.put("FindDialog.y", size.y);
        settings.put("FindDialog.lx", location.x);
        settings.put("FindDialog.ly", location.y);
    	if (target != null) target.unfilter();
    	if (target != null) target.setActive(false);
		return super.close();
	}

	protected SearchOptions getOptions() {
		options.setSearchText(input.getText());
		return options;
	}
	
	protected void findNext() {
    	if (target == null) return;
    	// A true result clears the notice; false shows "Not found" in red below the input.
    	String note = target.findNext(getOptions()) ? "" : "Not found";
    	notice.setText(note);
	}

	protected void findPrev() {
    	if (target == null) return;
    	String note = target.findPrev(getOptions()) ? "" : "Not found";
    	notice.setText(note);
	}
	
	protected void filter() {
    	if (target == null) return;
    	// Filter and annotate also refresh the buttons, because they change the target's filtered
    	// or marked state and with it the button labels.
    	String note = target.findAndFilter(getOptions()) ? "" : "Not found";
    	notice.setText(note);
    	updateControls();
	}

	protected void annotate() {
    	if (target == null) return;
    	String note = target.findAndMark(getOptions()) ? "" : "Not found";
    	notice.setText(note);
    	updateControls();
	}

	/**
	 * Only refreshes the controls; the target itself changes in partBroughtToTop.
	 */
	public void partActivated(IWorkbenchPart part) {
		updateControls();
	}

	public void partBroughtToTop(IWorkbenchPart part) {
		// Here Searchable is tested before LogView. Any other part clears the target, so the
		// searches return early and the buttons are not refreshed until a searchable part returns.
		if (part instanceof Searchable) {
			this.target = (Searchable) part;
		} else if (part instanceof LogView) {
			this.target = ((LogView) part).getSearchable();
		} else {
			this.target = null;
		}
		updateControls();
	}

	public void partClosed(IWorkbenchPart part) {
	}

	public void partDeactivated(IWorkbenchPart part) {
		
	}

	public void partOpened(IWorkbenchPart part) {
	}
}
