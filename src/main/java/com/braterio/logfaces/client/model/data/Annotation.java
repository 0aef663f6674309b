package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.server.core.LogEvent;

/**
 * Marks one event at a row of the filtered view; location is the row index the model used when
 * creating it and never changes afterwards.
 */
public class Annotation {
    private LogEvent event;
    private AnnotationType type;
    private int location;

    /**
     * Instantiates a new annotation.
     *
     * @param event
     *            the event
     * @param type
     *            the type
     * @param location
     *            the location
     */
    public Annotation(LogEvent event, AnnotationType type, int location) {
        this.event = event;
        this.type = type;
        this.location = location;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Equality compares only type and location, never the event, so the model can remove an
        // annotation by building a new one with the same type and row.
        if (o == null || !(o instanceof Annotation)) {
            return false;
        }
        Annotation other = (Annotation)o;
        if (type.equals(other.type) && location == other.location) {
            return true;
        }
        return false;
    }

    /**
     * Gets the event.
     *
     * @return the event
     */
    public LogEvent getEvent() {
        return event;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public AnnotationType getType() {
        return type;
    }

    /**
     * Checks if is bookmark.
     *
     * @return true, if is bookmark
     */
    public boolean isBookmark() {
        if (type == AnnotationType.BOOKMARK) {
            return true;
        }
        return false;
    }

    /**
     * Checks if is tag.
     *
     * @return true, if is tag
     */
    public boolean isTag() {
        if (type == AnnotationType.TAG) {
            return true;
        }
        return false;
    }

    /**
     * Gets the location.
     *
     * @return the location
     */
    public int getLocation() {
        return location;
    }

    /**
     * Moves the annotation up by the number of rows trimmed from the top of the model. Returns
     * false when its row was among those trimmed.
     */
    public boolean moveup(int positions) {
        location -= positions;
        return location >= 0;
    }
}
