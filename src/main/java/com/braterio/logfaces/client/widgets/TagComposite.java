/*
 * Edits a single TagVO in place through a colour swatch, an enabled checkbox, a name field and a
 * CriteriaComposite built on the tag's own criteria object. Colour and enabled changes are written
 * to the tag on each click, but the name reaches the tag only when save() is called.
 */
package com.braterio.logfaces.client.widgets;

import com.braterio.logfaces.client.model.TagVO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TagComposite extends Composite {
    private CriteriaComposite criteriaComposite;
    private Text nameField;
    private Label colorPicker;
    private TagVO tag;

    /**
     * The composite style is fixed at 0. The toolbar is built before the criteria editor so it
     * sits above it in the one-column grid.
     */
    public TagComposite(Composite parent, TagVO tag) {
        super(parent, 0);
        this.tag = tag;
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        setLayout(gridLayout);
        createToolbarComposite();
        createCriteriaComposite();
        pack();
    }
    
    private void createToolbarComposite() {
        Composite  toolbar = new Composite(this, SWT.NONE);
        toolbar.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        toolbar.setLayout(layout);
        
	  // A 32 by 32 label with its background set to the tag colour acts as the colour swatch.
	  GridData gd = new GridData(GridData.END, GridData.CENTER, false, true, 1, 1);
	  gd.widthHint = 32;
	  gd.heightHint = 32;
	  colorPicker = new Label(toolbar, SWT.NONE);
	  colorPicker.setToolTipText("click to change the tag color");
	  colorPicker.setLayoutData(gd);
	  colorPicker.setBackground(tag.getColor());
	  // The dialog starts at the tag's current colour. Cancelling returns null and leaves the tag
	  // unchanged, while accepting builds a new Color on the null device and repaints the swatch.
	  colorPicker.addMouseListener(new MouseAdapter() {
	      public void mouseDown(MouseEvent e) {
		    ColorDialog dlg = new ColorDialog(getShell());
		    dlg.setRGB(tag.getColor().getRGB());
		    RGB rgb = dlg.open();
		    if (rgb == null) {
		        return;
		    }
		    tag.setColor(new Color(null, rgb));
		    colorPicker.setBackground(tag.getColor());
	      }
	  });

        // The button is final so the anonymous listener can read its selection.
        final Button button = new Button(toolbar, SWT.CHECK);
	  button.setText("enabled");
	  button.setSelection(tag.isEnabled());
	  button.addSelectionListener(new SelectionAdapter() {
	      public void widgetSelected(SelectionEvent e) {
	    	  tag.setEnabled(button.getSelection());
	      }
	  });
	  
	  nameField = new Text(toolbar, SWT.BORDER);
	  nameField.setToolTipText("tag name");
	  nameField.setText(tag.getName());
	  // Selecting the whole name lets typing replace it at once.
	  nameField.selectAll();
	  nameField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
	  
	  Label label = new Label(toolbar, SWT.NONE);
	  label.setText("Specify below the filter critiria for this tag:");
	  // Spanning all three columns puts the hint on its own row below the swatch, checkbox and
	  // name field.
	  label.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 3, 1));
	  
    	  toolbar.pack();    	  
    }
    
    private void createCriteriaComposite() {
	   // The editor receives tag.getCriteria() itself rather than a copy.
	   criteriaComposite = new CriteriaComposite(this, tag.getCriteria());
	   GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
	   gd.heightHint = 300;
	   gd.widthHint = 550;
	   criteriaComposite.setLayoutData(gd);
	   criteriaComposite.pack();
    }
    
    /**
     * Until this runs, edits in the name field do not reach the tag.
     */
    public void save() {
    	criteriaComposite.getCriteria(); // called for its side effects, result unused
    	tag.setName(nameField.getText());
    }
}
