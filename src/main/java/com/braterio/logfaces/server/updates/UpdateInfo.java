/*
 * Describes the one update entry chosen from the metadata XML for the current operating system and
 * whether it is newer than the running revision. parse scans the entry elements and stops at the
 * first whose targetMediaFileId equals this system's media id and whose updatable range admits the
 * current revision. That entry's version, file name and size are copied into the result. If no
 * entry passes, newer stays false and the file name stays empty.
 */
package com.braterio.logfaces.server.updates;

import com.braterio.logfaces.server.util.Revision;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

// The class is used to describe updates using information from update metadata xml file from the web

public class UpdateInfo {
  private Revision revision;
  private String   fileName;
  private String   mediaId;
  private long     fileSize;
  private boolean  newer;

  public static String WINDOWS_MEDIA_ID = "lfs-update-windows";
  public static String LINUX_MEDIA_ID   = "lfs-update-linux";

  private UpdateInfo() {
    revision = Revision.getUnknown();
    fileName = "";
    mediaId = "";
    String os = System.getProperty("os.name");

    // os.name containing win or Win selects the Windows media id and nux selects Linux; any other
    // system keeps an empty id.
    if (os.indexOf("win") >= 0 || os.indexOf("Win") >= 0) {
      mediaId = WINDOWS_MEDIA_ID;
    } else if (os.indexOf("nux") >= 0) {
      mediaId = LINUX_MEDIA_ID;
    }
  }

  public static UpdateInfo parse(String xml) throws DocumentException, SAXException {
    Revision current = Revision.getRevision();
    UpdateInfo info = new UpdateInfo();
    // parse without DOCTYPE declarations to keep external entities out
    SAXReader reader = new SAXReader();
    // A document that carries a DOCTYPE makes read throw instead of being parsed.
    reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document doc = reader.read(new StringReader(xml));

    List<Node> nodes = doc.getRootElement().selectNodes("entry");
    for (Node node: nodes) {
      Element el = (Element) node;
      if (info.mediaId.equals(el.attributeValue("targetMediaFileId"))) {
        info.revision = Revision.parse(el.attributeValue("newVersion"));
        Revision minVer = Revision.parse(el.attributeValue("updatableVersionMin"));
        Revision maxVer = Revision.parse(el.attributeValue("updatableVersionMax"));

        // check for compatibility
        if ( (minVer.getMajor() > 0 && current.compareTo(minVer) < 0) ||
                (maxVer.getMajor() > 0 && current.compareTo(maxVer) > 0)) continue;

        // Only a strictly higher revision marks the update as available; an equal one does not.
        info.newer = info.revision.compareTo(current) > 0;
        info.fileName = el.attributeValue("fileName");
        // A missing or non-numeric fileSize makes parseLong throw, which ends the parse.
        info.fileSize = Long.parseLong(el.attributeValue("fileSize"));
        break;
      }
    }
    return info;
  }

  @Override
  public String toString() {
    return String.format("revision: %s, file: %s, size: %d, newer: %s",
        revision != null ? revision.toString() : "?",
            fileName, fileSize, newer ? "yes" : "no");
  }

  public String getFileName() {
    return fileName;
  }

  public Revision getRevision() {
    return revision;
  }

  /**
   * Returns the same revision as getRevision.
   */
  public Revision getVersion() {
    return revision;
  }

  public long getSize() {
    return fileSize;
  }

  public boolean isAvailable() {
    // Reports the newer flag set by parse or by setNewer.
    return newer;
  }

  public void setNewer(boolean value) {
    newer = value;
  }
}
