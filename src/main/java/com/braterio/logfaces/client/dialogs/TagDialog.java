/*
 * Edits a copy of one application tag in a TagComposite and, on OK, writes that copy back to the
 * shared TagsModel. The constructor clones the tag and remembers its name, so Cancel leaves the
 * caller's object untouched and okPressed can tell a rename from an in-place edit. After storing
 * or replacing, the model's context-changed notification fires before the dialog closes.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.widgets.TagComposite;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to show and modify application tag settings.
 * 
 */
public class TagDialog extends Dialog {

	/** The tag composite. */
	private TagComposite composite;

	/** The original tag name. */
	private String originalName;

	/** The tag. */
	private TagVO tag;

	/**
	 * Creates dialog for the specified application tag.
	 */
	public TagDialog(Shell shell, TagVO tag) {

		super(shell);
		// The composite edits this clone, so the dialog never changes the caller's object; the
		// edits reach the application only through the model in okPressed.
		this.tag = tag.clone();
		// Kept apart from the clone, which the user may rename, so okPressed can compare old and
		// new names.
		this.originalName = tag.getName();
		setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE
				| SWT.RESIZE);
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 6;
		container.setLayout(gridLayout);

		composite = new TagComposite(container, tag);
		composite
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Minimum width is the composite's current width plus 120 pixels; minimum height is fixed
		// at 500.
		getShell().setMinimumSize(composite.getSize().x + 120, 500);
		return container;
	}

	/**
	 * Saves the tag edit changes.
	 */
	protected void okPressed() {

		// Saving runs before the name check so that the check and the store below see the edited
		// values.
		composite.save();
		TagsModel model = TagsModel.getInstance();

		// An unchanged name stores the tag as is; a changed name calls replace, passing the old
		// name alongside the edited tag.
		if (originalName.equals(tag.getName())) {
			model.store(tag);
		} else {
			model.replace(originalName, tag);
		}
		// Fires once after either branch, before the dialog closes.
		model.fireContextChanged();
		super.okPressed();
	}

	/**
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);
		newShell.setText("Tag");
		newShell
				.setImage(ImageHolder.getInstance().getImage("icons/tag.gif"));
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#getInitialLocation(org.eclipse.swt.graphics.Point)
	 */
	protected Point getInitialLocation(Point initialSize) {
		// Opens centred, using the dialog's initial size to compute the point.
		return Utils.getCenterPoint(initialSize);
	}

}
