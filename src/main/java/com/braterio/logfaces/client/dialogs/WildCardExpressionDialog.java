/*
 * Collects a wild card (*) expression, either typed in or copied from a list of known items that a
 * filter box narrows as the user types. A null or empty expression is shown, and returned on OK,
 * as a single asterisk. The expression passed to the constructor is kept unless OK is pressed,
 * when okPressed reads the text field instead. The dialog opens at the mouse pointer at 420 by 480
 * pixels.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;

import java.util.Collection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to enter a wild card matching expression, with a filterable list of
 * current items to pick from.
 * 
 *
 */
public class WildCardExpressionDialog extends Dialog {

	private String title;
	
	private Text expressionText;
	
	private Text filterText;
	
	private List list;
	
	/**
	 * Holds the constructor value until OK replaces it with the text field's contents.
	 */
	private String expression;
	
	/**
	 * May be null, in which case the list stays empty and filtering does nothing.
	 */
	private Collection<String> options;
	
	public WildCardExpressionDialog(Shell parentShell, String title, String expression, Collection<String> options) {
		
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE
				| SWT.RESIZE);
		this.title = title;
		this.expression = expression;
		this.options = options;
	}
	
	 /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) 
    {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
       
        composite.setLayout(gridLayout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));        
        
        Label label = new Label(composite, SWT.WRAP);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        label.setText("Specify wild card (*) matching expression:");
        
        expressionText = new Text(composite, SWT.BORDER);
        expressionText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        expressionText.setEnabled(true);

        // A Color holds a native resource, so it is disposed together with the text field instead
        // of being left to garbage collection.
        final Color background = new Color(null, 240, 255, 240);
        expressionText.setBackground(background);
        expressionText.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				background.dispose();
			}
		});
        // Null or empty input shows *, the expression that matches everything.
        expressionText.setText(expression == null || expression.length() == 0 ? "*" : expression);
        
        Button clear = new Button(composite, SWT.NONE);
        clear.setImage(ImageHolder.getInstance().getButtonImage("icons/eclipse3_clear.gif"));
        clear.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        clear.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clearing resets the field to * rather than leaving it empty.
				expressionText.setText("*");
			}
		});
        
        
        label = new Label (composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 2));
        
        
        label = new Label(composite, SWT.WRAP);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        label.setText("Current items for your reference (select to grab):");
        
        list = new List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        list.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				int index = list.getSelectionIndex();
				if (index != -1) {
					// Selecting a row replaces the whole expression with that item's text.
					expressionText.setText(list.getItem(index));
				}
			}
		});
        
        // Items appear in the collection's iteration order.
        if (options != null) {
        	for (String string : options) {
				list.add(string);
			}
        }
        
        filterText = new Text(composite, SWT.BORDER);
        filterText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        // Filtering runs on key release, after the typed character is already in the field.
        filterText.addKeyListener(new FilterListener());
        
        return composite;
    }

    /**
     * On every key release, rebuilds the list from options, keeping items that contain the filter
     * text as a case-sensitive substring. An empty filter keeps all items, since every string
     * contains the empty string; for example, filter app keeps com.app.Main and drops org.util.
     */
    class FilterListener implements KeyListener {

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
			
			if (options == null) {
				return;
			}
			
			String filter = filterText.getText();
			// Cleared first so the list reflects only the current filter text, not earlier ones.
			list.removeAll();
			for (String string : options) {
				if (string.contains(filter)) {
					list.add(string);
				}
			}
			list.redraw();
		}
    	
    }
    
    /**
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) 
    {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell newShell) 
    {
        super.configureShell(newShell);
        newShell.setText(title);
        newShell.setImage(ImageHolder.getInstance().getImage("icons/class.gif"));
        // Size and position are set here directly as well, with the same values getInitialSize and
        // getInitialLocation return.
        Point point = Display.getCurrent().getCursorLocation();        
        newShell.setSize(420, 480);
        newShell.setLocation(point.x, point.y);
    }

    protected Point getInitialSize() 
    {
        return new Point(420, 480);
    }

    protected Point getInitialLocation(Point initialSize) 
    {
        return Display.getCurrent().getCursorLocation();
    }

    protected void okPressed() {
    	
    	// Empty input becomes *, the same default the field starts with, so getExpression never
    	// returns an empty string after OK.
    	expression = expressionText.getText();
    	if (expression == null || expression.length() == 0) {
    		expression = "*";
    	}
    	super.okPressed();
    }
    
    public String getExpression() {
    	
    	return expression;
    }
    
}
