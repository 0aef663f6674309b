package com.braterio.logfaces.server;

import com.braterio.logfaces.server.vo.LoggingEventVO;

/**
 *  Logging event dispatcher that propagates logging events to listeners.
 */
class RouterDispatcher implements Runnable 
{

	final LogEventRouter owner;

	
	RouterDispatcher(LogEventRouter hub)
	{
		super();
		this.owner = hub;
	}

	
	public void run()
	{
		owner.logger.debug("router dispatcher starts");
		// Runs until the router stops. take() blocks until an event is queued.
		while(owner.isRunning())
		{
			try
			{
				LoggingEventVO event = (LoggingEventVO) owner.queue.take();
				owner.notifyListeners(event);
				// Overflow is dispatched after every event.
				owner.dispatchOverflow();
			} 
			catch (InterruptedException e) 
			{
				// An interrupt while waiting ends the dispatcher thread.
				break;
			}
			catch(Throwable t)
			{
				// any other failure is logged and dispatching goes on
				owner.logger.error("router dispatcher failed to dispatch event", t);
			}
		}
		owner.logger.trace("router dispatcher dies");
	}

	
}
