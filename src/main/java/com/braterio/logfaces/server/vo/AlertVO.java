package com.braterio.logfaces.server.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * An alert raised by a trigger, or a pin notice, as handed to clients. The raise time is its key:
 * clients acknowledge alerts by it.
 */
public class AlertVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long time;
    private String name;
    private String description;
    private int level;
    private boolean pin;
    private Map query;

    public AlertVO() {
    }

    public AlertVO(long id, String name, String description, int level) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.level = level;
        this.time = System.currentTimeMillis();
    }

    /**
     * A notice telling clients that the pins changed; it is not kept by the alert manager.
     */
    public static AlertVO pin(String name) {
        AlertVO vo = new AlertVO(System.currentTimeMillis(), name, name, 0);
        vo.pin = true;
        return vo;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getLevel() {
        return level;
    }

    public boolean isPin() {
        return pin;
    }

    public Map getQuery() {
        return query;
    }

    public void setQuery(Map query) {
        this.query = query;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AlertVO && ((AlertVO) o).id == id && ((AlertVO) o).time == time;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id) * 31 + Long.hashCode(time);
    }
}
