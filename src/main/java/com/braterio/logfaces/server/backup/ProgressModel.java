/*
 * Holds a task's progress and notifies change listeners on every update. It stores the total, the
 * current position, the message, an indeterminate flag and the display delay. start sets current
 * from -1 to 0 along with the message. Each update moves current and sends the same shared
 * ChangeEvent to all listeners, which treat current equal to total as completion.
 */
package com.braterio.logfaces.server.backup;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProgressModel {

	int total;
	/**
	 * -1 means not started; start throws unless current is still -1, so a model can be started
	 * once.
	 */
	int current = -1;
	boolean indeterminate;

	/**
	 * Milliseconds the launcher waits before showing a dialog; the three-argument constructor
	 * replaces this default of 500.
	 */
	int delay = 500;

	String message;

	private Vector listeners = new Vector();
	private ChangeEvent changeEvent = null;

	public ProgressModel(int total, boolean indeterminate, int delay) {
		this.changeEvent = new ChangeEvent(this);

		this.total = total;
		this.indeterminate = indeterminate;
		this.delay = delay;
	}

	public ProgressModel(int total, boolean indeterminate) {
		this.changeEvent = new ChangeEvent(this);

		this.total = total;
		this.indeterminate = indeterminate;
	}

	public int getTotal() {
		return total;
	}

	public void start(String message) {
		if (current != -1)
			throw new IllegalStateException("not started yet");

		this.message = message;
		this.current  = 0;
	}

	public int getDelay() {
		return delay;
	}

	public int getCurrent() {
		return current;
	}

	public String getMessage() {
		return message;
	}

	public boolean isIndeterminate() {
		return indeterminate;
	} 

	public void update(String message, int current) {
		if (current == -1)
			throw new IllegalStateException("not started yet");

		this.current = current;
		// A null message keeps the previous text, as when BackupTask forces completion.
		if (message != null)
			this.message = message;

		fireStateChanged();
	}

	public synchronized void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public synchronized void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * Listeners run on the thread that called update, while the model's lock is held. They are
	 * called from a copy of the list, since a listener may remove itself when the task completes.
	 */
	private synchronized void fireStateChanged() {

		for (Iterator iter = new Vector(listeners).iterator(); iter.hasNext();) {
			ChangeListener listener = (ChangeListener) iter.next();
			listener.stateChanged(changeEvent);
		}
	}
}
