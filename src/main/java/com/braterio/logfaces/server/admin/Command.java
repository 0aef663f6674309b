/*
 * Base for admin tasks that run on their own thread while pages poll their state. A subclass sets
 * an initial status, and execute then runs process on a new thread. process updates status and
 * progressInfo, and getProgress turns them into JSON for the poller. Both fields are volatile
 * because the worker thread writes them while request threads read them.
 */
package com.braterio.logfaces.server.admin;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Command implements Serializable {

    protected volatile STATUS status;
    protected volatile String progressInfo;
    /**
     * Links shown to the user, in the order added; each becomes a label/href pair in getProgress.
     */
    private List resultLinks = new ArrayList();
    // the views and the download link the older progress pages follow when the command ends
    String continueView;
    String returnView;
    String downloadLink;

    public void execute() {
        // execute returns at once and keeps no handle for waiting on or stopping the thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                process();
            }
        }).start();
    }

    protected abstract void process();

    public String getProgressInfo() {
        return progressInfo;
    }

    public void setProgressInfo(String progressInfo) {
        this.progressInfo = progressInfo;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status, String progressInfo) {
        this.status = status;
        this.progressInfo = progressInfo;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public String getContinueView() {
        return continueView;
    }

    public void setContinueView(String continueView) {
        this.continueView = continueView;
    }

    public String getReturnView() {
        return returnView;
    }

    public void setReturnView(String returnView) {
        this.returnView = returnView;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public void addLink(String href, String label) {
        resultLinks.add(new Link(href, label));
    }

    /**
     * Status must be set before this is called, because switching on a null status throws. Example
     * output:
     * {"status":"OK","message":"...","icon":"ok.gif","links":[{"label":"Continue","href":"next"}]}.
     */
    public String getProgress() {
        DBObject d = new BasicDBObject();
        d.put("status", status.name());
        d.put("message", progressInfo);

        switch(status) {
            case BUSY:
                d.put("icon", "progress.gif");
                break;
            case OK:
                d.put("icon", "ok.gif");
                break;
            case FAILED:
                d.put("icon", "failed.gif");
                break;
        }

        BasicDBList links = new BasicDBList();
        for(Object o: resultLinks) {
            Link l = (Link)o;
            links.add(new BasicDBObject().append("label", l.label).append("href", l.href));
        }

        d.put("links", links);

        return d.toString();
    }

    public enum STATUS {
        BUSY,
        OK,
        FAILED
    }

    class Link implements Serializable {

        String href;
        String label;

        Link(String href, String label) {
            this.href = href;
            this.label = label;
        }

    }

}
