/*
 * Loads a properties file named on the command line, uses it to configure log4j, and builds one
 * TailReceiver for each name listed in log4j.receivers. For each name the .file key is required,
 * while .updateInterval, .decoder and .application are optional. Each receiver is bound to the
 * root logger repository, activated and kept in the receivers list, and main then sleeps
 * indefinitely.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.net.TailReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Utility that allows routing of text log files.
 * Tails the specified files through a TailReceiver per configured receiver name.
 * Uses log4j properties file for configuration
 */
public class TailRouter {

	List<TailReceiver> receivers;
	
	private Logger	log;
	
	public static void main(String[] args) throws Exception{
		if(args.length < 1){
			throw new IllegalArgumentException("please specify router configuration file as imput parameter");
		}
		Properties props = new Properties();
		FileInputStream in = new FileInputStream( new File(args[0]));
		try{
			props.load(in);
		}finally{
			in.close();
		}
		TailRouter router = new TailRouter();
		router.start(props);
		// Keeps the main thread from returning after start completes.
		Thread.sleep(Long.MAX_VALUE);
	}
	
	void start(Properties props) throws Exception{
		receivers = new ArrayList<TailReceiver>();
		// Must run before getLogger so this class's own messages follow the loaded configuration.
		PropertyConfigurator.configure(props);
		log = Logger.getLogger(getClass().getName());
		log.info("starting tail appenders");
		String temp = props.getProperty("log4j.receivers");
		if(temp == null){
			throw new IllegalArgumentException("log4j.receivers property must be specified");
		}
		// Names are not trimmed, so "a, b" looks up "log4j.receiver. b.file".
		String[] names  = temp.split(",");
		for(String name : names){
			TailReceiver receiver = new TailReceiver();
			receiver.setLoggerRepository(Logger.getRootLogger().getLoggerRepository());
			temp = props.getProperty("log4j.receiver." + name + ".file");
			if(temp == null){
				// Receivers already activated earlier in the loop stay running when this aborts.
				throw new IllegalArgumentException("log4j.receiver." + name + ".file must be specified");
			}
			receiver.setFileName(temp);
			temp = props.getProperty("log4j.receiver." + name + ".updateInterval");
			try{
				if(temp != null){
					receiver.setUpdateInterval(Long.parseLong(temp));
				}
			}catch(Exception ex){
				// A value like "5s" fails parsing and keeps the receiver's current interval.
				log.warn("unparseable interval - " + temp + ", using default: " + receiver.getUpdateInterval());
			}
			temp = props.getProperty("log4j.receiver." + name + ".decoder");
			if(temp != null){
				receiver.setDecoder(temp);
			}
			temp = props.getProperty("log4j.receiver." + name + ".application");
			if(temp != null){
				receiver.setApplication(temp);
			}
			receiver.activateOptions();
			receivers.add(receiver);
			log.info("tailing " + receiver.getFileName());
		}		
	}

	
}
