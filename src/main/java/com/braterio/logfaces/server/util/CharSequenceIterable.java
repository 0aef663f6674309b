/*
 * Lets a for-each loop walk a character sequence; every iterator reads the shared source field.
 */
package com.braterio.logfaces.server.util;

import java.util.Iterator;

class CharSequenceIterable implements Iterable
{
	final CharSequence source;

	CharSequenceIterable (CharSequence data)
	{
		source = data;
	}

	@Override
	public Iterator iterator ()
	{
		return new CharSequenceIterator( this);
	}
}
