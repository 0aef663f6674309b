/*
 * Wraps one MongoDB database together with the time interval it covers, and hands out its
 * collections as DBObject collections that carry the database's write concern and read preference.
 * Equality and hash code use only the database name, while ordering uses the interval start, so a
 * sorted list runs from oldest to newest. After drop, the database reference is null and
 * getCollection returns null.
 */
package com.braterio.logfaces.server.database;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.braterio.logfaces.server.conf.DatabaseConfig;
import com.braterio.logfaces.server.criteria.EventAttribute;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.Interval;

public class Partition implements Comparable 
{
    private static Logger log=LogManager.getLogger(Partition.class);
    
    private String databaseName;
    private Interval interval;
    private MongoDatabase database;
    /**
     * These initial values only hold until the constructor replaces them with the database's own
     * settings.
     */
    private WriteConcern writeConcern = WriteConcern.UNACKNOWLEDGED;
    private ReadPreference readPreference = ReadPreference.primary();

    public Partition(MongoClient client, String databaseName, Interval interval) 
    {
	this.databaseName=databaseName;
	this.interval=interval;
        this.database=client.getDatabase(databaseName);
        
        // Concern and preference are read once here, from the client, which is built from the
        // storage settings; later storage changes do not reach an existing partition.
        writeConcern=database.getWriteConcern();
        readPreference=database.getReadPreference();
    }

    public Partition(MongoClient client, String databaseName) 
    {
        // Standalone form: the interval covers the whole long range, so contains and overlaps hold
        // for practically every timestamp.
        this(client, databaseName, new Interval(Long.MIN_VALUE, Long.MAX_VALUE));
    }
	
    @Override
    public boolean equals(Object obj) 
    {
	// A partition with a null name equals nothing; because equality uses only the name, list
	// contains and removeAll ignore intervals.
	if(obj instanceof Partition)
	    return databaseName!=null && databaseName.equals(((Partition)obj).databaseName);
	
	return false;
    }
    
    @Override
    public int hashCode() 
    {
	return databaseName==null ? 0 : databaseName.hashCode();
    }
    
    @Override
    public String toString() 
    {
	return databaseName;
    }	

    public Interval getInterval() {
        return interval;
    }

    public String getDatabaseName() {
	return databaseName;
    }

    public MongoDatabase getDatabase() {
	return database;
    }
	
    public MongoCollection getCollection(String name)
    {
	if(database==null)
	    return null;
	
	// Each call builds a new collection view whose documents are typed as DBObject.
	return database.getCollection(name).withDocumentClass(DBObject.class).withWriteConcern(writeConcern).withReadPreference(readPreference);
    }

    public void probeWrite(MongoClient client, String collection)
    {
        BasicDBObject obj=new BasicDBObject("dummy", 1);
        // The probe overrides the stored concern with an unacknowledged one, which does not wait
        // for the server's reply.
        MongoCollection col=getCollection(collection).withWriteConcern(WriteConcern.UNACKNOWLEDGED);
        
        col.insertOne(obj);
        col.deleteOne(obj);
    }

    /**
     * Creates the indexes the queries rely on: the logger timestamp on the events collection, the
     * domain, host and logger names on the repository collection.
     */
    public void ensureIndexes(MongoClient client, String collection)
    {
        MongoCollection col=getCollection(collection);
        if(col==null)
            return;

        // The events collection gets one ascending index on the logger timestamp; any other
        // collection name gets the compound domain, host and logger index.
        if(DatabaseConfig.EVENTS_COLLECTION.equals(collection))
            col.createIndex(new BasicDBObject(EventAttribute.loggerTimeStamp.toMongoColumn(), 1));
        else
            col.createIndex(new BasicDBObject(EventAttribute.domainName.toMongoColumn(), 1)
                .append(EventAttribute.hostName.toMongoColumn(), 1)
                .append(EventAttribute.loggerName.toMongoColumn(), 1));
    }

    public void drop(MongoClient client)
    {
	// Drops by name through the passed client, then clears the reference so later getCollection
	// calls return null.
	client.getDatabase(databaseName).drop();
        database=null;                
        log.info(String.format("dropped partition %s", databaseName));
    }
	
    /**
     * Returns only the sign of the long difference, so it is never truncated to int; a null
     * argument sorts after this partition.
     */
    public int compareStart(Partition p)
    {
	if(p==null)
	    return -1;
	
	long diff=interval.getStartMillis() - p.interval.getStartMillis();
	if(diff==0)
	    return 0;
	
	return (diff>0) ? 1 : -1;
    }
    
    @Override
    public int compareTo(Object p)
    {
	// A non-null argument that is not a Partition throws ClassCastException.
	return compareStart((Partition)p);
    }
}
