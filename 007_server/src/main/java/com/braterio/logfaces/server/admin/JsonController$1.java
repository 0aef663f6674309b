/*
 * Collects parser callbacks into a shared raw list in arrival order. Parsed LogEvent objects go in
 * as they are, while failed lines and a whole-parse failure go in as strings, so the list holds
 * mixed element types.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.receivers.ParseListener;

import java.util.List;

class  JsonController$1 implements ParseListener {
    final List events;
    final JsonController controller;
    JsonController$1(JsonController jsoncontroller, List list) {
        super();
        controller = jsoncontroller;
        events = list;
    }
    @Override
    public void parsingStarted() {
    }
    @Override
    public void lineParsed(LogEvent event) {
        this.events.add(event);
    }
    @Override
    public void lineFailed(String s) {
        this.events.add("FAILED PARSING LINE - " + s);
    }
    @Override
    public void parsingEnded(long elapsed) {
    }
    @Override
    public void parsingFailed(Throwable error, long elapsed) {
        this.events.add(error.getMessage());
    }
}
