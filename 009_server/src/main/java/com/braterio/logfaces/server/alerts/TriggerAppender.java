package com.braterio.logfaces.server.alerts;

import com.braterio.logfaces.server.vo.LoggingEventVO;

/**
 * This class makes TriggerBuffer available as perspective instance.
 */
public class TriggerAppender extends AbstractPerspective {
    // buffer fed by this appender. this instance can be considered
    // an adapter to trigger buffer instance
    private TriggerBuffer triggerBuffer;

    public TriggerAppender(String escri) {
        super(escri);
    }
    /**
     * Rejects everything until both settings and a trigger buffer are present.
     */
    @Override
    protected boolean accepts(LoggingEventVO event) {
        // ensure setSettings put some meaning to this thing
        if (settings == null || triggerBuffer == null)
            return false;
        // invoke parent class
        return super.accepts(event);
    }

    @Override
    protected void dispatch(LoggingEventVO event) {
        // dispatch events to associated triggerBuffer instance
        triggerBuffer.append(event);
    }

    /**
     * Clears the buffered events and the last fired time, then resumes only for an enabled
     * trigger. Without a buffer the appender stays paused.
     */
    public void flushOverflow() {
        if (triggerBuffer == null)
            pause();
        else {
            triggerBuffer.reset();
            if (triggerBuffer.getTrigger().isEnabled())
                resume();
            else
                pause();
        }
    }

    public TriggerBuffer getTriggerBuffer() {
        return triggerBuffer;
    }

    public void setTriggerBuffer(TriggerBuffer triggerBuffer) {
        this.triggerBuffer = triggerBuffer;
    }
}
