package com.braterio.logfaces.client.views.test;

/**
 * Display kinds a WinkState can be given through its builder's setType.
 */
public enum WinkType {
	COUNTER,
	LABEL,
	LIST, 
	TABLE;
}
