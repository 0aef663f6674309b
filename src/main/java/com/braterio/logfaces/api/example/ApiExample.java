package com.braterio.logfaces.api.example;

import com.braterio.logfaces.api.LogFacesAPI;
import com.braterio.logfaces.api.LogFacesConnection;
import com.braterio.logfaces.api.LogFacesException;
import com.braterio.logfaces.api.LogFacesQuery;
import com.braterio.logfaces.api.LogFacesView;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Example use of the client API: connects to a server, prints the events of the last minutes,
 * then prints live events as they arrive for a number of seconds, and closes.
 * <p>
 * Arguments: host port [user password] [minutes back, default 60] [seconds to listen, default 30]
 */
public class ApiExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: ApiExample host port [user password] [minutes] [seconds]");
			System.exit(2);
		}
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		int next = 2;
		LogFacesConnection connection;
		if (args.length >= 4) {
			connection = LogFacesAPI.openConnection(host, port, args[2], args[3]);
			next = 4;
		} else {
			connection = LogFacesAPI.openConnection(host, port);
		}
		long minutes = args.length > next ? Long.parseLong(args[next]) : 60;
		long seconds = args.length > next + 1 ? Long.parseLong(args[next + 1]) : 30;

		int status = 0;
		try {
			LogFacesQuery query = connection.createQuery("example-query");
			long now = System.currentTimeMillis();
			query.setTimeRange(now - minutes * 60000L, now);
			query.setMaxSize(1000);
			System.out.println("events of the last " + minutes + " minutes:");
			for (LoggingEvent event : query.getResults())
				print(event);

			LogFacesView view = connection.createView("example-view");
			view.addListener(ApiExample::print);
			view.include(Level.TRACE);
			view.activate();
			System.out.println("live events for " + seconds + " seconds:");
			Thread.sleep(seconds * 1000L);
			view.deactivate();
		} catch (LogFacesException e) {
			System.err.println("error: " + e.getMessage());
			status = 1;
		} finally {
			LogFacesAPI.closeConnection();
		}
		System.exit(status);
	}

	static void print(LoggingEvent event) {
		System.out.println(String.format("%tF %<tT %-5s %s %s %s - %s", event.getTimeStamp(),
				event.getLevel(), event.getProperty("application"), event.getProperty("hostname"),
				event.getLoggerName(), event.getRenderedMessage()));
	}
}
