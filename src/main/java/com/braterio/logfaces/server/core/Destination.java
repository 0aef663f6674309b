/*
 * Declares what an outbound target of a given DestinationType offers: cloning, loading from and
 * saving to a dom4j element, a file attachment, a validity check and sending content.
 */
package com.braterio.logfaces.server.core;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

public interface Destination extends Cloneable {
	public DestinationType getType();
	public Destination clone();
	
	public void attach(File file, String filename);
	
	public void send(String content, String subject, List items, Object source) throws Exception;
	public void load(Element e) throws Exception;
	public void save(Element root) throws Exception;
	
	public boolean isValid();
}
