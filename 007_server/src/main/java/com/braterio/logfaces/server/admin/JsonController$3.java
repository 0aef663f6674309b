/*
 * Restarts the controller's engine when run; an Exception from restart is logged with its stack
 * trace through the controller's static logger instead of escaping run.
 */
package com.braterio.logfaces.server.admin;

class JsonController$3 implements Runnable {
    final JsonController controller;
    JsonController$3(final JsonController jsonController) {
        super();
        this.controller = jsonController;
    }
    @Override
    public void run() {
        try {
            this.controller.engine.restart();
        }
        catch (Exception ex) {
            JsonController.log.error(ex.getMessage(), ex);
        }
    }
}
