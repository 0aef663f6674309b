/*
 * Projects events by a plain field that the slice chooses. project reads one value per event, such
 * as domain, host, logger, level name, thread, exception class, tags, component or an MDC
 * property. It then hands that value, with the event's timestamp, to the inherited increment.
 */
package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.client.dashboard.SliceInfo;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.types.TimeRange;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

/**
 * Groups data as it is.
 */
public class SimpleProjection extends BaseProjection {

    public SimpleProjection(LogDataModel model, SliceInfo slice, TimeRange requestedRate ) {
        super(model, slice, requestedRate);
        create();
    }

    protected void project( LogEvent logEvent ) {
        // Only LoggingEventVO carries these fields; other events are skipped and add nothing.
        if( ! ( logEvent instanceof LoggingEventVO) ) {
            return;
        }

        // Stays null when the slice type or attribute is not handled below, and that null is still
        // passed to increment.
        String value = null;
        LoggingEventVO event = (LoggingEventVO)logEvent;

        switch( slice.getType() ) {
        case attributes:
            switch( slice.getAttribute() ) {
            case domainName:
                value = event.getDomainName();
                break;
            case hostName:
                value = event.getHostName();
                break;
            case loggerName:
                value = event.getLoggerName();
                break;
            case loggerLevel:
                // The numeric level is turned into its level name, so buckets are keyed by names
                // rather than numbers.
                value = LfsLevel.toLevel( event.getLoggerLevel() ).name();
                break;
            case threadName:
                value = event.getThreadName();
                break;
            case throwableInfo:
                value = event.getExceptionClass();
                break;
            default:
                break;
            }
            break;
        case tags:
            value = event.getProperties().get("tags");
            break;
        case components:
            value = ComponentsModel.getInstance().getComponent(event);
            // A blank or empty component name is turned into null.
            value = StringUtils.hasText( value ) ? value : null;
            break;
        case mdc:
            // For MDC slices the slice name is the property key read from the event.
            value = event.getProperty( slice.getName() );
            break;
        default:
            break;
        }

        increment( event.getLoggerTimeStamp(), value );
    }
}
