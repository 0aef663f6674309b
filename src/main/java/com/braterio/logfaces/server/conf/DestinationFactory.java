/*
 * Builds Destination objects of five kinds (email, slack, webhook, plugin and alert) from a bare
 * type, from HTTP request parameters, or from dom4j "destination" elements, and writes a
 * collection of them back to XML. The request path checks its input, then fills bean properties by
 * name through BeanUtils reflection. The XML paths hand reading and writing to each Destination's
 * own load and save methods. loadAll keys its map by type, so at most one destination per type
 * survives loading.
 */
package com.braterio.logfaces.server.conf;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.admin.WebUtils;
import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.core.DestinationType;
import com.braterio.logfaces.server.pivot.PluginInstance;
import com.braterio.logfaces.server.pivot.PluginManager;
import com.braterio.logfaces.server.util.MiscUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * @brief Destination factory
 *
 */
public class DestinationFactory {

    /** logger */
    private static Logger logger = LogManager.getLogger(DestinationFactory.class);

    /**
     * Create destination instance based on input type.
     *
     * @param type destination type
     * @return destination instance
     */
    public static Destination create(DestinationType type) {

        Destination dest = null;
        // A type with no case below leaves dest null, which is returned. A null type throws
        // NullPointerException at the switch.
        switch (type) {
            case email:
                dest = new DestinationEmail();
                break;
            case slack:
                dest = new DestinationSlack();
                break;
            case webhook:
                dest = new DestinationWebHook();
                break;
            case plugin:
                dest = new DestinationPlugin();
                break;
            case alert:
                dest = new DestinationAlert();
                break;
            default:
        }
        return dest;
    }

    /**
     * Create destination instance based incoming request.
     *
     * @param request incoming request with destination data
     * @return destination instance
     */
    public static Destination createFromRequest(HttpServletRequest request) throws IllegalAccessException, InvocationTargetException {

        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the parameter is absent.
        DestinationType type = DestinationType.valueOf(request.getParameter("type"));
        Destination dest = null;
        switch (type) {
            case email:
                dest = new DestinationEmail();

                String emails = StringUtils.remove(request.getParameter("recipients").trim(), ' ');
                MiscUtils.validateEmails(emails);

                // BeanUtils finds the setter by property name and converts the value, so these
                // names must match the DestinationEmail bean properties.
                BeanUtils.setProperty(dest, "recipients", emails);
                BeanUtils.setProperty(dest, "priority", request.getParameter("priority").trim());
                // Only "yes", in any case, sets attachment to true. Any other value sets it to
                // false.
                BeanUtils.setProperty(dest, "attachment", request.getParameter("attachment").equalsIgnoreCase("yes"));
                BeanUtils.setProperty(dest, "layout", request.getParameter("layout").trim());
                break;
            case slack:
                String url = request.getParameter("url").trim();
                if (!MiscUtils.isValidUrl(url)) {
                    throw new IllegalArgumentException("not valid url");
                }
                dest = new DestinationSlack();
                BeanUtils.setProperty(dest, "url", url);
                BeanUtils.setProperty(dest, "channel", request.getParameter("channel").trim());
                BeanUtils.setProperty(dest, "pattern", request.getParameter("pattern").trim());
                break;
            case webhook:
                // The URL is checked before the destination is built, so an invalid URL leaves no
                // object behind.
                if (!MiscUtils.isValidUrl(request.getParameter("url").trim())) {
                    throw new IllegalArgumentException("not valid url");
                }
                dest = new DestinationWebHook();
                BeanUtils.setProperty(dest, "url", request.getParameter("url").trim());
                break;
            case plugin:
                String pluginName = WebUtils.getParameter(request, "plugin", "");
                // An unknown plugin name, including an empty one, rejects the request.
                PluginInstance plugin = PluginManager.getInstance().findByName(pluginName);
                if (plugin == null) {
                    throw new IllegalArgumentException("not valid plugin");
                }
                dest = new DestinationPlugin();
                BeanUtils.setProperty(dest, "pid", plugin.getId());

                Map args = Maps.newHashMap();
                // Each argument declared by the plugin is read from a parameter with an "arg."
                // prefix. For example, an argument "token" is read from "arg.token".
                for (String argName : (List<String>) plugin.getArgs()) {
                    args.put(argName, WebUtils.getParameter(request, "arg." + argName, ""));
                }
                BeanUtils.setProperty(dest, "args", args);
                break;
            case alert:
                dest = new DestinationAlert();
                BeanUtils.setProperty(dest, "level", request.getParameter("level").trim());
                break;
            default:
        }
        return dest;
    }

    /**
     * Load all destinations.
     *
     * @param root dom4j element
     * @return destinations map KEYED by type
     */
    public static Map loadAll(Element root) {

        Map destinations = Maps.newHashMap();
        for (Node node : root.selectNodes("destination")) {
            Element dElement = (Element) node;
            Destination dest = null;
            // This lookup sits outside the try, so a missing or unknown type attribute aborts the
            // whole load.
            DestinationType type = DestinationType.valueOf(dElement.attributeValue("type"));

            switch (type) {
                case email:
                    dest = new DestinationEmail();
                    break;
                case slack:
                    dest = new DestinationSlack();
                    break;
                case webhook:
                    dest = new DestinationWebHook();
                    break;
                case plugin:
                    dest = new DestinationPlugin();
                    break;
                case alert:
                    dest = new DestinationAlert();
                    break;
                default:
            }
            // When dest is still null, load throws NullPointerException, which is caught below, so
            // that element is skipped.
            try {
                dest.load(dElement);
                // Keying by type means a later element of the same type replaces an earlier one.
                destinations.put(dest.getType(), dest);
            }
            catch (Exception e) {
                // A failed element is logged and loading continues with the next node.
                logger.error(e.getMessage(), dElement);
            }
        }
        return destinations;
    }

    /**
     * Save all destinations.
     *
     * @param destinations destinations collection
     * @param root dom4j element
     */
    public static void saveAll(Collection destinations, Element root) {
        // The unchecked cast is outside the try, so a non-Destination item aborts the loop. A
        // failed save is logged and the rest are still written.
        for (Destination dest : (Collection<Destination>)destinations) {
            try {
                dest.save(root);
            }
            catch (Exception e) {
                logger.error(e.getMessage(), root);
            }
        }
    }
}
