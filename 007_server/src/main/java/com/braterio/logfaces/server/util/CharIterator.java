/*
 * Walks the chars of a CharSequenceIterable's sequence in order, from index 0, handing each out
 * boxed as a Character; TimeSpan.parse reads span text this way.
 */
package com.braterio.logfaces.server.util;

import java.util.Iterator;

class CharIterator implements Iterator {

    private int position;
    final CharSequenceIterable source;

    CharIterator(CharSequenceIterable src) {
        source = src;
        position = 0;
    }

    public boolean hasNext() {
        return position < source.sequence.length();
    }

    public Character nextChar() {
        return source.sequence.charAt(position++);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public Object next() {
        return nextChar();
    }
}
