/*
 * Adapts a FloodDetector for templates. The enabled flag is copied once in the constructor, while
 * every other getter reads the wrapped detector at call time, so the drop count reflects the
 * moment the template asks.
 */
package com.braterio.logfaces.server.admin.models;

import com.braterio.logfaces.server.ingest2.FloodDetector;
import com.braterio.logfaces.server.util.HumanDuration;

public class FloodDetectorModel {
	private FloodDetector fd;
	private boolean enabled = false;

	public FloodDetectorModel(FloodDetector fd) {
		this.fd = fd;
		this.enabled = fd.isEnabled();
	}

	/**
	 * The detector's creation time serves as its id.
	 */
	public Object getId() {
		return fd.getCreatedTime();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getDescription() {
		return fd.getName();
	}
	
	public long getWindow() {
		return fd.getWindow();
	}

	public int getThreshold() {
		return fd.getThreshold();
	}
	
	public long getCount() {
		return fd.getDropCount();
	}
	
	public String getWindowString() {
		return HumanDuration.formatFull(fd.getWindow());
	}
}
