/*
 * Keeps the known domain, host and logger names across sessions. initialize reads repo.xml from
 * the platform configuration location into RepositoryModel and then resumes the perspective; every
 * dispatched event adds an entry to that model; terminate writes the whole model back to repo.xml
 * before the base class shuts down. Events come from the Router, set as producer in the
 * constructor.
 */
package com.braterio.logfaces.client.embedded;

import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.server.perspectives.LogPerspective;
import com.braterio.logfaces.server.receivers.Router;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.runtime.Platform;

public class RepoPerspective extends LogPerspective
{
  private static RepoPerspective instance;
  
  /**
   * Creates the single instance lazily on first call.
   */
  public static RepoPerspective getInstance()
  {
    if (instance == null)
    {
      instance = new RepoPerspective();
    }
    return instance;
  }
  
  private RepoPerspective()
  {
    super("repository");
    this.producer = Router.getInstance();
  }
  
  public void initialize() throws Exception
  {
    RepositoryModel model = RepositoryModel.getInstance();
    
    Set<RepositoryEntryVO> repo = loadEntriesFromFile();
    
    for (RepositoryEntryVO vo: repo)
    {
      model.addEntry(vo);
    }
    
    // resume() runs only after the saved entries are already in the model.
    resume();
  }
  
  /**
   * Reads each entry's domainName, hostName and loggerName attributes into a RepositoryEntryVO; a
   * missing file yields an empty set, and any other error is printed and returns the entries
   * collected before it.
   */
  public Set<RepositoryEntryVO> loadEntriesFromFile()
  {
    Set<RepositoryEntryVO> ret = new HashSet<RepositoryEntryVO>();
    
    try
    {
      String file = Platform.getConfigurationLocation().getURL().getPath() + "/repo.xml";
      SAXReader reader = new SAXReader();
      // the repository file never carries a DTD, so reject any to keep external entities out
      reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      FileInputStream in = new FileInputStream(file);
      Document doc;
      try
      {
        doc = reader.read(in);
      }
      finally
      {
        in.close();
      }
      // Only direct children named entry are read; the root element's name is not checked.
      Iterator it = doc.getRootElement().selectNodes("entry").iterator();
      while(it.hasNext())
      {
        Element element = (Element)it.next();
        
        RepositoryEntryVO vo = new RepositoryEntryVO();
        vo.setDomainName(element.attributeValue("domainName"));
        vo.setHostName(element.attributeValue("hostName"));
        vo.setLoggerName(element.attributeValue("loggerName"));
        ret.add(vo);
      }
      
      return ret;
    }
    catch (FileNotFoundException e)
    {
      // do nothing
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }

    return ret;
  }
  
  @Override
  public void terminate()
  {
    try
    {
      // Same path as loadEntriesFromFile, so the next start reads back what is written here; the
      // file is overwritten each time.
      String file = Platform.getConfigurationLocation().getURL().getPath() + "/repo.xml";
      
      Document doc = DocumentHelper.createDocument();
      Element root = doc.addElement("repository");
      
      Set<RepositoryEntryVO> entries = RepositoryModel.getInstance().getRepositoryData();
      
      for (RepositoryEntryVO vo: entries)
      {
        root
          .addElement("entry")
            .addAttribute("domainName", vo.getDomainName())
            .addAttribute("hostName", vo.getHostName())
            .addAttribute("loggerName", vo.getLoggerName());
      }
      
      XMLWriter writer = new XMLWriter(new FileWriter(file), OutputFormat.createPrettyPrint());
      try
      {
        writer.write(doc);
      }
      finally
      {
        writer.close();
      }
    }
    catch(Exception e)
    {
      // Write errors are printed and do not stop super.terminate() from running.
      e.printStackTrace();
    }
    
    super.terminate();
  }
  
  public boolean assertEvent(LogEvent event)
  {
    // This perspective accepts every event.
    return true;
  }
  
  @Override
  public void dispatchEvent(LogEvent event)
  {
    // Each event becomes an entry in the model, which terminate later saves.
    RepositoryEntryVO vo = new RepositoryEntryVO(event);
    RepositoryModel.getInstance().addEntry(vo);
  }
}
