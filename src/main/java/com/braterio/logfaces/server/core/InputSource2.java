/*
 * A lifecycle-managed factory of ServerChannel inputs. It builds them from XmlProperties, from
 * objects or from defaults, lists available names and sources, and keeps a count; creation may
 * throw reflection exceptions.
 */
package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.conf.XmlProperties;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public interface InputSource2 extends Lifecycle {
	List listNames();

	ServerChannel createInput(XmlProperties cc) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;

	ServerChannel createInputWithDefaults(XmlProperties cc) throws IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException;

	ServerChannel fromObject(Object o);

	ServerChannel fromDefault(Object o);

	List getSources();

	void load();

	int getCount();

	void setCount(int i);
}
