/*
 * Turns single lines of JSON, including MongoDB extended JSON wrappers such as $date, $oid and
 * $numberLong, into LoggingEventVO and RepositoryEntryVO objects, using the column names
 * EventAttribute.toMongoColumn gives. A line is parsed only if it holds a '{' and its top level is
 * a JSON object. After that, parse returns null only when the timestamp is present but unreadable.
 * Every other field is read in its own try block, so a missing, null or mistyped value just leaves
 * the LoggingEventVO default. Keys starting with p_ become event properties, and one JsonParser
 * and one UTC date format are reused across calls on an instance.
 */
package com.braterio.logfaces.server.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.log4j.LfsLevels;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class JsonEventParser
{  
    private JsonParser jsonParser;;
    /**
     * The trailing Z is a literal in this pattern, not a zone, so the constructor sets UTC for
     * parsed text to be read as UTC time.
     */
    private SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    
    public JsonEventParser()
    {
        this(new JsonParser());
    }
    
    public JsonEventParser(JsonParser jsonParser)
    {
        this.jsonParser = jsonParser;
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    public LoggingEventVO parse(String line) 
    {
        // A null line or one with no '{' is rejected before any parsing and yields null.
        if(line != null && line.contains("{"))
        {
            JsonObject json = null;
            // Malformed JSON, or JSON whose top level is not an object (an array, say), makes
            // parse or getAsJsonObject throw, giving null.
            try { json = jsonParser.parse(line.trim()).getAsJsonObject(); }
            catch (Exception e) { return null; }
            
            
            LoggingEventVO event = new LoggingEventVO();
    
            try 
            {
                // A missing timestamp column makes get return null, which matches neither
                // instanceof test, so the event keeps timestamp 0 and is still returned; only a
                // present value that cannot be read ends the parse with null.
                JsonElement stampElement = json.get(EventAttribute.loggerTimeStamp.toMongoColumn());
                if(stampElement instanceof JsonPrimitive)
                {
                    event.setLoggerTimeStamp(stampElement.getAsLong()); 
                }
                else if (stampElement instanceof JsonObject)
                {
                    String stamp = ((JsonObject) stampElement).get("$date").getAsString();
                    // A $date wrapper may hold epoch milliseconds as text, such as
                    // "1500000000000", or an ISO string; the long parse is tried first and its
                    // failure falls back to isoFormat, and if that fails too the outer catch
                    // returns null.
                    try { event.setLoggerTimeStamp(Long.parseLong(stamp)); } 
                    catch (Exception e) {  event.setLoggerTimeStamp(isoFormat.parse(stamp).getTime()); }
                }
            } 
            catch (Exception e) { return null; }
            
            
            // The id is read from {"_id": {"$oid": ...}} and stored as a String; without it the id
            // stays null.
            try { event.setId(json.get("_id").getAsJsonObject().get("$oid").getAsString()); } catch (Exception e) {}
            try 
            {
                // Sequence numbers come either as plain numbers or wrapped as {"$numberLong":
                // ...}; a missing column throws on the null element and leaves 0.
                JsonElement sequenceElement = json.get(EventAttribute.sequenceNumber.toMongoColumn());
                if(sequenceElement.isJsonPrimitive())
                {
                    event.setSequenceNumber(sequenceElement.getAsLong());
                }
                else
                {
                    event.setSequenceNumber(sequenceElement.getAsJsonObject().get("$numberLong").getAsLong());
                }
            } catch (Exception e) { }
            try 
            {
                // A numeric level is stored as given; a text level goes through LfsLevels.toLevel
                // with TRACE as the default, and a value that is not a primitive fails the cast
                // and leaves the level at 0.
                JsonPrimitive jsonPrimitive = (JsonPrimitive) json.get(EventAttribute.loggerLevel.toMongoColumn()); 
                if(jsonPrimitive.isNumber())
                {
                    event.setLoggerLevel(jsonPrimitive.getAsInt());
                }
                else
                {
                    event.setLoggerLevel(LfsLevels.toLevel(jsonPrimitive.getAsString(), LfsLevel.TRACE).toInt());
                }
            } catch (Exception e) { }
            
            // Each field below is optional on its own: a missing column or JSON null throws inside
            // its own try, so the VO keeps its empty-string default and later fields are still
            // read.
            try { event.setThreadName(json.get(EventAttribute.threadName.toMongoColumn()).getAsString()); } catch (Exception e) { }
            try { event.setMessage(json.get(EventAttribute.message.toMongoColumn()).getAsString()); } catch (Exception e) {}
            try { event.setHostName(json.get(EventAttribute.hostName.toMongoColumn()).getAsString()); } catch (Exception e) { }
            try { event.setDomainName(json.get(EventAttribute.domainName.toMongoColumn()).getAsString()); } catch (Exception e) { }
            try { event.setLoggerName(json.get(EventAttribute.loggerName.toMongoColumn()).getAsString()); } catch (Exception e) { }
            try { event.setNdc(json.get(EventAttribute.ndc.toMongoColumn()).getAsString()); } catch (Exception e) { }
            try { event.setThrowableInfo(json.get(EventAttribute.throwableInfo.toMongoColumn()).getAsString()); } catch (Exception e) { }
            try { event.setThrown(json.get(EventAttribute.thrown.toMongoColumn()).getAsBoolean()); } catch (Exception e) { }
            try { event.setLocFileName(json.get(EventAttribute.locFileName.toMongoColumn()).getAsString()); } catch (Exception e)  { }
            try { event.setLocMethodName(json.get(EventAttribute.locMethodName.toMongoColumn()).getAsString()); } catch (Exception e) { }
            // getAsString also accepts a JSON number, so a line number written as 42 is stored as
            // "42".
            try { event.setLocLineNumber(json.get(EventAttribute.locLineNumber.toMongoColumn()).getAsString()); } catch (Exception e) { }
            try { event.setLocClassName(json.get(EventAttribute.locClassName.toMongoColumn()).getAsString()); } catch (Exception e) { }
            try 
            {
                // Every key with the p_ prefix becomes a property without it, so "p_user" becomes
                // "user". All keys share one try, so a value getAsString cannot read, such as a
                // nested object, ends the loop and the p_ keys after it are not copied.
                Iterator<Map.Entry<String, JsonElement>> it = json.entrySet().iterator();
                while(it.hasNext()) 
                {
                    String key = it.next().getKey(); 
                    if(key.startsWith("p_"))
                    {
                        String name = key.substring(2, key.length());
                        event.setProperty(name, json.get(key).getAsString());
                    }
                }
            }
            catch (Exception e) { }
         
           
            return event;
        }
        return null;
    }
    public LoggingEventVO parseGelf(String line) 
    {
        if(line != null && line.contains("{"))
        {
            JsonObject json = null;
            try 
            { 
                json = jsonParser.parse(line.trim()).getAsJsonObject(); 
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                System.out.println(gson.toJson(json));
            }
            catch (Exception e) { return null; }
            LoggingEventVO event = new LoggingEventVO();
            return event;
        }
        return null;
    }
    public RepositoryEntryVO parseRepo(String line) 
    {
        if(line != null && line.contains("{"))
        {
            JsonObject json = null;
            try { json = jsonParser.parse(line.trim()).getAsJsonObject(); }
            catch (Exception e) { return null; }
            
            RepositoryEntryVO entry = new RepositoryEntryVO();
            
            // Only the three repository columns are read; any that is missing stays "" and the
            // entry is still returned.
            try { entry.setHostName(json.get(EventAttribute.hostName.toMongoColumn()).getAsString()); } catch (Exception e) { }
            try { entry.setDomainName(json.get(EventAttribute.domainName.toMongoColumn()).getAsString()); } catch (Exception e) { }
            try { entry.setLoggerName(json.get(EventAttribute.loggerName.toMongoColumn()).getAsString()); } catch (Exception e) { }
           
            return entry;
        }
        return null;
    }
}
