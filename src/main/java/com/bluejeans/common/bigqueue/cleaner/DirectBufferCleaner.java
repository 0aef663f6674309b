/*
 * Declares a one-method contract that acts on a given ByteBuffer.
 */
package com.bluejeans.common.bigqueue.cleaner;

import java.nio.ByteBuffer;

public interface DirectBufferCleaner {
	/**
	 * Only the signature is fixed here; each implementation defines the behaviour.
	 */
	public void clean(ByteBuffer buffer);
}
