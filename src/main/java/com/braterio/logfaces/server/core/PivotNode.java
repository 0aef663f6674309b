package com.braterio.logfaces.server.core;

import java.util.Map;

import org.dom4j.Element;

/**
 * One step of the pivot chain every incoming event passes before routing. Fixed nodes (black
 * list, flood handler) keep their place; plugin nodes can be moved, changed and removed.
 */
public interface PivotNode {

	String getName();

	/**
	 * @return false when the event is to be dropped
	 */
	boolean handle(LogEvent event);

	boolean isFixed();

	boolean isEnabled();

	void setEnabled(boolean enabled);

	/**
	 * Plugin id, -1 for nodes that are not plugins.
	 */
	int getPid();

	void setPid(int pid);

	Map getArgs();

	void setArgs(Map args);

	void loadConfig(Element element);

	void saveConfig(Element element);

	void stop();
}
