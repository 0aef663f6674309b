/*
 * Runs the router's worker loop, taking queued events one at a time and handing each to the
 * router's listeners until stopped.
 */
package com.braterio.logfaces.server.ingest2;

import com.braterio.logfaces.server.core.LogEvent;

/**
 * 
 * Routes events from internal queue to all destinations 
 */
class RouterWorker implements Runnable {

	
	final EventRouter router;
	
	
	RouterWorker(EventRouter router) {
		this.router = router;
	}
	
	public void run() {
		while (router.running) {
			try {
				LogEvent event = (LogEvent) router.queue.take();
				router.notifyListeners(event);
			} catch (InterruptedException e) {
				// An interrupt from stop ends the loop; other errors skip only that event.
				break;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
	}

	
}
