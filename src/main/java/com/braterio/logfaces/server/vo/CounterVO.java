package com.braterio.logfaces.server.vo;

import java.io.Serializable;

/**
 * A named event counter of a dashboard. Its id is the key under which the server counts the
 * events matching the counter's criteria; the value is the last count polled for it.
 */
public class CounterVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private int value;

    public CounterVO(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
