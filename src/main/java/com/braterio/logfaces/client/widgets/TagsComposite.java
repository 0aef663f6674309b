/*
 * Edits the tags held by the TagsModel singleton one at a time: a combo picks the tag, and the
 * colour swatch, enabled checkbox and CriteriaComposite show it. currentTag is only ever null or a
 * clone of a model entry, so changes reach the model only through model.store. The combo's
 * selection listener drives everything. populate rebuilds the combo and fires that listener, which
 * first stores the previous tag's criteria via applyCriteria and then loads the newly selected
 * tag, or clears the editor when none is selected. The create, duplicate, rename, delete and
 * clear-all buttons all finish by calling populate.
 */
package com.braterio.logfaces.client.widgets;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class TagsComposite extends Composite {
    private ImageHolder images = ImageHolder.getInstance();
    private TagsModel model = TagsModel.getInstance();
    /**
     * The working copy of the tag being shown, or null when no tag is selected.
     */
    private TagVO currentTag;
    private CriteriaComposite criteriaComposite;
    private Combo tagsCombo;
    private Label colorPicker;
    private Button enabled;

    public TagsComposite(Composite parent, int style) {
        super(parent, style);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        setLayout(gridLayout);
        createToolbarComposite();
        createCriteriaComposite();
        // Selects the first model tag, or none when the model is empty. With no tags the listener
        // takes the -1 branch and the criteria editor stays hidden. At this point currentTag is
        // still null, so applyCriteria does nothing.
        populate(model.size() == 0 ? null : model.getTags().get(0));
        pack();
    }
    
    private void createToolbarComposite() {
        Composite  toolbar = new Composite(this, SWT.NONE);
        toolbar.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
        GridLayout layout = new GridLayout();
        // Eight columns hold the swatch, the combo, the checkbox and five buttons in a single row.
        layout.numColumns = 8;
        layout.horizontalSpacing = 3;
        layout.verticalSpacing = 1;
        toolbar.setLayout(layout);
        
	  GridData gd = new GridData(GridData.END, GridData.CENTER, false, true, 1, 1);
	  gd.widthHint = 32;
	  gd.heightHint = 32;
	  colorPicker = new Label(toolbar, SWT.NONE);
	  colorPicker.setToolTipText("click to change the tag color");
	  colorPicker.setLayoutData(gd);
	  // With no tag, the swatch takes the composite's background so it looks blank.
	  colorPicker.setBackground(getBackground());
	  colorPicker.addMouseListener(new MouseAdapter() {
	      public void mouseDown(MouseEvent e) {
		    // Clicks are ignored when no tag is selected. An accepted colour is stored in the
		    // model at once.
		    if (currentTag == null) {
		        return;
		    }
		    ColorDialog dlg = new ColorDialog(getShell());
		    dlg.setRGB(currentTag.getColor().getRGB());
		    RGB rgb = dlg.open();
		    if (rgb == null) {
		        return;
		    }
		    currentTag.setColor(new Color(null, rgb));
		    colorPicker.setBackground(currentTag.getColor());
		    model.store(currentTag);
	      }
	  });

        tagsCombo = new Combo(toolbar, SWT.DROP_DOWN);
        tagsCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
        tagsCombo.setVisibleItemCount(model.size());
        tagsCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

        	    // applyCriteria runs before currentTag is replaced, so the criteria typed for the
        	    // tag that was shown are stored under that tag. Without it, switching tags would
        	    // discard those edits.
        	    applyCriteria();

        		int sel = tagsCombo.getSelectionIndex();
        		// -1 means no item is selected, for example after populate(null) or when the model
        		// is empty. This branch resets every control and hides the editor.
        		if (sel == -1) {
	                currentTag = null;
	                colorPicker.setBackground(getBackground());
	                tagsCombo.setText("");
	                enabled.setSelection(false);
	                criteriaComposite.setCriteria(null);
	                criteriaComposite.setVisible(false);

        			return;
        		}

        		// The tag is looked up by the combo text. If no tag has that name, currentTag
        		// stays null and the controls keep what they showed before.
        		currentTag = model.get(tagsCombo.getText());
        		if (currentTag == null) {
        			return;
        		}
        		
        		// Both the tag and its criteria are cloned, so the editor works on objects the
        		// model does not hold until applyCriteria stores them.
        		currentTag =  currentTag.clone();
        		enabled.setSelection(currentTag.isEnabled());
        		colorPicker.setBackground(currentTag.getColor());
        		
        		if (criteriaComposite != null) {
        			criteriaComposite.setCriteria(currentTag.getCriteria().clone());
        			criteriaComposite.setVisible(true);
        		}
            }
        });
	  
        enabled = new Button(toolbar, SWT.CHECK);
        enabled.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
        enabled.setText("enabled");
        enabled.addSelectionListener(new SelectionAdapter() {
        	    public void widgetSelected(SelectionEvent e) {
        	    	// Ignored when no tag is selected; otherwise the new enabled state is stored
        	    	// at once.
        	    	if (currentTag == null) {
        	    		return;
        	    	}
        	    	
            	  currentTag.setEnabled(enabled.getSelection());
            	  model.store(currentTag);
            }
      });
	  
	  Button button = new Button(toolbar, SWT.NONE);
	  button.setToolTipText("Create new tag");
	  button.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
	  button.setImage(images.getImage("icons/add.gif"));
	  button.addSelectionListener(new SelectionAdapter() {
	      @Override
	      public void widgetSelected(SelectionEvent e) {
	          InputDialog input = new InputDialog(getShell(), "Create new tag", "Tag name:", "", null);
	          // open() returns 0 for OK in JFace, so cancelling the dialog or entering an empty
	          // name aborts.
	          if (input.open() != 0 || input.getValue().length() == 0) {
	              return;
	          }
	          // populate selects the item whose tag equals the created one, and its fired listener
	          // then loads that tag into the editor.
	          TagVO created = model.create(input.getValue()).clone();
	          populate(created);
	      }
	  });

        button = new Button(toolbar, SWT.NONE);
        button.setToolTipText("Duplicate this tag");
        button.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        button.setImage(images.getImage("/icons/copy.gif"));
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	  if (currentTag == null) {
            		return;
            	  }
            	
                // The proposed name is the current name plus " (copy)", e.g. "Errors" becomes
                // "Errors (copy)".
                InputDialog input = new InputDialog(getShell(), "Duplicate tag", "Tag name:", String.format("%s (copy)", currentTag.getName()), null);
                if (input.open() != 0 || input.getValue().length() == 0) {
                    return;
                }
                
                // A new tag is created under the entered name and then takes the current tag's
                // criteria object, colour and enabled flag before it is stored and selected.
                TagVO clone = model.create(input.getValue()).clone();

                clone.setCriteria(currentTag.getCriteria());
                clone.setColor(currentTag.getColor());
                clone.setEnabled(currentTag.isEnabled());
                
                model.store(clone);
                populate(clone);
            }
        });
        
        button = new Button(toolbar, SWT.NONE);
        button.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        button.setToolTipText("rename the tag");
        button.setImage(images.getImage("icons/eclipse3_edit.gif"));
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
          	  if (currentTag == null) {
          		return;
          	  }
          	  
                // The field is prefilled with the current name, and cancelling or an empty value
                // leaves the tag unchanged.
                InputDialog input = new InputDialog(getShell(), "Rename tag", "Tag name:", currentTag.getName(), null);
                if (input.open() != 0 || input.getValue().length() == 0) {
                    return;
                }
                
                // The current tag's name is the old name passed to the model.
                currentTag = model.rename(currentTag.getName(), input.getValue()).clone();
                // currentTag already points at the renamed clone here, so applyCriteria in the
                // fired listener stores the editor's criteria under the new name.
                populate(currentTag);
            }
        });
        
        button = new Button(toolbar, SWT.NONE);
        button.setToolTipText("delete the tag");
        button.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        button.setImage(images.getImage("icons/close.gif"));
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
          	  if (currentTag == null) {
          		return;
          	  }
          	  
          	  // Deletion happens only after confirmation, and the prompt quotes the name shown in
          	  // the combo.
          	  if (!MessageDialog.openQuestion(getShell(), "Please confirm", String.format("Delete the '%s' tag ?", tagsCombo.getText()))) {
          		  return;
          	  }
          	  
                model.remove(currentTag.getName());
                // Clearing currentTag before populate leaves the listener's applyCriteria no tag
                // to store, so the deleted tag is not written back.
                currentTag = null;
                populate(null);
            }
        });
        
        button = new Button(toolbar, SWT.NONE);
        button.setToolTipText("remove all tags");
        button.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        button.setImage(images.getImage("icons/eclipse3_clear.gif"));
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
          	  // With no items there is nothing to clear, so no prompt is shown.
          	  if (tagsCombo.getItemCount() == 0) {
          		  return;
          	  }
          	  
          	  if (!MessageDialog.openQuestion(getShell(), "Please confirm", "Remove ALL tags ?")) {
          		  return;
          	  }
          	  
                model.clear();
                // As with delete, currentTag is cleared first so applyCriteria skips the store
                // when populate fires the listener.
                currentTag = null;
                populate(null);
            }
        });
	  
		toolbar.pack();    	  
	}
    
    /**
     * Refills the combo in model order and selects the entry equal to selectedTag; a null or
     * unmatched tag leaves nothing selected. SWT's select() sends no selection event, so the
     * listener is fired by hand at the end to load or clear the editor.
     */
    private void populate(TagVO selectedTag) {
	  tagsCombo.removeAll();
	  tagsCombo.setVisibleItemCount(model.size());
	  for (TagVO t: model.getTags()) {
		  tagsCombo.add(t.getName());
		  if (t.equals(selectedTag)) {
			// The tag just added is the last item, so its index is the item count minus one.
			tagsCombo.select(tagsCombo.getItemCount() - 1);
		  }
	  }

	  tagsCombo.notifyListeners(SWT.Selection, null);
    }
    
    private void createCriteriaComposite() {
	   // The editor starts on an empty JexlCriteria and stays hidden until a tag is selected.
	   criteriaComposite = new CriteriaComposite(this, new JexlCriteria());
	   GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
	   gd.heightHint = 300;
	   gd.widthHint = 550;
	   criteriaComposite.setLayoutData(gd);
	   criteriaComposite.pack();
	   criteriaComposite.setVisible(false);
	}
    
    /**
     * Copies the editor's criteria into the working copy and stores it, and does nothing when no
     * tag is selected. The combo listener calls it before switching tags, and being public it can
     * also store pending edits from outside.
     */
    public void applyCriteria() {
    	  if (criteriaComposite == null || currentTag == null) {
    		return;
    	  }
    	  
    	  CriteriaFilter current = criteriaComposite.getCriteria();
    	  currentTag.setCriteria(current);
    	  model.store(currentTag);
    }
}
