/*
 * Body of a perspective's dispatcher thread: it blocks on the queue, drains overflow, then
 * dispatches the taken event.
 */
package com.braterio.logfaces.server.alerts;

import com.braterio.logfaces.server.vo.LoggingEventVO;

class DispatcherTask implements Runnable {
  final AbstractPerspective perspective;

  DispatcherTask(AbstractPerspective perspective) {
    this.perspective = perspective;
  }

  public void run() {
    perspective.logger.trace("[" + perspective.name + "] dispatcher thread started");
    while (!perspective.paused) {
      try {
        LoggingEventVO event = (LoggingEventVO) perspective.queue.take();
        perspective.flushOverflow();
        perspective.dispatch(event);
      } catch (InterruptedException e) {
        perspective.logger.trace("[" + perspective.name + "] dispatcher thread ended");
        return;
      } catch (Throwable ignored) {
      }
    }
  }
}
