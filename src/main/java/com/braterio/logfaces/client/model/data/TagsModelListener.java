package com.braterio.logfaces.client.model.data;

import java.util.Collection;

/**
 * Receives an event on changes in quick tags allocation
 */
public interface TagsModelListener {
    public void handleTagsChange( Collection<String> tags );
}
