/*
 * Text, image, tooltip and listeners are kept in fields so that fill can apply them to the label
 * when it is built, and each setter also pushes its value to the label while it lives. Blinking
 * runs on one self-rearming Display timer: blink starts it, toggle reschedules itself every 600
 * ms, and stopBlink or a disposed label ends it. SWT requires timerExec calls, and so blink and
 * stopBlink, to run on the UI thread.
 */
package com.braterio.logfaces.client.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * A field of the status line: an icon and a text, a given number of characters wide, that can
 * blink to draw attention. Text, image, tooltip and listeners given before the field is drawn are
 * applied when it is.
 */
public class StatusLineContribution extends ContributionItem {

	private static final int BLINK_MS = 600;

	private final int widthInChars;
	private CLabel label;
	private String text = "";
	private String tooltip;
	private Image image;
	private final List<Object[]> listeners = new ArrayList<>();
	private boolean blinking;
	private boolean blinkOn;
	/**
	 * One stored Runnable is needed so that timerExec(-1, toggler) cancels the same pending timer;
	 * a new method reference would be a different object and would not match.
	 */
	private final Runnable toggler = this::toggle;

	public StatusLineContribution(String id, int widthInChars) {
		super(id);
		this.widthInChars = widthInChars;
		setVisible(true);
	}

	@Override
	public void fill(Composite parent) {
		new Label(parent, SWT.SEPARATOR);
		label = new CLabel(parent, SWT.SHADOW_NONE);

		GC gc = new GC(parent);
		gc.setFont(parent.getFont());
		// The width is the average character width times the column count, e.g. 8 pixels times 20
		// gives 160; a zero metric falls back to 7 pixels per character, giving 140.
		int widthHint = gc.getFontMetrics().getAverageCharacterWidth() > 0
				? (int) (gc.getFontMetrics().getAverageCharacterWidth() * widthInChars) : widthInChars * 7;
		gc.dispose();

		StatusLineLayoutData data = new StatusLineLayoutData();
		data.widthHint = widthHint;
		label.setLayoutData(data);

		// Listeners added before fill are replayed here from their stored pairs of event type and
		// listener.
		for (Object[] l : listeners) {
			label.addListener((Integer) l[0], (Listener) l[1]);
		}
		label.setText(text);
		label.setImage(image);
		label.setToolTipText(tooltip);
	}

	/**
	 * Before fill or after disposal, the setters only update the fields.
	 */
	private boolean isLive() {
		return label != null && !label.isDisposed();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		if (isLive()) {
			label.setText(this.text);
			// Only a text change relayouts the parent; image and tooltip changes do not.
			relayout();
		}
	}

	public void setImage(Image image) {
		this.image = image;
		if (isLive()) {
			label.setImage(image);
		}
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
		if (isLive()) {
			label.setToolTipText(tooltip);
		}
	}

	public void addListener(int eventType, Listener listener) {
		listeners.add(new Object[] { eventType, listener });
		if (isLive()) {
			label.addListener(eventType, listener);
		}
	}

	/**
	 * Shows the text and makes the image blink until stopBlink is called.
	 */
	public void blink(String text, Image image) {
		setText(text);
		setImage(image);
		// A repeat call while blinking only updates text and image, so just one timer chain ever
		// runs.
		if (blinking) {
			return;
		}
		blinking = true;
		blinkOn = true;
		Display.getDefault().timerExec(BLINK_MS, toggler);
	}

	private void toggle() {
		if (!blinking || !isLive()) {
			// Clearing the flag here lets a later blink start a new chain after disposal.
			blinking = false;
			return;
		}
		blinkOn = !blinkOn;
		// The image field is read on each tick, so a setImage during blinking takes effect in the
		// next on phase.
		label.setImage(blinkOn ? image : null);
		Display.getDefault().timerExec(BLINK_MS, toggler);
	}

	/**
	 * Stops blinking and shows the given text and image.
	 */
	public void stopBlink(String text, Image image) {
		blinking = false;
		Display.getDefault().timerExec(-1, toggler);
		// Setting the image after cancelling restores it if the last tick left it blank.
		setText(text);
		setImage(image);
	}

	public boolean isBlinking() {
		return blinking;
	}

	private void relayout() {
		label.getParent().layout(true);
	}
}
