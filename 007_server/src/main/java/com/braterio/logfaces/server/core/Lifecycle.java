package com.braterio.logfaces.server.core;

public interface Lifecycle {
	public void start();

	public void stop();

	public void restart();

	public boolean isActive();
}
