/*
 * Takes router events that pass the commit criteria once started and converts them into a
 * date-keyed buffer. start4 registers on the event bus, builds the converter and queue, then
 * resumes dispatching without checking for filter rules. Each time the buffer holds 100 or more
 * items, handleEvent calls flush, whose body is empty in this class. The recovery and buffer-size
 * hooks have empty bodies as well.
 */
package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.database.DatedItems;
import com.braterio.logfaces.server.database.DatabaseBound;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.LogEventConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ElasticPerspective extends AbstractPerspective implements DatabaseBound{

	private Logger logger= LogManager.getLogger(getClass());
	private DatedItems buffer = new DatedItems();
	private ConfigManager config=ConfigManager.getInstance();
	private LogEventConverter converter;
	private boolean started;

	public ElasticPerspective(){
		super("elastic");
		this.router=EventRouter.getInstance();
		setFilter(config.getCommitCriteria());
	}

	@Override
	public void start4() {
		if(started)
			return;

		EventBus.getInstance().register(this);
		// Assigned before the resume below, so the dispatcher never sees a null converter.
		converter=new LogEventConverter();
		super.start4();
		super.resume();
		started=true;
	}

	@Override
	public void stop() {
		if(! started)
			return;
		EventBus.getInstance().unregister(this);
		super.stop();
		overflow.stop();
		started=false;
		logger.info("elastic forwarder terminated");
	}

	@Override
	public void restart() {
		stop();
		start4();
	}

	@Override
	public void handleEvent(LogEvent event) {
		synchronized (this) {
			buffer.add(event.getLoggerTimeStamp(), converter.toDbObject(event));
			// Fixed threshold of 100; setBufferSize has no effect on it.
			if(buffer.size()<100)
				return;
		}
		flush();
	}

	@Override
	public void flush() {
	}

	@Override
	public boolean isActive() {
		return ! paused;
	}

	@Override
	public void setBufferSize(int bufferSize) {
	}

	@Override
	public void startRecovery() {
	}

	@Override
	public void finishRecovery(boolean success) {
	}

}
