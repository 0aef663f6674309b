/*
 * Keeps a singleton perspective named repository that records the domain, host and logger names it
 * has seen. initialize fills RepositoryModel from repo.xml in the platform configuration location
 * and resumes the perspective. Each dispatched LoggingEvent then adds an entry to the model, and
 * terminate writes the whole model back to the same file. The file is read at start, rewritten at
 * stop and not touched in between.
 */
package com.braterio.logfaces.client.embedded;

import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.server.perspectives.LogPerspective;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.spi.LoggingEvent;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.runtime.Platform;

public class RepoPerspective extends LogPerspective {

    private static RepoPerspective instance;
    
    public static RepoPerspective getInstance() {
        if (instance == null)
            instance = new RepoPerspective();
        return instance;
    }

    private RepoPerspective() {
        super("repository");
    }

    public void initialize() throws Exception {
        RepositoryModel model = RepositoryModel.getInstance();

        Set<RepositoryEntryVO> set = loadEntriesFromFile();
        for (RepositoryEntryVO vo : set) {
            model.addEntry(vo);
        }

        resume();
    }

    
    /**
     * Returns an empty set when repo.xml does not exist, without printing anything. Other failures
     * are printed, and the method returns whatever entries were collected before the failure.
     */
    public Set<RepositoryEntryVO> loadEntriesFromFile() {
        Set<RepositoryEntryVO> set = new HashSet<RepositoryEntryVO>();

        try {
            String path = Platform.getConfigurationLocation().getURL().getPath();
            String name = path + "/repo.xml";
            
            SAXReader reader = new SAXReader();
            // Rejects any document that carries a DOCTYPE declaration, and with it any entity
            // definitions.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            FileInputStream in = new FileInputStream(name);
            Document document;
            try {
                document = reader.read(in);
            } finally {
                in.close();
            }
            Element root = document.getRootElement();
            // Only the direct entry children of the root are read; an attribute that is absent
            // becomes null in the entry.
            List list = root.selectNodes("entry");
            for (Object obj : list) {
                Element e = (Element) obj;
                RepositoryEntryVO vo = new RepositoryEntryVO();
                vo.setDomainName(e.attributeValue("domainName"));
                vo.setHostName(e.attributeValue("hostName"));
                vo.setLoggerName(e.attributeValue("loggerName"));
                set.add(vo);
            }
            
            return set;
        } catch (FileNotFoundException e) {
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        return set;
    }
    
    public void terminate() {
        try {
            String path = Platform.getConfigurationLocation().getURL().getPath();
            String name = path + "/repo.xml";
            
            Document document = DocumentHelper.createDocument();
            Element root = document.addElement("repository");
            
            for (RepositoryEntryVO vo : RepositoryModel.getInstance().getRepositoryData()) {
                root.addElement("entry").addAttribute("domainName", vo.getDomainName()).addAttribute("hostName", vo.getHostName()).addAttribute("loggerName", vo.getLoggerName());
            } 
            // Overwrites the file each time; a write failure is printed, and the perspective is
            // still terminated below.
            XMLWriter xmlWriter = new XMLWriter(new FileWriter(name), OutputFormat.createPrettyPrint());
            xmlWriter.write(document);
            xmlWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.terminate();
    }

    /**
     * Returns true for every event, whatever its type or content.
     */
    protected boolean assertEvent(Object event) {
        return true;
    }

    /**
     * Each LoggingEvent becomes a RepositoryEntryVO built from the event and is added to the
     * model; other event objects are ignored.
     */
    protected void dispatchEvent(Object event) {
        if (event instanceof LoggingEvent) {
            RepositoryEntryVO vo = new RepositoryEntryVO((LoggingEvent)event);
            RepositoryModel.getInstance().addEntry(vo);
        }
    }

}
