/*
 * Carries a server event kind and an optional context value, built through the static factories.
 * Only a database recovery event carries a context, the percent as an Integer; the other factories
 * leave it null.
 */
package com.braterio.logfaces.server.core;

public class LfsEvent 
{

	public enum TYPE {DB_RECOVERY, CFG_COMMITTED, MONGO_RESTARTED, STATS_RESET};
	
	private TYPE						type;
	private Object						context;
	
	public static LfsEvent databaseRecovery(int percent)
	{
		return new LfsEvent(TYPE.DB_RECOVERY, percent);
	}
	
	public static LfsEvent cfgCommitted()
	{
		return new LfsEvent(TYPE.CFG_COMMITTED);
	}
	
	public static LfsEvent statsReset()
	{
		return new LfsEvent(TYPE.STATS_RESET);
	}
	
	public static LfsEvent mongoRestarted()
	{
		return new LfsEvent(TYPE.MONGO_RESTARTED);
	}
	
	public LfsEvent(TYPE type, Object context) 
	{
		super();
		this.type = type;
		this.context = context;
	}

	public LfsEvent(TYPE type) 
	{
		super();
		this.type = type;
	}
	
	public TYPE getType()
	{
		return type;
	}
	
	public void setType(TYPE type)
	{
		this.type = type;
	}
	
	public Object getContext()
	{
		return context;
	}
	
	/**
	 * Returns Integer.MIN_VALUE when there is no context, which marks an event with no percent. A
	 * context that is not an Integer throws ClassCastException.
	 */
	public int getInt()
	{
		return context != null ? (Integer) context:Integer.MIN_VALUE;
	}
	
	public void setContext(Object context)
	{
		this.context = context;
	}
	
	public boolean is(TYPE type)
	{
		return this.type.equals(type);
	}
}
