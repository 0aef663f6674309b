/*
 * Holds the server's settings in one lazily created shared instance. initialize() parses the XML
 * configuration file into fields and keeps the parsed document, and setters change those fields.
 * commit() writes the fields back into that same document and saves it over the file. initialize()
 * must therefore run before commit(), which works on the stored document and on the receivers map
 * and filter settings that initialize creates. Durations are held in milliseconds while the file
 * stores minutes and days, so every read and write converts between them.
 */
package com.braterio.logfaces.server.conf;

import com.braterio.logfaces.server.perspectives.DBPerspective;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;
import com.braterio.logfaces.server.vo.ReceiverVO;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Configuration manager that provides access to server configuration
 * parameters.<br>
 * Settings are loaded from the server configuration file and written
 * back to it on commit.<br>
 * 
 * Parameter <code>dayCapacity</code> sets the database capacity in days,
 * <code>-1</code> stands for unlimited capacity.
 * 
 * Parameter <code>commitBuffer</code> sets the size of the blocks in which
 * database transactions are committed.<br>
 * 
 * <b>Database Filter</b> controls which logging events get written to database.
 * 
 */
public class Configurator {

  /**
   * Created on the first getInstance call and returned by every later one.
   */
  static  private Configurator    instance;
  /**
   * Parsed configuration tree; commit edits it in place and writes it out, so elements and
   * attributes not held in fields survive a commit unchanged.
   */
  private Document document;
  private Logger log = Logger.getLogger( getClass().getName() );

  //------------------------------------------------------------------------
  //
  // Constants
  //
  //------------------------------------------------------------------------
  public static final int    MAX_MESSAGE_LEN              = 2000;
  /**
   * Replaces the commitBuffer default only when the file gives a positive value.
   */
  public static final int    DEFAULT_DATABASE_COMMIT_BUFFER  = 100;
  public static final int    DEFAULT_DATABASE_CAPACITY    = 7;

  public static final long  DEFAULT_LFS_SESSION_TIMEOUT   = 2L;                 // users can be idle for up to 2 minutes before forcibly logged out

  //------------------------------------------------------------------------
  //
  // Modifiable settings
  //
  //------------------------------------------------------------------------

  private int     remotingPort                  = 8050;
  /**
   * Milliseconds: 2 minutes × 60000 = 120000.
   */
  private long    lfsSessionTimeout             = DEFAULT_LFS_SESSION_TIMEOUT*60000;
  /**
   * Milliseconds: 7 × 24 × 3600 × 1000 = 604800000; a value of zero or less is written back as -1
   * by commit.
   */
  private long    dbCapacity                    = (long) DEFAULT_DATABASE_CAPACITY*24L*3600L*1000L;     // 1 week limit on the database size
  private int     dbCommitBuffer                = DEFAULT_DATABASE_COMMIT_BUFFER;
  private PerspectiveSettingsVO dbPerspectiveSettings;
  private boolean dbEnabled                     = true;

  private String emailServer   = "";
  private String emailAccount  = "";
  private String emailPassword = "";

  private Map<String, ReceiverVO> receivers;
  
  /**
   * Loads the settings from the configuration file.
   */
  public void initialize() throws Exception {

    SAXReader reader = new SAXReader();
    // External general and parameter entities are turned off, so entity references to outside
    // resources are not loaded while the file is parsed.
    reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
    reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
    FileInputStream in = new FileInputStream( Environment.getConfigFileName() );
    try {
      document 	   = reader.read( in );
    } finally {
      // Closed whether parsing succeeds or throws.
      in.close();
    }
    Element root = document.getRootElement();

    //------------------------------------------------------------
    //
    // Remoting section
    //
    //------------------------------------------------------------

    Element element = (Element) root.selectSingleNode( "remoting" );
    // The remoting element is optional; without it the port and timeout defaults stay.
    if ( element != null ) {
      // A non-numeric port makes parseInt throw and one outside 1–65000 makes setRemotingPort
      // throw; either one ends initialize.
      String value = element.attributeValue( "port" );
      if ( value != null )
        setRemotingPort( Integer.parseInt( value ));

      value = element.attributeValue( "sessionTimeout" );

      // Given in minutes: "5" becomes 5 × 60000 = 300000 ms.
      if ( value != null )
        setLfsSessionTimeout( Integer.parseInt( value )*60000L );
    }

    //------------------------------------------------------------
    //
    // Receivers section
    //
    //------------------------------------------------------------
    receivers = new HashMap<String, ReceiverVO>();

    Iterator it        = root.selectNodes( "hub/receiver" ).iterator();

    while ( it.hasNext() ) {

      ReceiverVO vo = ReceiverVO.fromXML( (Element) it.next() );
      // Keyed by receiver name, so two receiver elements with the same name leave only the later
      // one in the map.
      receivers.put( vo.getName(), vo );
    }

    //------------------------------------------------------------
    //
    // Database section
    //
    //------------------------------------------------------------
    element = (Element) root.selectSingleNode( "database" );
    // The database element is required: without it selectSingleNode returns null and this
    // attribute read throws.
    String value = element.attributeValue( "enabled" );
    if ( value != null )
      dbEnabled = Boolean.valueOf( value ).booleanValue();

    value = element.attributeValue( "dayCapacity" );
    if ( value != null ) {

      try {
        // Days to milliseconds in long arithmetic: "3" gives 259200000, while "-1" gives
        // -86400000, which commit writes back as "-1".
        dbCapacity = Integer.parseInt( value ) * 86400000L;

      } catch (NumberFormatException e) {

        // An unparsable value leaves the capacity as it was.
        log.warn( "capacity must be whole numeric value, using default" );
      }
    }

    value = element.attributeValue( "commitBuffer" );
    if ( value != null ) {

      try {
        int size = Integer.parseInt( value );
        // Zero and negative sizes are ignored, so "0" leaves the buffer at 100.
        if (size > 0)
          dbCommitBuffer = size;

      } catch (NumberFormatException e) {

        log.warn( "commitBufferSize must be whole numeric value, using default" );
      }
    }

    it = root.selectNodes( "database/filter" ).iterator();
    
    // A fresh settings object on every call, so filters from an earlier initialize are not carried
    // over.
    dbPerspectiveSettings = new PerspectiveSettingsVO();

    while ( it.hasNext() )
      dbPerspectiveSettings.setFilter( createFilter( (Element) it.next() ));

    //------------------------------------------------------------
    //
    // Email reporter settings
    //
    //------------------------------------------------------------
    element = (Element) root.selectSingleNode( "email" );
    // The email element is optional; an attribute missing from it comes back from attributeValue
    // as null and is stored as null.
    if ( element != null ) {
      setEmailServer( element.attributeValue( "emailServer" ));
      setEmailAccount( element.attributeValue( "emailAccount" ));
      setEmailPassword( element.attributeValue( "emailPassword" ));
    }

    log.debug( "initialized at " + Environment.getHomeDirectory() );
  }

  public void terminate() {
    
    // commit already logs its own failures, so they are dropped here.
    try { commit(); } catch (Exception e) { }
  }

  //------------------------------------------------------------------------
  //
  // Commit
  //
  //------------------------------------------------------------------------

  /**
   * Modifies current state of the configuration file to match memory
   * variables.
   */
  public void commit() throws Exception {

      try {
        Element root    = document.getRootElement();
        Element element = (Element) root.selectSingleNode( "remoting" );
        // Only the port is written into the remoting element; the sessionTimeout attribute keeps
        // whatever the document held.
        element.addAttribute( "port", "" + getRemotingPort() );
        
        element = (Element) root.selectSingleNode( "hub" );
        
        Iterator it = element.selectNodes( "receiver" ).iterator();
        
        // All receiver elements are removed and then rebuilt from the map, so a receiver deleted
        // from the map also disappears from the file.
        while ( it.hasNext() )
          element.remove(( Node) it.next() );
        
        Iterator<ReceiverVO>  rit = receivers.values().iterator();
        while ( rit.hasNext())
          rit.next().toXML( element );
          
        // The remoting, hub, email and database elements must all exist in the document; if one is
        // missing the call fails and the catch below wraps the error.
        element = (Element) root.selectSingleNode( "email" );
        element.addAttribute( "emailServer", getEmailServer() );
        element.addAttribute( "emailAccount", getEmailAccount() );
        element.addAttribute( "emailPassword", getEmailPassword() );
        
        element = (Element) root.selectSingleNode( "database" );
        element.addAttribute( "enabled", Boolean.toString( isDbEnabled() ));
        element.addAttribute( "commitBuffer", Integer.toString( getDbCommitBuffer() ));
        // Whole days, truncated: 604800000 gives "7", 129600000 (36 hours) gives "1", and zero or
        // negative gives "-1".
        element.addAttribute( "dayCapacity",
                              dbCapacity > 0
                                ?  Long.toString( dbCapacity/86400000L )
                                :  "-1" );
        
        it = element.selectNodes( "filter" ).iterator();
        
        while ( it.hasNext() ) {
          // Old filter elements are cleared so the file holds exactly the filters currently in the
          // settings object.
          element.remove(( Node) it.next() );
        }
        
        FilterEntryVO[] filters = dbPerspectiveSettings.getFilters();
        for (int i=0; i < filters.length; i++)
          saveFilter( filters[i], element );
  
        // The file is opened for writing only after the whole tree is updated, so a failure above
        // leaves the file untouched.
        XMLWriter writer = new XMLWriter( new FileOutputStream( Environment.getConfigFileName() ),
                                          OutputFormat.createPrettyPrint());
  
        try {
          writer.write( document );
        } finally {
          writer.close();
        }
  
        log.info( "configuration modified and committed" );
  
      } catch (Throwable t) {
        
        // Any Throwable is logged and rethrown as a checked Exception, so callers handle a single
        // failure type.
        log.error( "", t );
        throw new Exception( t );
      }
    }
  
  public static FilterEntryVO createFilter( Element element ) {
    
    FilterEntryVO filter = new FilterEntryVO();
    // The type attribute must be present, since equals is called on it; any value other than
    // "exclude" gives an include filter.
    filter.setExcluder( element.attributeValue( "type" ).equals( "exclude" ));
    filter.setApplication( element.attributeValue( "domain" ));
    filter.setLogger( element.attributeValue( "logger" ));
    // log4j's toLevel(String) falls back to DEBUG for a missing or unknown name, so "WARN" gives
    // 30000 but an unknown name gives 10000.
    filter.setSeverity( Level.toLevel( element.attributeValue( "level" )).toInt() );
    
    return filter;
  }
  
  public void saveFilter( FilterEntryVO filter, Element parent ) {
 
    // Inverse of createFilter: a filter read from type="exclude" level="WARN" is written back with
    // those same values.
    Element element = parent.addElement( "filter" );
    element.addAttribute( "type", filter.isExcluder() ? "exclude" : "include" );
    element.addAttribute( "domain", filter.getApplication() );
    element.addAttribute( "logger", filter.getLogger() );
    element.addAttribute( "level", Level.toLevel( filter.getSeverity() ).toString() );
  }

  //------------------------------------------------------------------------
  //
  // Infrastructure
  //
  //------------------------------------------------------------------------

  public static Configurator getInstance() {

    // Created lazily on the first call.
    if ( instance == null )
      instance = new Configurator();

    return instance;
  }

  //------------------------------------------------------------------------
  //
  // Settings
  //
  //------------------------------------------------------------------------

  public PerspectiveSettingsVO getDatabasePerspectiveSettings() {
    return dbPerspectiveSettings;
  }

  public void setDatabasePerspectiveSettings( PerspectiveSettingsVO settings ) {
    // The new settings also go to the DBPerspective singleton right away, so the database filter
    // changes without waiting for a commit.
    this.dbPerspectiveSettings = settings;
    
    // force reread now
    DBPerspective.getInstance().setSettings( dbPerspectiveSettings );
  }

  public long getDbCapacity() {
    return this.dbCapacity;
  }

  public void setDbCapacity(long dbCapacity) {
    this.dbCapacity = dbCapacity;
    // Logs whole days only, so -1 is logged as 0 days.
    log.info( "database capacity is set to " + dbCapacity/86400000L + " days" );
  }

  public void setDbCapacity( String value ) throws IllegalArgumentException {
    // Maps a capacity label to milliseconds by exact match, counting a month as 31 days, so "3
    // Months" gives 93 × 86400000; a null value throws at this first equals.
    if ( value.equals( CfgConstants.CAPACITY_1_DAY ) )
      dbCapacity = 86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_2_DAY ) )
      dbCapacity = 2*86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_3_DAY ) )
      dbCapacity = 3*86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_4_DAY ) )
      dbCapacity = 4*86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_5_DAY ) )
      dbCapacity = 5*86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_6_DAY ) )
      dbCapacity = 6*86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_1_WEEK ) )
      dbCapacity = 7*86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_2_WEEK ))
      dbCapacity = 14*86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_3_WEEK ))
      dbCapacity = 21*86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_1_MONTH ))
      dbCapacity = 31*86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_2_MONTH ))
      dbCapacity = 62*86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_3_MONTH ))
      dbCapacity = 93*86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_6_MONTH ))
      dbCapacity = 186*86400000L;
    else
    if ( value.equals( CfgConstants.CAPACITY_1_YEAR ))
      dbCapacity = 365*86400000L;
    else
    if (value.equals( CfgConstants.CAPACITY_UNLIMITED ))
    {
      // Unlimited is stored as -1 and returns early, skipping the days log line below, which would
      // report 0.
      dbCapacity = -1;
      log.info( "database capacity is uncontrolled" );
      return;
    }

    else
      throw new IllegalArgumentException( "not supported format for database capacity: " + value );

    // Reached for every finite label: "2 Weeks" logs 14 days.
    log.info( "database capacity is set to " + dbCapacity/86400000L + " days" );
  }

  public boolean isDbEnabled() {
    return this.dbEnabled;
  }

  public void setDbEnabled(boolean dbEnabled) {
    this.dbEnabled = dbEnabled;
  }

  public int getDbCommitBuffer() {
    return this.dbCommitBuffer;
  }

  public void setDbCommitBuffer(int dbCommitBuffer) {
    this.dbCommitBuffer = dbCommitBuffer;
  }

  public int getRemotingPort() {
    return this.remotingPort;
  }

  public void setRemotingPort(int remotingPort) throws IllegalArgumentException {
    // Accepts 1 to 65000 inclusive; 0, negatives and 65001 or more throw and keep the old port.
    if ( remotingPort <= 0 || remotingPort > 65000 )
      throw new IllegalArgumentException( "port number must be in range 1 - 65000" );

    else
      this.remotingPort = remotingPort;
  }

  /**
   * Returns the live tree, so any change made to it is written out by the next commit.
   */
  public Document getDocument() {
    return this.document;
  }

  public String getEmailServer() {
    return this.emailServer;
  }

  public void setEmailServer(String emailServer) {
    this.emailServer = emailServer;
  }

  public String getEmailAccount() {
    return this.emailAccount;
  }

  public void setEmailAccount(String emailAccount) {
    this.emailAccount = emailAccount;
  }

  public String getEmailPassword() {
    return this.emailPassword;
  }

  public void setEmailPassword(String emailPassword) {
    this.emailPassword = emailPassword;
  }

  public Map<String, ReceiverVO> getReceivers() {
    return this.receivers;
  }

  public void setReceivers(Map<String, ReceiverVO> receivers) {
    this.receivers = receivers;
  }

  /**
   * Only this getter and its setter are synchronized on the instance.
   */
  public synchronized long getLfsSessionTimeout() {
    return lfsSessionTimeout;
  }

  /**
   * Takes milliseconds, as initialize passes minutes × 60000.
   */
  public synchronized void setLfsSessionTimeout( long elsSessionTimeout ) {
    this.lfsSessionTimeout = elsSessionTimeout;
  }
}
