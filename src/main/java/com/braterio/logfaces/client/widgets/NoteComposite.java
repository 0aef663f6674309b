package com.braterio.logfaces.client.widgets;

import com.braterio.logfaces.client.ImageHolder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A short note shown in place of a chart, e.g. why there is nothing to draw, with an optional
 * icon in front.
 */
public class NoteComposite extends Composite {

	public NoteComposite(Composite parent, String note) {
		this(parent, note, null);
	}

	public NoteComposite(Composite parent, String note, String icon) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		setLayout(layout);

		if (icon != null) {
			Label image = new Label(this, SWT.NONE);
			image.setImage(ImageHolder.getInstance().getImage(icon));
			image.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		}

		Label label = new Label(this, SWT.WRAP);
		FontData[] fontData = label.getFont().getFontData();
		for (FontData fd : fontData) {
			fd.setHeight(10);
		}
		// owned by this note, freed with its label
		final Font font = new Font(getDisplay(), fontData);
		label.setFont(font);
		label.setText(note != null ? note : "");
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, icon != null ? 1 : 2, 1));
		label.addDisposeListener(e -> font.dispose());
	}
}
