package com.braterio.logfaces.server.core;

/**
 * A part that is started, stopped and asked for its state. The parts name these steps in their
 * own words (start, start3, start4, load, initialize, launch, init; stop, stop3, unload, terminate,
 * shutdown, save, destroy; restart, reload; isActive, isRunning, isStarted, isLoaded,
 * isInitialized). Each part implements the steps it has; a step it does not have does nothing and
 * reports not active.
 */
public interface Lifecycle {
	default void start() {
	}

	default void start3() {
	}

	default void start4() {
	}

	default void load() {
	}

	default void initialize() {
	}

	default void launch() {
	}

	default void init() {
	}

	default void stop() {
	}

	default void stop3() {
	}

	default void unload() {
	}

	default void terminate() {
	}

	default void shutdown() {
	}

	default void save() {
	}

	default void destroy() {
	}

	default void restart() {
		stop();
		start();
	}

	default void reload() {
		unload();
		load();
	}

	default boolean isActive() {
		return false;
	}

	default boolean isRunning() {
		return false;
	}

	default boolean isStarted() {
		return false;
	}

	default boolean isLoaded() {
		return false;
	}

	default boolean isInitialized() {
		return false;
	}
}
