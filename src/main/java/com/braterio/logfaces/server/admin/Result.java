/*
 * Carries the outcome of an admin action: an info or error text plus a list of links. Each link
 * has an id, a URL and a label, held in three parallel lists; both addLink overloads append to all
 * three, so they stay the same length. Index getters return null outside the list range.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class Result implements Serializable {

    private String info;
    private boolean error;
    private List<String> labels = Lists.newArrayList();
    private List<String> links = Lists.newArrayList();
    private List<String> ids = Lists.newArrayList();

    public String getInfo() {
        // A null info reads as an empty string, so callers never receive null.
        return info != null ? info : "";
    }

    /**
     * This does not touch the error flag, so a result stays an error once setError has been
     * called, until clear().
     */
    public void setInfo(String info) {
        this.info = info;
    }

    public boolean isError() {
        return error;
    }

    /**
     * Sets the error flag and the message together; there is no setter that turns the flag back to
     * false.
     */
    public void setError(String info) {
        this.error = true;
        this.info = info;
    }

    public void addLink(String link, String label) {
        // The two-argument form stores an empty id, which keeps the ids list aligned with links
        // and labels.
        this.ids.add("");
        this.links.add(link);
        this.labels.add(label);
    }

    public void addLink(String id, String link, String label) {
        this.ids.add(id);
        this.links.add(link);
        this.labels.add(label);
    }

    public int getNofLinks() {
        return links.size();
    }

    public String getLink(int i) {
        return (i >= 0 && i < links.size()) ? links.get(i) : null;
    }

    public String getId(int i) {
        return (i >= 0 && i < ids.size()) ? ids.get(i) : null;
    }

    public String getLinkLabel(int i) {
        return (i >= 0 && i < labels.size()) ? labels.get(i) : null;
    }

    /**
     * Resets info to an empty string rather than null, which getInfo returns the same way.
     */
    public void clear() {
        this.info = "";
        this.error = false;
        this.ids.clear();
        this.links.clear();
        this.labels.clear();
    }
}
