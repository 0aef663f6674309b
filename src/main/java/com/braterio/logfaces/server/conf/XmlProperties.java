/*
 * Extends commons-configuration properties with file load and save, value-based equality, copying,
 * and conversion to and from dom4j property elements. Each element's name and value attributes
 * carry a key and its value, and values for chosen keys can be encrypted on output.
 */
package com.braterio.logfaces.server.conf;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.util.Password;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.dom4j.Element;

public class XmlProperties extends PropertiesConfiguration implements Serializable, Cloneable {

  /**
   * Checked I/O errors escape unchecked through rethrow.
   */
  public void load(File file) {
    try (FileReader reader = new FileReader(file)) {
      read(reader);
    } catch (Throwable e) {throw rethrow(e);
    }
  }

  public void save(String fileName) {
    try (FileWriter writer = new FileWriter(fileName)) {
      write(writer);
    } catch (Throwable e) {throw rethrow(e);
    }
  }

  /**
   * Equal only when every key on each side maps to an equal value on the other, checked in both
   * directions.
   */
  public boolean equals(Object obj) {
    if (obj instanceof XmlProperties) {
      XmlProperties cfg = (XmlProperties) obj;

      for (String key : Lists.newArrayList(getKeys())) {
        if (!getProperty(key).equals(cfg.getProperty(key))) {
          return false;
        }
      }

      for (String key : Lists.newArrayList(cfg.getKeys())) {
        if (!cfg.getProperty(key).equals(getProperty(key))) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Builds a new instance and sets each key to this instance's value.
   */
  public XmlProperties copy() {
    XmlProperties cfg = new XmlProperties();
    for (String k : Lists.newArrayList(getKeys())) {
      cfg.setProperty(k, getProperty(k));
    }

    return cfg;
  }

  /**
   * Each property element's name attribute becomes the key and its value attribute the value. The
   * value is decrypted first when Password.isEncrypted reports it as encrypted.
   */
  public static XmlProperties fromXml(Element el) {
    XmlProperties cfg = new XmlProperties();
    List<Element> l = (List<Element>) (List) el.selectNodes("property");
    for (Element p : l) {
      String k = p.attributeValue("value");
      String v = p.attributeValue("name");
      if (Password.isEncrypted(k)) {
        k = Password.decrypt(k);
      }

      cfg.setProperty(v, k);
    }
    return cfg;
  }

  public void writeXml(Element xml) {
    for (String k : Lists.newArrayList(getKeys())) {
      String v = getProperty(k).toString();
      xml.addElement("property")
          .addAttribute("name", k)
          .addAttribute("value", v);
    }
  }

  /**
   * Works like writeXml, but values of keys in keysForMasking are encrypted, so fromXml decrypts
   * them again on reading.
   */
  public void writeXmlMasked(Element xml, List keysForMasking) {
    for (String k : Lists.newArrayList(getKeys())) {
      String v = getProperty(k).toString();
      if (keysForMasking.contains(k)) {
        v = Password.encrypt(v);
      }
      xml.addElement("property")
          .addAttribute("name", k)
          .addAttribute("value", v);
    }
  }

  public Object clone() {
    return copy();
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    throw (T) e;
  }
}
