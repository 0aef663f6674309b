/*
 * Maps a direction to a sign multiplier: forward 1, backward -1, none 0.
 */
package com.braterio.logfaces.client.types;

public enum Direction
{
	none, forward, backward;
	
	public int toMultiplier()
	{
		switch(this)
		{
			case forward: return 1; 
			case backward: return -1;
			default: return 0;
		}
	}
}
