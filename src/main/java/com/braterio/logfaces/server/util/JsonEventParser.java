/*
 * Turns one JSON object, given as text, into a LoggingEventVO or a RepositoryEntryVO using Gson.
 * Each public method returns null when the text is null, has no '{', or does not parse as a JSON
 * object. It then fills fields one by one, each in its own try, so a missing or mistyped field
 * leaves only that field unset. parseEvent reads the fields named by EventAttribute columns and
 * returns null only when a timestamp is present but cannot be read. parseGelf maps GELF keys,
 * removes the ones it has mapped, and copies the remaining underscore keys as properties.
 */
package com.braterio.logfaces.server.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses JSON text into log event and repository entry objects.
 */
public class JsonEventParser
{
	/**
	 * Reads timestamps with millisecond precision and a literal Z; the constructor sets the zone
	 * to UTC so the parsed time is taken as UTC.
	 */
	private SimpleDateFormat	dateFormat	= new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	public JsonEventParser()
	{
		dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC"));
	}

	/**
	 * Parse given JSON text and return an event object
	 */
	public LoggingEventVO parseEvent (String msgText)
	{
		if ( (msgText == null) || !msgText.contains( "{"))
		{
			return null;
		}

		JsonObject node = null;
		try
		{
			JsonElement jsonElement = JsonParser.parseString( msgText.trim());
			// An array or primitive makes getAsJsonObject throw, and the catch turns that into a
			// null result.
			node = jsonElement.getAsJsonObject();
		}
		catch (Exception e)
		{
			return null;
		}

		LoggingEventVO vo = new LoggingEventVO();

		//
		// Parse timestamp
		//
		try
		{
			// Accepts either a plain number or an extended-JSON object whose $date holds epoch
			// millis as text or a date in dateFormat. An absent field matches neither branch and
			// leaves the timestamp at its default.
			JsonElement valNode = node.get( EventAttribute.loggerTimeStamp.toMongoColumn());
			if (valNode instanceof JsonPrimitive)
			{
				vo.setLoggerTimeStamp( valNode.getAsLong());
			}
			else if (valNode instanceof JsonObject)
			{
				JsonObject subNode = (JsonObject)valNode;
				String dateString = subNode.get( "$date").getAsString();

				// Try long notation
				try
				{
					// If the text is not a long, the failure falls through to the date pattern; if
					// that also fails, the outer catch discards the whole event.
					vo.setLoggerTimeStamp( Long.parseLong( dateString));
				}
				catch (Exception wgs84Ex)
				{
					// Try date notation
					vo.setLoggerTimeStamp( dateFormat.parse( dateString).getTime());
				}
			}
		}
		catch (Exception timeEx)
		{
			// Unusable time stamp, discard message
			return null;
		}

		//
		// Ok, message contains a usable log event
		//
		try
		{
			JsonElement valNode = node.get( "_id");
			// When _id is absent, valNode is null and the call throws, which leaves the id unset;
			// the object form reads its $oid field.
			if (valNode.isJsonPrimitive())
			{
				vo.setId( valNode.getAsString());
			}
			else if (valNode instanceof JsonObject)
			{
				vo.setId( ((JsonObject)valNode).get( "$oid").getAsString());
			}
		}
		catch (Exception idEx)
		{
		}

		try
		{
			JsonElement valNode = node.get( EventAttribute.sequenceNumber.toMongoColumn());
			if (valNode.isJsonPrimitive())
			{
				vo.setSequenceNumber( valNode.getAsLong());
			}
			else if (valNode instanceof JsonObject)
			{
				// The extended-JSON $numberLong field carries the number as text, which getAsLong
				// parses.
				vo.setSequenceNumber( ((JsonObject)valNode).get( "$numberLong").getAsLong());
			}
		}
		catch (Exception nstEx)
		{
		}

		// Store event level
		try
		{
			// A level that is not a primitive fails the cast and stays unset. A numeric level is
			// used as the level integer, and any other text is mapped by name with TRACE as the
			// fallback.
			JsonPrimitive valNode = (JsonPrimitive)node.get( EventAttribute.loggerLevel.toMongoColumn());
			if (valNode.isNumber())
			{
				vo.setLoggerLevel( valNode.getAsInt());
			}
			else
			{
				vo.setLoggerLevel( LfsLevel.toLevel( (valNode.getAsString()), LfsLevel.TRACE).intLevel());
			}
		}
		catch (Exception levelEx)
		{
		}

		try
		{
			vo.setThreadName( (node.get( EventAttribute.threadName.toMongoColumn()).getAsString()));
		}
		catch (Exception nmEx)
		{
		}
		try
		{
			vo.setMessage( (node.get( EventAttribute.message.toMongoColumn()).getAsString()));
		}
		catch (Exception msgEx)
		{
		}
		try
		{
			JsonElement valNode = node.get( EventAttribute.hostName.toMongoColumn());
			vo.setHostName( valNode.getAsString());
		}
		catch (Exception hstEx)
		{
		}
		try
		{
			JsonElement valNode = node.get( EventAttribute.domainName.toMongoColumn());
			vo.setDomainName( valNode.getAsString());
		}
		catch (Exception dmnEx)
		{
		}
		try
		{
			vo.setLoggerName( (node.get( EventAttribute.loggerName.toMongoColumn()).getAsString()));
		}
		catch (Exception lgnEx)
		{
		}
		try
		{
			vo.setNdc( (node.get( EventAttribute.ndc.toMongoColumn()).getAsString()));
		}
		catch (Exception ndcEx)
		{
		}
		try
		{
			vo.setThrowableInfo( (node.get( EventAttribute.throwableInfo.toMongoColumn()).getAsString()));
		}
		catch (Exception terEx)
		{
		}
		try
		{
			vo.setThrown( (node.get( EventAttribute.thrown.toMongoColumn()).getAsBoolean()));
		}
		catch (Exception thwEx)
		{
		}
		try
		{
			vo.setLocFileName( (node.get( EventAttribute.locFileName.toMongoColumn()).getAsString()));
		}
		catch (Exception fieEx)
		{
		}
		try
		{
			vo.setLocMethodName( (node.get( EventAttribute.locMethodName.toMongoColumn()).getAsString()));
		}
		catch (Exception metEx)
		{
		}
		try
		{
			vo.setLocLineNumber( (node.get( EventAttribute.locLineNumber.toMongoColumn()).getAsString()));
		}
		catch (Exception lnuEx)
		{
		}
		try
		{
			vo.setLocClassName( (node.get( EventAttribute.locClassName.toMongoColumn()).getAsString()));
		}
		catch (Exception clsEx)
		{
		}

		try
		{
			// Keys prefixed with p_ become properties with the prefix stripped, so p_user becomes
			// user. A value that cannot be read as a string throws and ends the loop, so later
			// keys are skipped.
			for(Map.Entry<String, JsonElement> entry : node.entrySet())
			{
				String key = entry.getKey();
				if (key.startsWith( "p_"))
				{
					vo.setProperty( key.substring( 2, key.length()), node.get( key).getAsString());
				}
			}
		}
		catch (Exception prEx)
		{
		}

		return vo;
	}

	/**
	 * Parse a Graylog Extended Log Message
	 */
	public LoggingEventVO parseGelf (String msgText)
	{
		if ( (msgText == null) || !msgText.contains( "{"))
		{
			return null;
		}

		JsonObject node = null;
		try
		{
			JsonElement jsonElement = JsonParser.parseString( msgText.trim());
			node = jsonElement.getAsJsonObject();
		}
		catch (Exception ex)
		{
			return null;
		}

		LoggingEventVO vo = new LoggingEventVO();

		// Use current time as default if no timestamp is in the message
		vo.setLoggerTimeStamp( System.currentTimeMillis());

		// When there is no timestamp, the current time set above is kept.
		if (node.has( "timestamp"))
		{
			JsonElement ts = node.get( "timestamp");
			// Drop the separate time field so it is not copied as a property
			node.remove( "_Time");
			try
			{
				// GELF timestamps are in seconds. Text with a fraction goes through BigDecimal, so
				// "1.5" becomes exactly 1500 ms; an integer is multiplied directly. A value that
				// fails to parse keeps the current time.
				if (ts.getAsString().contains( "."))
				{
					// Has fractional seconds
					BigDecimal millis = ts.getAsBigDecimal().multiply( BigDecimal.valueOf( 1000L));
					vo.setLoggerTimeStamp( millis.longValue());
				}
				else
				{
					// No fractional seconds
					vo.setLoggerTimeStamp( ts.getAsLong() * 1000L);
				}
			}
			catch (Exception ex)
			{
			}
		}

		if (node.has( "facility"))
		{
			// facility has no leading underscore, so the property loop at the end will not copy it
			// a second time.
			vo.setProperty( "facility", node.get( "facility").getAsString());
		}

		// Application name
		if (node.has( "_application"))
		{
			vo.setDomainName( node.get( "_application").getAsString());
			// Mapped keys are removed so the underscore loop at the end does not also store them
			// as properties.
			node.remove( "_application");
		}

		if (node.has( "host"))
		{
			vo.setHostName( node.get( "host").getAsString());
		}

		// full_message takes priority; short_message is used only when full_message is absent.
		if (node.has( "full_message"))
		{
			vo.setMessage( node.get( "full_message").getAsString());
		}
		else if (node.has( "short_message"))
		{
			vo.setMessage( node.get( "short_message").getAsString());
		}

		if (node.has( "_LoggerName"))
		{
			vo.setLoggerName( node.get( "_LoggerName").getAsString());
			node.remove( "_LoggerName");
		}

		if (node.has( "_Thread"))
		{
			vo.setThreadName( node.get( "_Thread").getAsString());
			node.remove( "_Thread");
		}

		if (node.has( "_SourceClassName"))
		{
			vo.setLocClassName( node.get( "_SourceClassName").getAsString());

			// If no Logger Name specified, use the source class
			if (StringUtils.isEmpty( vo.getLoggerName()))
			{
				vo.setLoggerName( vo.getLocClassName());
			}
			node.remove( "_SourceClassName");
		}
		if (node.has( "_SourceSimpleClassName"))
		{
			// Removed without being read, only so that it never becomes a property.
			node.remove( "_SourceSimpleClassName");
		}

		if (node.has( "_SourceFileName"))
		{
			vo.setLocFileName( node.get( "_SourceFileName").getAsString());
			node.remove( "_SourceFileName");
		}

		if (node.has( "_SourceLineNumber"))
		{
			vo.setLocLineNumber( node.get( "_SourceLineNumber").getAsString());
			node.remove( "_SourceLineNumber");
		}

		if (node.has( "_SourceMethodName"))
		{
			vo.setLocMethodName( node.get( "_SourceMethodName").getAsString());
			node.remove( "_SourceMethodName");
		}

		if (node.has( "_StackTrace"))
		{
			vo.setThrowableInfo( node.get( "_StackTrace").getAsString());
			node.remove( "_StackTrace");
		}

		if (node.has( "_Severity"))
		{
			// _Severity takes priority over the numeric level and is mapped by name, with INFO as
			// the fallback.
			vo.setLoggerLevel( LfsLevel.toLevel( (node.get( "_Severity").getAsString()), LfsLevel.INFO)
					.intLevel());
			node.remove( "_Severity");
		}
		else if (node.has( "level"))
		{
			try
			{
				// Maps GELF's numeric level: 0 and 2 become FATAL, 1 and 3 ERROR, 4 and 5 WARN, 6
				// INFO, and 7 DEBUG. Any other integer becomes TRACE, and a value that is not
				// numeric leaves the level unset.
				switch (node.get( "level").getAsInt())
				{
					case 1:
					case 3:
						vo.setLoggerLevel( LfsLevel.ERROR.intLevel());
						break;
					case 4:
					case 5:
						vo.setLoggerLevel( LfsLevel.WARN.intLevel());
						break;
					case 6:
						vo.setLoggerLevel( LfsLevel.INFO.intLevel());
						break;
					case 7:
						vo.setLoggerLevel( LfsLevel.DEBUG.intLevel());
						break;
					case 0:
					case 2:
						vo.setLoggerLevel( LfsLevel.FATAL.intLevel());
						break;
					default:
						vo.setLoggerLevel( LfsLevel.TRACE.intLevel());
				}
			}
			catch (Exception ex)
			{
			}
		}

		try
		{
			// Every key still present that starts with an underscore becomes a property without
			// it, so _user_id becomes user_id. A value that is not readable as a string ends the
			// loop early.
			for(Map.Entry<String, JsonElement> item : node.entrySet())
			{
				String key = item.getKey();
				if (key.startsWith( "_"))
				{
					vo.setProperty( key.substring( 1, key.length()), node.get( key).getAsString());
				}
			}
		}
		catch (Exception ex)
		{
		}

		return vo;
	}

	/**
	 * Reads only the host, domain and logger name; each one that is missing or not a string stays
	 * unset on the returned entry.
	 */
	public RepositoryEntryVO parseRepositoryEntry (String msgText)
	{
		if ( (msgText == null) || !msgText.contains( "{"))
		{
			return null;
		}

		JsonObject node = null;
		try
		{
			JsonElement jsonElement = JsonParser.parseString( msgText.trim());
			node = jsonElement.getAsJsonObject();
		}
		catch (Exception nodeEx)
		{
			return null;
		}

		RepositoryEntryVO vo = new RepositoryEntryVO();

		try
		{
			vo.setHostName( (node.get( EventAttribute.hostName.toMongoColumn()).getAsString()));
		}
		catch (Exception hstEx)
		{
		}

		try
		{
			vo.setDomainName( (node.get( EventAttribute.domainName.toMongoColumn()).getAsString()));
		}
		catch (Exception dmnEx)
		{
		}

		try
		{
			vo.setLoggerName( (node.get( EventAttribute.loggerName.toMongoColumn()).getAsString()));
		}
		catch (Exception lgnEx)
		{
		}

		return vo;
	}
}
