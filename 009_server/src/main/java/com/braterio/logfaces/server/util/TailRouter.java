/*
 * Runs as a standalone program that reads a properties file, configures log4j from it, and starts
 * one TailReceiver per name listed in log4j.receivers, each bound to the root logger repository.
 * main then sleeps indefinitely so the receivers keep running, and the receivers list holds
 * references to them.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.net.TailReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 
 * Alternative mode of operation - tails local file(s) into log4j receivers.
 * Uses the log4j properties file given as input parameter.
 * 
 * Example:
 * log4j.receivers=apache  
 * 
 * log4j.receiver.apache.file=/var/log/example.log
 * log4j.receiver.apache.updateInterval=1000
 * log4j.receiver.apache.application=pm
 * 
 */
public class TailRouter {

	List receivers;
	private Logger logger;

	public static void main(String[] args) throws IOException, InterruptedException {		
		if(args.length < 1) throw new IllegalArgumentException("please specify router configuration file as imput parameter");
		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(new File(args[0]));
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		new TailRouter().startReceivers(properties);
		Thread.sleep(Long.MAX_VALUE); //idle up 
	}

	/**
	 * Configures and starts receivers
	 * @param properties
	 */
	void startReceivers(Properties properties) {		
		receivers = new ArrayList();
		// log4j is configured from the same properties before the logger is obtained, so the info
		// and warn messages below use that configuration.
		PropertyConfigurator.configure(properties);		
		logger = Logger.getLogger(this.getClass().getName());
		logger.info("starting tail appenders");
		String s = properties.getProperty("log4j.receivers");
		if(s == null) throw new IllegalArgumentException("log4j.receivers property must be specified");
		// Names are not trimmed, so "a, b" looks up keys such as "log4j.receiver. b.file" with the
		// space kept.
		String receiverNames[] = s.split(",");
		for(String name : receiverNames) {
			TailReceiver r = new TailReceiver();
			r.setLoggerRepository(Logger.getRootLogger().getLoggerRepository());
			String v = properties.getProperty("log4j.receiver." + name + ".file");
			if(v == null) throw new IllegalArgumentException("log4j.receiver." + name + ".file must be specified");
			r.setFileName(v);
			v = properties.getProperty("log4j.receiver." + name + ".updateInterval");
			// An unparseable interval is logged and the receiver keeps its own default value.
			try {
				if(v != null) {
					r.setUpdateInterval(Long.parseLong(v));
				}
			}catch(Exception e) {
				logger.warn("unparseable interval - " + v + ", using default: " + r.getUpdateInterval());
			}			
			v  = properties.getProperty("log4j.receiver." + name + ".decoder");
			if(v != null) {
				r.setDecoder(v);
			}
			v = properties.getProperty("log4j.receiver." + name + ".application");
			if(v != null) {
				r.setApplication(v);
			}
			// Activation comes after every setter so the receiver starts with the full
			// configuration.
			r.activateOptions();
			receivers.add(r);
			logger.info("tailing " + r.getFileName());
		}				
	}	
}
