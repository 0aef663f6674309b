/*
 * Engine lifecycle states and which transitions each allows: a start only from idle, a stop only
 * while starting or running.
 */
package com.braterio.logfaces.server.core;

public enum EngineState {
	idle, starting, running, stopping;

	public boolean isStarting() {
		return equals(starting);
	}

	public boolean isRunning() {
		return equals(running);
	}

	public boolean isIdle() {
		return equals(idle);
	}

	public boolean isStopping() {
		return equals(stopping);
	}

	public boolean canStart() {
		return isIdle();
	}

	public boolean canStop() {
		return isStarting() || isRunning();
	}

}
