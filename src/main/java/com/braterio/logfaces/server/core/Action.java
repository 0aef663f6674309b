/*
 * Contract for an action of one ActionType that can be cloned, validated, given attachments, sent
 * with pins, and loaded from or saved to XML.
 */
package com.braterio.logfaces.server.core;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

public interface Action extends Cloneable {
	public ActionType getType();

	public Action clone();

	public void attach(File f, String n);

	public void send(String subject, String message, List pins, Object event);

	public void load(Element el);

	public void save(Element el);

	public boolean isValid();
}
