/*
 * Turns a destination send into an alert raised through AlertManager, carrying the trigger's name,
 * creation time and query criteria and a configured level. The level is the only setting: it is
 * kept as a level name, read from and written to a destination XML element, and converted to a
 * numeric level each time an alert is raised.
 */
package com.braterio.logfaces.server.conf;

import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.core.DestinationType;
import com.braterio.logfaces.server.database.QueryParams;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.trigger.AlertManager;
import com.braterio.logfaces.server.trigger.TriggerConfig;
import com.braterio.logfaces.server.vo.AlertVO;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

/**
 * Destination raising alerts.
 */
public class DestinationAlert implements Destination {

    /**
     * Level name, INFO unless load or setLevel changes it; LfsLevel.toLevel converts it only at
     * send time.
     */
    private String level = LfsLevel.INFO.name();

    @Override
    public DestinationType getType() {
        return DestinationType.alert;
    }

    @Override
    public Destination clone() {
        DestinationAlert x = new DestinationAlert();
        x.level = level;
        return x;
    }

    @Override
    public void attach(final File logFile, final String fileName) {
    }

    @Override
    public void send(String content, String subject, List items, Object obj) {
        // Only a TriggerConfig context produces an alert; any other object, including null, makes
        // send do nothing.
        if (obj instanceof TriggerConfig) {
            TriggerConfig config = (TriggerConfig) obj;

            // The query parameters record the trigger's interval and criteria, compressed, so the
            // alert carries the trigger's query as a value map.
            QueryParams q = new QueryParams();
            q.setName(config.getName());
            q.setCompress(true);
            q.setInterval(config.getInterval());
            q.setCriteria(config.getCriteria());

            AlertVO alert =
                    new AlertVO(config.getCreatedAt(), config.getName(), content, LfsLevel.toLevel(level).intLevel());
            alert.setQuery(q.getValues());
            AlertManager.getInstance().raiseAlert(alert);
        }
    }

    @Override
    public void load(Element xml) {
        if (xml == null) {
            return;
        }

        // A missing level property keeps the current level.
        Element xLevel = (Element) xml.selectSingleNode("property[@name='level']");
        if (xLevel != null) {
            this.level = xLevel.attributeValue("value");
        }
    }

    @Override
    public void save(Element xml) {
        // Writes one destination element with a single level property, the same shape load reads
        // back.
        xml.addElement("destination").addAttribute("type", DestinationType.alert.name())
                .addElement("property").addAttribute("name", "level").addAttribute("value", level);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

}
