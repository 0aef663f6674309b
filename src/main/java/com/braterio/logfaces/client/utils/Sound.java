/*
 * Lists selectable sounds; toResource maps each to a WAV path, and none to null.
 */
package com.braterio.logfaces.client.utils;

/**
 * Just a list of sounds
 */
public enum Sound {

	none, alarm, nudge, ding, ring, bang, squeak, droplet, warn,

	meep,

	;

	public String toResource() {
		if (this.equals(none)) {
			return null;
		}
		// For example, ding gives /sounds/ding.wav.
		return String.format("/sounds/%s.wav", this.toString());
	}

}
