/*
 * Contract for objects that load from and write to a dom4j element.
 */
package com.braterio.logfaces.server.core;

import org.dom4j.Element;

public interface XmlPersistable {
	public void readXml(Element root);
	public void writeXml(Element root);
}
