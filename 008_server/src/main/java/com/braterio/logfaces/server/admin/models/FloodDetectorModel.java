/*
 * Wraps a flood detector for display, delegating every getter except isEnabled to the detector at
 * call time.
 */
package com.braterio.logfaces.server.admin.models;

import com.braterio.logfaces.server.flood.FloodDetector;
import com.braterio.logfaces.server.util.TimeUtils;

public class FloodDetectorModel {
    private boolean enabled;
    private FloodDetector fd;

    public FloodDetectorModel(FloodDetector fd) {
        this.fd = fd;
        // The enabled flag is copied once here, so later changes on the detector do not show
        // through isEnabled.
        this.enabled = fd.isEnabled();
    }

    public Object getId() {
        return fd.getId();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDescription() {
        return fd.getDescription();
    }

    public long getWindow() {
        return fd.getWindow();
    }

    public int getThreshold() {
        return fd.getThreshold();
    }

    public long getCount() {
        return fd.getCount();
    }

    public String getWindowString() {
        return TimeUtils.formatInterval(fd.getWindow());
    }

}
