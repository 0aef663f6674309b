/*
 * Holds one dashboard: its name, time range and widgets, with their lifecycle and persistence.
 * display stores the desktop, opens every widget and starts a background Timer thread, and close
 * stops that thread and closes the widgets. The Timer hands refresh to the SWT UI thread, which
 * walks the same widget list that add, remove and clear change. load and save move the name, range
 * and widgets through an IMemento, and getParent ties every dashboard to the DashboardsModel
 * singleton.
 */
package com.braterio.logfaces.client.dashboard;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.model.ContextElement;
import com.braterio.logfaces.client.types.Direction;
import com.braterio.logfaces.client.types.TimeRange;
import com.novocode.ishell.DesktopForm;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;

/**
 * Dashboard layout storage
 */
public class Dashboard extends ContextElement implements Persistent, Cloneable {
	private DesktopForm desktop;
	private String name = "";
	private Timer timer;
	private List<Widget> widgets = Lists.newArrayList();
	private TimeRange range = TimeRange.BEFORE_4_HOURS;
	
	private static final Logger log = LogManager.getLogger(Dashboard.class);
	
	public Dashboard() {}

	public Dashboard(String name) {
		this.name = name;
	}
	
	public String getName() { return this.name; }	
	
	@Override
	public boolean equals(Object o) {
		// Two dashboards are equal when their names match; range and widgets are ignored.
		if ((o instanceof Dashboard) == false) return false;
		
		Dashboard other = (Dashboard) o;
		
		return name.equals(other.name);
	}
	
	@Override
	public String toString() { return this.name; }
	
	/**
	 * Copies the name and range and deep-copies the widgets, pointing each widget copy at the new
	 * dashboard. The desktop and timer are not copied, so the copy has no timer until display is
	 * called on it.
	 */
	public Dashboard clone() {
		Dashboard other = new Dashboard();
		other.name = this.name;
		other.range = this.range;
		
		for (Widget widget : widgets) {				
			Widget wc = widget.clone();
			
			wc.setDashboard(other);
			
			other.widgets.add(wc);
		}
		
		return other;
	}
	
	public void display(DesktopForm desktop) {
		this.desktop = desktop;
		
		for (Widget widget : widgets) {
			widget.open();
		}
		
		setTimer();
	}
	
	public void close() {
		stopTimer();
		
		for (Widget widget : widgets) {
			widget.close();
		}		
	}
	
	public void add(Widget widget) {
		widgets.add(widget);
	}

	public void remove(Widget widget) {
		widgets.remove(widget);
	}

	public void clear() {
		for (Widget widget : widgets) {
			widget.close();
		}
		
		widgets.clear();
	}
	
	public void refresh() {
		for (Widget widget : widgets) {
			widget.refresh();
		}				
	}
	
	protected void fireContextChanged() {				
	}	
	
	public void load(IMemento memento) {
		name = memento.getString("name");
		// The range is stored as an enum ordinal, so reordering the TimeRange constants changes
		// which range a saved dashboard loads with.
		range = TimeRange.values()[memento.getInteger("range")];
		
		if (TimeRange.PARTICULAR_DAY == range) {
			// A missing or non-numeric bound is swallowed by the empty catch, and setCustomRange
			// is then not called.
			try {
				long from = Long.parseLong(memento.getString("fromTime"));
				long until = Long.parseLong(memento.getString("toTime"));
				
				range.setCustomRange(from, until);
			} catch (Exception e) {}
		}
		
		for (IMemento m : memento.getChildren("widget")) {
			// Each saved widget element becomes a WidgetImpl owned by this dashboard before its
			// own state is loaded.
			Widget widget = new WidgetImpl(this);
			
			widget.load(m);
			
			widgets.add(widget);
		}				
	}

	public void save(IMemento parent) {
		IMemento memento = parent.createChild("dashboard");
		
		memento.putString("name", this.name);
		memento.putInteger("range", range.ordinal());
	
		long now = System.currentTimeMillis();
		
		// Both bounds are computed from the current time, so the saved values are the absolute
		// span at the moment of saving.
		memento.putString("fromTime", "" + range.getTime(true, now));
		memento.putString("toTime", "" + range.getTime(false, now));		
		
		for (Widget widget : widgets) {			
			widget.save(memento);
		}
	}

	@Override
	public ContextElement getParent() {
		return DashboardsModel.getInstance();
	}	
	
	// an autorefresh timer: a polling thread that ticks each 2 mins and
	// refreshes all the widgets once the tick count reaches the range length in hours
	private void setTimer() {
		// Stopping first keeps at most one timer thread per dashboard when display or setRange
		// runs again.
		stopTimer();
		
		try {
			this.timer = new Timer();
			this.timer.start();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private void stopTimer() {
		try {
			if (timer != null) {
				timer.interrupt();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}		
	}
	
	class Timer extends Thread {		
		private long slept;
		
		public void run() {
			while (!this.isInterrupted()) {
				try {
					Thread.sleep(2 * 60 * 1000);
					
					slept++;
					
					// If getRange returns four hours in milliseconds, integer division gives 4, so
					// widgets refresh every 8 minutes; a range under one hour gives 0 and
					// refreshes on every tick.
					if (slept >= range.getRange() / (60 * 1000 * 60)) {
						// reset and refresh
						slept = 0;
						
						// Widgets are refreshed on the SWT UI thread, not on this polling thread.
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								refresh();								
							}
						});												
					}
				} catch (Exception e) {
					// An interrupt during sleep throws InterruptedException, which ends the loop;
					// stopTimer depends on this.
					break;
				}				
			}				
		}
	}

	public TimeRange getRange() {
		return range;
	}

	public void setRange(TimeRange range) {
		this.range = range;
		this.setTimer();
	}
	
	public void page(Direction direction) {
		// Both bounds move by the range length times the direction's multiplier, and the result is
		// kept as a custom range before the widgets refresh.
		long span = this.range.getRange() * direction.toMultiplier();
		long from = range.getTime(true) + span;
		long until = range.getTime(false) + span;		
		range = TimeRange.CUSTOM_RANGE;
				
		range.setCustomRange(from, until);
		
		this.refresh();		
	}

	public void setName(String name) {
		this.name = name;
	}

	public DesktopForm getDesktop() {
		return desktop;
	}	
}
