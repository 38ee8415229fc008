package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host's rebel.xml support. An archive (or exploded archive) may hold a rebel.xml
 * at its root whose classpath lists the directories that stand for it:
 * {@code <application><classpath><dir name="/path/to/classes"/></classpath></application>}.
 */
public class RebelXmlIntegrationFactory {

  private static final RebelXmlIntegrationFactory INSTANCE = new RebelXmlIntegrationFactory();
  private static final Logger log = LoggerFactory.getLogger("RebelXml");

  public static RebelXmlIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** One source per class path directory of the archive's rebel.xml; none when it has none. */
  public RebelSource[] getRebelClassPathSources(URL archive) {
    try {
      String s = archive.toString();
      URL rebelXml = s.endsWith("/") ? new URL(archive, "rebel.xml")
          : new URL("jar:" + s + "!/rebel.xml");
      InputStream in;
      try {
        in = rebelXml.openStream();
      } catch (java.io.IOException e) {
        return new RebelSource[0];
      }
      try {
        NodeList dirs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
            .getElementsByTagName("dir");
        RebelSource[] sources = new RebelSource[dirs.getLength()];
        for (int i = 0; i < sources.length; i++) {
          sources[i] = new RebelSource(new File(((Element) dirs.item(i)).getAttribute("name")));
        }
        return sources;
      } finally {
        in.close();
      }
    } catch (Exception e) {
      log.warn("Cannot read rebel.xml of " + archive, e);
      return new RebelSource[0];
    }
  }
}
