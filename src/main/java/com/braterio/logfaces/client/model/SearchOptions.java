package com.braterio.logfaces.client.model;

/**
 * What the find dialog hands to a searchable view.
 */
public class SearchOptions {

	private String searchText;

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}
}
