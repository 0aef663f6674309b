/*
 * Shows a modal, resizable dialog around a CriteriaComposite built from a given QueryVO, and
 * writes the edited criteria back into that same QueryVO when OK is pressed. The caller opens it
 * and then reads getResult, which returns the instance passed to the constructor. Only okPressed
 * in this class changes that instance, so after Cancel it holds what it held before.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.widgets.CriteriaComposite;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for editing the criteria of a query.
 *
 */
public class CriteriaDialog extends Dialog {
	/**
	 * Created in createDialogArea, so it is null until the dialog has been opened; okPressed
	 * relies on it existing.
	 */
	private CriteriaComposite criteriaComposite;
    private QueryVO currentQuery;
    
    public CriteriaDialog(Shell parent, QueryVO query, boolean display) {
        super(parent);
        this.currentQuery = query;
        // Modal to the whole application and resizable; createDialogArea also sets a 600 by 350
        // minimum size.
        setShellStyle(SWT.CLOSE | SWT.BORDER | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);        
    }

    /**
     * Creates the dialog's contents
     * 
     * @param parent the parent composite
     * @return Control
     */
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		container.setLayout(gridLayout);
		criteriaComposite = new CriteriaComposite(container, this.currentQuery);
		// The composite spans all four grid columns and takes spare space in both directions, so
		// it grows with the resizable shell.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		criteriaComposite.setLayoutData(gridData);
		
		criteriaComposite.setFocus();
		getShell().setMinimumSize(600, 350);
		return container;
	}

	/**
	 * Creates the buttons for OK and Cancel
	 * 
	 * @param parent Composite
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Sets the dialog's location
	 * 
	 * @param initialSize Point
	 * @return Point
	 */
	protected Point getInitialLocation(Point initialSize) {
		// Places the dialog's top-left corner at the mouse pointer instead of centring it on the
		// parent.
		return Display.getCurrent().getCursorLocation();
	}

	 /**
     * Configures the shell of the dialog
     * 
     * @param newShell Shell
     */
    protected void configureShell(Shell newShell) {
    	super.configureShell(newShell);
    	newShell.setText("Query");
    	newShell.setImage(ImageHolder.getInstance().getImage("icons/query.gif"));
    }

	protected void okPressed() {
		// Criteria and the escape flag are copied before super.okPressed, which closes the dialog
		// and disposes the composite they are read from.
		CriteriaFilter criteria = criteriaComposite.getCriteria();
		currentQuery.setCriteria(criteria);
		currentQuery.setEscapeSql(criteriaComposite.isEscape());
		super.okPressed();
	}
	
	public QueryVO getResult() {
		return currentQuery;
	}
}
