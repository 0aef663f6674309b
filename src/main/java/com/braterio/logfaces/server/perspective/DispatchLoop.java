/*
 * Runs as a perspective's dispatcher thread, taking queued events one at a time and passing each
 * to the consumer until the perspective is paused or the thread is interrupted.
 */
package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.core.LogEvent;

class DispatchLoop implements Runnable{

	final AbstractPerspective perspective;

	DispatchLoop(AbstractPerspective perspective){
		this.perspective=perspective;
	}

	@Override
	public void run() {
		perspective.logger.trace("["+perspective.name+"] dispatcher thread started");

		while(true){
			// paused is read only between events; a take blocked on an empty queue is ended by the
			// interrupt from pause or stop.
			if(perspective.paused)
				return;

			try{
				LogEvent event=(LogEvent)perspective.queue.take();
				perspective.consumer.handleEvent(event);
			}
			catch(InterruptedException e){
				perspective.logger.trace("["+perspective.name+"] dispatcher thread ended");
				break;
			}
			catch(Throwable e){
				// consumer failures must not stop the dispatcher
				perspective.logger.error("["+perspective.name+"] consumer failed to handle event", e);
			}
		}
	}

}
