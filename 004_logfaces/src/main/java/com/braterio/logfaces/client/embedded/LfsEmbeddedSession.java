/*
 * Serves the remote log-server interface inside the client process. connect builds receiver
 * settings from ConnectionDetails and starts the Hub, the Router and the repository perspective in
 * that order. disconnect stops them again after terminating each named perspective. Named
 * perspectives live in a map owned by this session, so setupPerspective must run for a name before
 * setListener, activatePerspective, deactivatePerspective or getPerspectiveSettings can find it.
 */
package com.braterio.logfaces.client.embedded;

import com.braterio.logfaces.client.net.ConnectionDetails;
import com.braterio.logfaces.server.Hub;
import com.braterio.logfaces.server.Router;
import com.braterio.logfaces.server.net.LogEventListener;
import com.braterio.logfaces.server.perspectives.LogPerspective;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;
import com.braterio.logfaces.server.vo.ReceiverVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;

public class LfsEmbeddedSession implements LfsRemote {

    /**
     * Keyed by perspective name in sorted order. A TreeMap with natural ordering rejects a null
     * key, so a null name in setListener, setupPerspective or removePerspective throws
     * NullPointerException, while the activate, deactivate and settings methods check for null
     * first and throw a RemoteException.
     */
    Map<String, EmbeddedPerspective> perspectives = new TreeMap<String, EmbeddedPerspective>();
    
    /**
     * Receives the progress sub-task labels during connect; a null monitor makes connect fail with
     * a RemoteException.
     */
    IProgressMonitor monitor;
    
    public LfsEmbeddedSession(IProgressMonitor monitor) {
        this.monitor = monitor;
    }
    
    /**
     * Does nothing when no perspective of that name has been set up, so a listener passed in
     * before setupPerspective is silently lost.
     */
    public void setListener(String name, LogEventListener listener) {
        EmbeddedPerspective p = perspectives.get(name);
        if (p != null) {
            p.setListener(listener);
        }
    }
    
    public String connect() throws RemoteException {
        try {
            
            monitor.subTask("Constructing receivers");
            Map<String, ReceiverVO> config = makeHubConfiguration();
            // With both TCP and UDP disabled the map is empty; the RemoteException thrown here is
            // caught below and thrown again with the same message.
            if (config.size() == 0)
                throw new RemoteException("no receivers specified");
            
            monitor.subTask("Initializaing hub...");

            Hub.getInstance().initialize(config);
            
            monitor.subTask("Initializaing router...");

            Router.getInstance().initialize();
            
            monitor.subTask("Setting up repository...");

            RepoPerspective.getInstance().initialize();
            
            // A fixed id: every other method ignores its session argument, so the value a caller
            // passes back makes no difference.
            return "embedded-session";
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RemoteException(e.getMessage());
        }
    }    
    
    /**
     * Builds at most two receivers from the current ConnectionDetails, keyed by receiver name:
     * XMLTCP on the TCP port and XMLUDP on the UDP port. For example, TCP on and UDP off gives a
     * one-entry map, and both off gives an empty map, which connect rejects.
     */
    private Map<String, ReceiverVO> makeHubConfiguration() {
        
        ConnectionDetails cd = new ConnectionDetails();
        Map<String, ReceiverVO> config = new HashMap<String, ReceiverVO>();
        
        if (cd.isTcpEnabled()) {
            ReceiverVO vo = new ReceiverVO();
            vo.setName("XMLTCP");
            vo.setClas("com.braterio.logfaces.server.net.LfsXMLSocketReceiver");
            vo.setPort(cd.getTcpPort());
            vo.setEnabled(true);
            config.put(vo.getName(), vo);
        }
        
        if (cd.isUdpEnabled()) {
            ReceiverVO vo = new ReceiverVO();
            vo.setName("XMLUDP");
            vo.setClas("com.braterio.logfaces.server.net.LfsLog4netReceiver");
            vo.setPort(cd.getUdpPort());
            vo.setEnabled(true);
            config.put(vo.getName(), vo);
        }
        
        return config;
    }
    
    public void disconnect(String session) throws RemoteException {
        // This loop runs outside the try, so an exception from one perspective propagates and
        // leaves the repository, Router and Hub running.
        for (LogPerspective p : perspectives.values()) {
            p.terminate();
        }
        // Stops them in the reverse of the connect order, with the repository first so that
        // repo.xml is written; an exception is only printed, and it skips the steps after it.
        try {
            RepoPerspective.getInstance().terminate();
            Router.getInstance().terminate();
            Hub.getInstance().terminate();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    public RepositoryEntryVO[] getRuntimeConext(String session) throws RemoteException {
        // Reads the saved repo.xml rather than the live model, so entries received since the last
        // terminate are not included.
        Set<RepositoryEntryVO> set = RepoPerspective.getInstance().loadEntriesFromFile();    
        return set.toArray(new RepositoryEntryVO[0]);
    }
    
    public long getSessionTimeout() throws RemoteException {
        return Long.MAX_VALUE;
    }
    
    public void isAlive(String session) throws RemoteException {
    }
    
    public boolean isDatabaseEnabled() throws RemoteException {
        return false;
    }
    
    public boolean isDatabaseEmbedded() throws RemoteException {
        return false;
    }
    
    public long getDatabaseSize() throws RemoteException {
        return 0;
    }
    
    public String[] getListOfPerspectives(String session) throws RemoteException {
        return null;
    }
    
    public void setupPerspective(String session, String name, PerspectiveSettingsVO settings) throws RemoteException {
        EmbeddedPerspective p = perspectives.get(name);
        if (p == null) {
            p = new EmbeddedPerspective(name, settings);
            perspectives.put(name, p);
        }
        // For a new perspective this repeats what the constructor did; for an existing one it
        // replaces the settings while the same object and its listener stay in the map.
        p.setSettings(settings);
    }
    
    public void removePerspective(String session, String name) throws RemoteException {
        // Removing an unknown name is a no-op; a perspective that is removed is terminated after
        // it leaves the map.
        EmbeddedPerspective p = perspectives.remove(name);
        if (p != null) {
            p.terminate();
        }
    }
    
    public void activatePerspective(String session, String name) throws RemoteException {
        if (name == null)
            throw new RemoteException("null argument is not allowed");
        LogPerspective p = perspectives.get(name);
        if (p == null)
            throw new RemoteException("perspective not found");
        p.resume();
    }
    
    public void deactivatePerspective(String session, String name) throws RemoteException {
        if (name == null)
            throw new RemoteException("null argument is not allowed");
        LogPerspective p = perspectives.get(name);
        if (p == null)
            throw new RemoteException("perspective not found");
        p.pause();
    }
    
    public PerspectiveSettingsVO getPerspectiveSettings(String session, String name) throws RemoteException {
        if (name == null)
            throw new RemoteException("null argument is not allowed");
        LogPerspective p = perspectives.get(name);
        if (p == null)
            throw new RemoteException("perspective not found");
        return p.getSettings();
    }
    
    public LoggingEventVO[] pollPerspective(String session, String name, long count) throws RemoteException {
        return null;
    }
    
    public List queryBegin(String session, String perspective, TreeMap query, int startRow, int fetchCount) throws RemoteException {
        return null;
    }
    
    public int queryCount(String session, String perspective) throws RemoteException {
        return 0;
    }
    
    public void queryEnd(String session, String perspective) throws RemoteException {
    }
    
    public List queryFirst(String session, String perspective, int row) throws RemoteException {
        return null;
    }
    
    public List queryLast(String session, String perspective) throws RemoteException {
        return null;
    }
    
    public List queryNext(String session, String perspective) throws RemoteException {
        return null;
    }
    
    public List queryPrev(String session, String perspective) throws RemoteException {
        return null;
    }
    
    public String getRevision() throws RemoteException {
        try {            
            // Reads the bundled /revision resource one character at a time in the platform
            // charset. A missing resource makes InputStreamReader throw, and that or any read
            // error yields "???".
            InputStream is = getClass().getResourceAsStream("/revision");
            Reader reader = new InputStreamReader(is);
            StringWriter wr = new StringWriter();
            int n = 0;
            while ((n = reader.read()) >= 0) {
                wr.write(n);
            }
            reader.close();
            wr.close();            
            return wr.toString();
        } catch (Exception e) {
            return "???";
        }        
    }
    
    /**
     * Turns the license manager's exception, such as the one thrown when no license content is
     * loaded, into a RemoteException with the same message.
     */
    public Map getLicenseInfo() throws RemoteException {
        try {
            return LicenseManager.getInstance().getLicenseInfo();
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }
    
    public String getLicenseString() throws RemoteException {
        return null;
    }
    
    
    public void importData(String session, LoggingEventVO[] data) throws RemoteException {
    }
    
    public int removeRepositoryEntries(String session, RepositoryEntryVO[] entries) throws RemoteException {
        return 0;
    }


}
