/*
 * Walks the owner's character sequence by index and returns each character boxed; removal always
 * throws.
 */
package com.braterio.logfaces.server.util;

import java.util.Iterator;

class CharSequenceIterator implements Iterator
{
	final CharSequenceIterable	iterable;
	private int					i;

	CharSequenceIterator (CharSequenceIterable owner)
	{
		iterable = owner;
		i = 0;
	}

	@Override
	public boolean hasNext ()
	{
		return i < iterable.source.length();
	}

	public Character nextChar ()
	{
		// Post-increment reads the character at the current index, then moves past it, so each
		// call consumes exactly one character.
		return iterable.source.charAt( i++);
	}

	@Override
	public void remove ()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Object next ()
	{
		return nextChar();
	}
}
