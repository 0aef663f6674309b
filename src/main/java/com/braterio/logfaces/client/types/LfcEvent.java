/*
 * A client event made of a TYPE and an optional context object. The static factories fix which
 * context goes with each type: the remote for CONNECTED, a name for workspace events, the list for
 * ALERTS, a GisLocation for GIS events, and none for the others.
 */
package com.braterio.logfaces.client.types;

import com.braterio.logfaces.client.gis.GisLocation;
import com.braterio.logfaces.server.remoting.LfsRemote;

import java.util.List;

public class LfcEvent
{
	public static enum TYPE
		{ CONNECTED, DISCONNECTED, WORKSPACE_LOADED, WORKSPACE_REMOVED, DASHBOARDS_MODEL, ALERTS, GIS_SELECT, GIS_CONTEXT, PINS }
	
	private TYPE   type;
	private Object context;

	public LfcEvent(TYPE type, Object context)
	{
		this.type    = type;
		this.context = context;
	}
	
	public LfcEvent(TYPE type)
	{
		this.type = type;
	}
	
	public static  LfcEvent connection(LfsRemote remote)
	{
		// A null remote yields DISCONNECTED with a null context.
		return remote != null ? new LfcEvent(TYPE.CONNECTED, remote) : new LfcEvent(TYPE.DISCONNECTED);
	}
	
	public static LfcEvent workspaceLoaded(String name)
	{
		return new LfcEvent(TYPE.WORKSPACE_LOADED, name);
	}
	
	public static LfcEvent workspaceRemoved(String name)
	{
		return new LfcEvent(TYPE.WORKSPACE_REMOVED, name);
	}

	public static LfcEvent dashboardsModel()
	{
		return new LfcEvent(TYPE.DASHBOARDS_MODEL);
	}
	
	public static LfcEvent alerts(List<?> alerts)
	{
		return new LfcEvent(TYPE.ALERTS, alerts);
	}
	
	public static LfcEvent gis(GisLocation location, boolean rightClick)
	{
		// A right click gives GIS_CONTEXT; anything else gives GIS_SELECT.
		return new LfcEvent(rightClick ? TYPE.GIS_CONTEXT : TYPE.GIS_SELECT, location);
	}
	
	public static LfcEvent pins()
	{
		return new LfcEvent(TYPE.PINS);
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
	
	public void setContext(Object context)
	{
		this.context = context;
	}
	
	public boolean is(TYPE type)
	{
		// this.type must not be null, or the call throws NullPointerException; a null argument
		// simply gives false.
		return this.type.equals(type);
	}
}
