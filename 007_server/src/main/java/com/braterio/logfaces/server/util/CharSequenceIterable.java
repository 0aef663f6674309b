/*
 * Wraps a CharSequence so a for-each loop can walk its chars; each iterator() call starts again at
 * index 0.
 */
package com.braterio.logfaces.server.util;

import java.util.Iterator;

class CharSequenceIterable implements Iterable {
    final CharSequence sequence;

    CharSequenceIterable(CharSequence source) {
        sequence = source;
    }

    public Iterator iterator() {
        return new CharIterator(this);
    }
}
