/*
 * Keeps annotations on log events in three thread-safe lists chosen by annotation type: bookmarks,
 * tags, and one shared list for every other type. Annotations are added, removed and cleared per
 * type, and trim shifts all three lists by a number of positions, dropping annotations that cannot
 * move.
 */
package com.braterio.logfaces.client.model.data;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.LogEvent;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnnotationManager {

    /**
     * Also holds WARNING, ERROR, FATAL and EXCEPTION annotations, since getStore sends every type
     * but BOOKMARK and TAG here.
     */
    private List<Annotation> levels = new CopyOnWriteArrayList<Annotation>();
    private List<Annotation> tags = new CopyOnWriteArrayList<Annotation>();
    private List<Annotation> books = new CopyOnWriteArrayList<Annotation>();

    public Annotation add(AnnotationType type, LogEvent event, int index) {
        Annotation a = new Annotation(event, type, index);
        getStore(type).add(a);
        return a;
    }

    public void remove(Annotation annotation) {
        getStore(annotation.getType()).remove(annotation);
    }

    public void clear() {
        levels.clear();
        tags.clear();
        books.clear();
    }

    public void clear(AnnotationType type) {
        getStore(type).clear();
    }

    public void trim(int positions) {
        trim(levels, positions);
        trim(tags, positions);
        trim(books, positions);
    }

    /**
     * Each annotation is asked to move up; those whose moveup returns false are gathered first and
     * then dropped with one removeAll after the loop.
     */
    public void trim(List<Annotation> list, int positions) {
        List<Annotation> remove = Lists.newArrayList();
        for (Annotation a : list)
            if (!a.moveup(positions)) {
                remove.add(a);
            }
        list.removeAll(remove);
    }

    /**
     * Returns the live store, so later adds and removes show through it.
     */
    public Collection<Annotation> getAnnotations(AnnotationType type) {
        return getStore(type);
    }

    private List<Annotation> getStore(AnnotationType type) {
        switch (type) {
        case BOOKMARK:
            return books;
        case TAG:
            return tags;
        default:
            return levels;
        }
    }

}
