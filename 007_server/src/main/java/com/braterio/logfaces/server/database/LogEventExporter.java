/*
 * Pulls matching log events out of the store through an EventDataSource session, either into a
 * LogEventBuffer or into a file of serialized objects. query reads the text stream returned by the
 * data source's export and parses each line into an event. It remembers the first and last events
 * and enqueues each one into the buffer. export pages through queryPage and getFieldNames and
 * writes each event with Java serialization. Both methods end by calling reset on the data source.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventBuffer;
import com.braterio.logfaces.server.util.EventFilter;
import com.braterio.logfaces.server.util.LoggingEventParser;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogEventExporter
{
	private static final Logger LOG = LogManager.getLogger(LogEventExporter.class.getName());
	private static final int BATCH_SIZE = 200;
	/**
	 * Optional; export tells it the running count after each page.
	 */
	private EventFilter progressListener = null;
	/**
	 * query requires a buffer, which only the two-argument constructor sets.
	 */
	private LogEventBuffer buffer;
	private Map params;
	private Authorization filter;
	private LogEvent firstEvent;
	private LogEvent lastEvent;

	public LogEventExporter(Map params)
	{
		this.params = params;
	}

	public LogEventExporter(LogEventBuffer buffer, Map params)
	{
		this.buffer = buffer;
		this.params = params;
	}

	/**
	 * The string argument is not stored.
	 */
	public LogEventExporter(String string, Map params)
	{
		this.params = params;
	}

	@SneakyThrows
	public long query()
	{
		EventDataSource dataSource = DatabaseManager2.getInstance().createSession();
		// True until the first parsed event has been recorded as firstEvent.
		boolean latch = true;
		BufferedReader reader = null;
		try
		{
			buffer.start3();
			dataSource.setAccessFilter(filter);
			// Requests an uncompressed stream by writing into the caller's own params map, so the
			// change stays visible to the caller.
			params.put("compress", false);
			InputStream inputStream = dataSource.export(params);
			if (inputStream == null)
			{
				// No stream means no events.
				return 0;
			}
			LoggingEventParser parser = new LoggingEventParser();
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				LoggingEventVO vo = parser.parse(line);
				// Lines the parser can't turn into an event are skipped.
				if (vo == null)
				{
					continue;
				}
				if (latch)
				{
					latch = false;
					firstEvent = vo;
				}

				lastEvent = vo;
				buffer.enqueue(vo);
			}
			return buffer.size();
		}
		catch (Exception e)
		{
			LOG.error("performQuery failed", e);
			throw e;
		}
		finally
		{
			// Closing the reader also closes the pipe; stop3 and reset run even after a read or
			// parse failure.
			IOUtils.closeQuietly(reader);
			buffer.stop3();
			dataSource.reset();
		}
	}

	public void setProgressListener(EventFilter listener)
	{
		this.progressListener = listener;
	}

	@SneakyThrows
	public int export(String path)
	{
		int counter = 0;
		ObjectOutputStream stream = null;
		EventDataSource dataSource = DatabaseManager2.getInstance().createSession();
		try
		{
			// The first page also starts the query; when it is null, the method returns 0 without
			// touching the file.
			List list = dataSource.queryPage(params, BATCH_SIZE, -1);
			if (list == null)
			{
				return counter;
			}
			File file = new File(path);
			// Any old file is deleted first; if it is still there afterwards, export fails before
			// writing anything.
			file.delete();
			if (file.exists())
			{
				throw new Exception("can't delete file before export: " + path);
			}
			stream = new ObjectOutputStream(new FileOutputStream(path, false));
			do
			{
				for (int i = 0; i < list.size(); i++)
				{
					stream.writeObject(list.get(i));
					stream.flush();
					// reset clears the stream's table of objects already written, so memory
					// doesn't grow with the event count and every event is written in full.
					stream.reset();
					counter++;
				}
				if (progressListener != null)
				{
					// Called once per page with the total so far, for example 200, 400, 600.
					progressListener.onProgress(counter);
				}
			}
			while ((list = dataSource.getFieldNames()) != null);

			return counter;
		}
		catch (Exception e)
		{
			LOG.error("performExport failed", e);
			throw e;
		}
		finally
		{
			if (stream != null)
			{
				stream.flush();
				stream.close();
			}
			dataSource.reset();
		}
	}

	public void setFilter(Authorization filter)
	{
		this.filter = filter;
	}

	public LogEvent getFirstEvent()
	{
		return firstEvent;
	}

	public LogEvent getLastEvent()
	{
		return lastEvent;
	}
}
