/*
 * Collects the server's own log into a temporary file on the command thread, then serves that file
 * once. If e.a().p() is true, fetchInternalLog reads 'LFS' domain records through a g reader,
 * formatted by a log4j PatternLayout. Otherwise it joins the file named by b.h() and its '.1'
 * companion. getLog() and getFileSize() depend on tempFile, which process() sets. getLog() copies
 * the file to the caller's writer and deletes it, so afterwards both methods report nothing.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.a.e;
import com.braterio.logfaces.server.a.g;
import com.braterio.logfaces.server.c.b;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * Internal log collector task.
 * 
 */
public class CommandLogDownload extends Command
{
  /** base service log */
  private static Logger log = Logger.getLogger( CommandLogDownload.class.getName() );
  
  /**
   * Full path of the collected file. Null until process() runs.
   */
  String tempFile;
  
  /**
   * log4j conversion pattern applied to records read from the database branch only.
   */
  String layoutFormat;
  
  public CommandLogDownload( String returnView, String downloadLink, String layoutFormat )
  {
    this.returnView = returnView;
    this.downloadLink = downloadLink;
    this.layoutFormat = layoutFormat;
    setStatus( STATUS.BUSY );
    setProgressInfo( "Collecting internal log data, please stand by..." );
  }
  
  protected void process()
  {
    try {
      // The name comes from b.a() plus the current time in milliseconds. For example, b.a()
      // returning 'x' at time 12345 gives x/12345.log.
      tempFile = b.a() + "/" + System.currentTimeMillis() + ".log";
      fetchInternalLog( tempFile );
      
      setStatus( STATUS.OK );
      setProgressInfo( "Internal log is collected" );
    }
    catch( Throwable e ) {
      setStatus( STATUS.FAILED );
      setProgressInfo( "Failed: " + e.getMessage() + ", see internal log for more details." );
    }
  }
  
  public void getLog( Writer writer )
  {
    File logFile = new File( tempFile );
    // A second call finds no file, because the first call deleted it, and writes nothing.
    if( !logFile.exists() ) return; // already served!
    
    writeFile( tempFile, writer );
    logFile.delete();
  }
  
  public int getFileSize()
  {
    File logFile = new File( tempFile );
    if( !logFile.exists() ) return 0; // already served!
    // Once getLog() has deleted the file this returns 0.
    return (int) logFile.length();
  }
  
  /**
   * Load internal log data to file.
   * 
   * @param fileName
   * @return number of lines copied
   */
  private int fetchInternalLog( String fileName ) throws Exception
  {
    int lines = 0;
    // The writer is closed on each success branch and again in the catch. A failure also deletes
    // the partial file before rethrowing, so getLog() never serves a half-written file.
    Writer writer = new FileWriter( new File( fileName ) );
    try {

    if( e.a().p() ) { // from DB
      PatternLayout stacatoLayout = new PatternLayout();
      stacatoLayout.setConversionPattern( layoutFormat );
      stacatoLayout.setIgnoresThrowable( false );
      stacatoLayout.activateOptions();

      WriterAppender appender = new WriterAppender();
      appender.setLayout( stacatoLayout );
      appender.setWriter( writer );
      appender.activateOptions();

      Map<String,Object> filters = new TreeMap<String,Object>();
      // The time window runs from Long.MIN_VALUE to now. The level is TRACE's int value, which is
      // 5000 in log4j.
      filters.put( "fromTime", new Long( Long.MIN_VALUE ) );
      filters.put( "toTime", new Long( System.currentTimeMillis() ) );
      filters.put( "level", new Integer( Level.TRACE.toInt() ) );
      filters.put( "domains", new String[] { "LFS" } );

      g reader = new g( appender, filters );
      // The count returned by reader.a("LFS") becomes the method's result and goes into the info
      // message.
      lines = reader.a("LFS");
      writer.close();
      log.info( "downloaded internal log database, lines=" + lines );

    } else { // from file system 
      String fname = b.h();
      // The main file is copied before the '.1' file. A missing or unreadable file only logs a
      // warning inside writeFile and adds 0, so the download can succeed with an empty file.
      lines += writeFile( fname, writer );
      lines += writeFile( fname + ".1", writer );
      writer.flush();
      writer.close();
      log.info( "downloaded internal log from files, lines=" + lines );
    }
    }
    catch( Exception ex ) {
      writer.close();
      new File( fileName ).delete();
      throw ex;
    }
    return lines;
  }
  
  
  /**
   * Write content of the file to provided stream.
   * 
   * @param fname
   * @param writer
   * @return lines copied
   */
  private int writeFile( String fname, Writer writer )
  {
    // Each line is written with '\n' whatever the platform separator. An I/O error stops the copy
    // but keeps the lines already written, and the returned count covers only those.
    int lines = 0;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader( new FileReader( new File( fname ) ) );
      while( true ) {
        String line = reader.readLine();
        if( line == null ) break;
        writer.write( line );
        writer.write( "\n" );
        lines++;
      }
      reader.close();
    }
    catch( Exception e ) {
      log.warn( "unable to read local log file: " + e.getMessage() );
    }
    finally {
      if( reader != null ) {
        // Covers the error path. On success the reader was already closed inside the loop's try,
        // and closing it again is harmless.
        try { reader.close(); } catch( Exception ignore ) {}
      }
    }
    return lines;
  }
  
}
