package com.braterio.logfaces.server.core;

/**
 * Source of the current time in milliseconds; triggers and flood detectors read it, so tests can
 * put a settable clock in its place.
 */
public interface Clock {

	long now();
}
