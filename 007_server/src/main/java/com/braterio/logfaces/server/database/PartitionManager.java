/*
 * Maps log timestamps onto MongoDB databases, either one fixed database or a chain of partition
 * databases that each cover a fixed number of days. In partitioned mode, start finds existing
 * partition databases by parsing their names, fills slots forward to now, and prepends older slots
 * until the covered span reaches the retention days. The partitions list, kept oldest first, is
 * the shared model that every lookup reads. getPartitionAt appends the next slot on demand, copies
 * the newest partition's indexes to it, drops partitions outside retention and posts an event.
 * Retention changes and new-day allocation arrive as event bus messages, which are handled only
 * between start and stop.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.braterio.logfaces.server.conf.MongoSettings;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.EventType;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.RetentionPeriod;
import com.braterio.logfaces.server.util.EventBus;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

public class PartitionManager implements Lifecycle 
{
    private Logger log=LogManager.getLogger(this.getClass());
	
    /**
     * Set by start and cleared by stop; most public methods return null, an empty result or
     * nothing while it is false.
     */
    private boolean started;
	
    /**
     * Used both to build partition names and to parse names whose date parts have eight
     * characters; shortDayFormat is only used to parse six-character date parts.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat shortDayFormat = new SimpleDateFormat("ddMMyy");
	
    /**
     * Volatile so that a value written on one thread is seen by readers on others. Zero makes
     * getPartitionAt return null, and a negative value makes enforceRetention do nothing.
     */
    private volatile int retentionDays;    
    /**
     * Length of each partition in days; start rejects zero in partitioned mode, and it stays zero
     * in standalone mode, where start does not check it.
     */
    private int partitionDays;
    
    private MongoClient client;   
    /**
     * Standalone mode is marked by standalonePartition being non-null (see isPartitioned);
     * adminPartition is only created in partitioned mode.
     */
    private Partition standalonePartition, adminPartition;
    /**
     * Kept sorted by interval start, oldest first: getCoveredInterval, getFirstPartition and
     * getLastPartition read its two ends, and getPartitionAt scans it from the end.
     */
    private List<Partition> partitions;
    
    /**
     * Picks the mode from the settings and returns a manager that is already started, so in
     * partitioned mode the databases have been listed and the missing slots named before this
     * returns.
     */
    public static PartitionManager create(MongoClient client, MongoSettings settings)
    {
        PartitionManager manager=null;
        
        if(settings.getPartitioning().isEnabled())
        {
            int part_size=settings.getPartitionSize();
            // Retention comes from the server-wide capacity setting, not from the Mongo settings.
            int days_retention=ServerConfig.getInstance().getDbCapacity().getDays();
            
            manager=new PartitionManager(client, part_size, days_retention);
        } 
        else
            manager=new PartitionManager(client, settings.getDatabaseName());
        
        manager.start();
        
        return manager;
    }
	
    /**
     * Partitioned mode: standalonePartition stays null, which is what isPartitioned tests; nothing
     * touches the server until start.
     */
    public PartitionManager(MongoClient client, int partition_days, int retention_days)
    {
	this.client=client;
	
	this.partitionDays=partition_days;
	this.retentionDays=retention_days;        
        this.partitions=Lists.newArrayList();
    }
    
    /**
     * Standalone mode: one database with an unbounded interval, and retention set to the
     * not-managed value.
     */
    public PartitionManager(MongoClient client, String database_name) 
    {
	this.client=client;
        this.partitions=Lists.newArrayList();
	
	this.standalonePartition=new Partition(client, database_name);
        this.retentionDays=RetentionPeriod.NOT_MANAGED.getDays();
    }
    
    @Override
    public void start()
    {
	// Repeated calls do nothing until stop clears the flag.
	if(started)
	    return;
	
	if(!isPartitioned())
	{
            // The single database also goes into the list, so getDatabases and ensureIndexes
            // iterate it the same way in both modes.
            partitions.add(standalonePartition);

            started=true;
            log.info("initialized as standalone partition");			
            return;				
	}			
	
	if(partitionDays==0)
	    throw new IllegalArgumentException("partition size may not me zero");
		
	initPartitions();
	// Subscribes onEvent; events that arrive before started is set below are dropped by its guard.
	EventBus.getInstance().register(this);
		
        started=true;
        log.info(String.format("initialized ok, retention: %d days, number of partitions: %d, partition size: %d days", 
                                    retentionDays, partitions.size(), partitionDays));		
    }    
    
    /**
     * Rebuilds the list from the databases found, then extends it. With 7-day partitions, 30
     * retention days and no databases found, slots are prepended from today's midnight backwards
     * until the span is at least 30, which happens at 35 days, giving five partitions. With
     * existing databases, slots are first appended from the newest one's end until past now, then
     * prepended before the oldest one until the span reaches retention.
     */
    @SneakyThrows
    private void initPartitions()
    {
	List<Partition> actualPartitions=listActualPartitions();
        partitions=Lists.newArrayList(actualPartitions);
                
        // Recreated on every start in partitioned mode; it holds the probe collection used by
        // ensureIndexes and getDocumentCollection.
        adminPartition=new Partition(client, MongoSettings.ADMIN_DATABASE);
	
        // With zero or negative retention nothing is created and the partitions found are kept as
        // they are; finding none throws, and @SneakyThrows lets that checked Exception leave start
        // and create unwrapped.
        if(retentionDays<=0)
        {
            if(partitions.isEmpty())
                throw new Exception("no actual partitions found in this database, none created because retention is disabled");
            
                return;
        }
        
        if(actualPartitions.isEmpty())
	{
            DateTime now=new DateTime();
		
            // getSpanDays measures the list being built, so the loop ends once the prepended slots
            // cover at least retentionDays.
            while(getSpanDays()<retentionDays)
            {
                Interval interval=intervalFor(now);
		String dbName=findPartitionName(interval.getStartMillis(), actualPartitions);

                partitions.add(0, new Partition(client, dbName, interval));		
                now=now.minusDays(partitionDays);
            }    	
	}
        else
        {
            // Fill forward: each slot starts where the previous one ended, and the loop stops once
            // a start is no longer before now, so the last slot added begins before now.
            DateTime stop=actualPartitions.get(actualPartitions.size()-1).getInterval().getEnd();
            
            for(DateTime now=stop; now.isBeforeNow(); now=now.plusDays(partitionDays))
            {
		// An existing database whose interval holds this instant keeps its own name instead of a
		// newly computed one.
		String dbName=findPartitionName(now.getMillis(), actualPartitions);
                Interval interval=intervalFor(now);
                
                partitions.add(new Partition(client, dbName, interval));                
            }            
            
            // The walk back starts from the oldest partition found, not from now, so the new older
            // slots join it without a gap.
            DateTime oldest=actualPartitions.get(0).getInterval().getStart();
            
            while(getSpanDays()<retentionDays)
            {
                Interval interval=intervalFor(oldest.minusDays(partitionDays));
		String dbName=findPartitionName(interval.getStartMillis(), actualPartitions);

                partitions.add(0, new Partition(client, dbName, interval));    
                
                oldest=oldest.minusDays(partitionDays);                
            }
        }                       
    }    
    
    /**
     * Returns the partition databases the server already has, sorted by start; names that do not
     * parse, and partitions starting at or after now, are left out.
     */
    private List<Partition> listActualPartitions()
    {
        log.info("getting actual partitions from database");
            
	long now=System.currentTimeMillis();
        List<Partition> partitions=Lists.newArrayList();
        
	for(String name : client.listDatabaseNames())
	{
	    Interval interval=parseInterval(name);

            if(interval==null || !interval.getStart().isBefore(now))
                    continue;

            
                // partition found
            Partition p=new Partition(client, name, interval);
            partitions.add(p);

            log.info(name);
	}

	// Sorting uses Partition.compareTo, which orders by interval start.
	Collections.sort(partitions);		
	return partitions;
    }
	
    @Override
    public void stop() 
    {
	// Once the list is cleared, a following start rebuilds it from the server, and in partitioned
	// mode it also recreates the admin partition.
	started=false;		
	partitions.clear();
		
	EventBus.getInstance().unregister(this);
    }
	
    @Override
    public void restart() 
    {
	stop();
	start();
    }
    
    @Override
    public boolean isActive() 
    {
	return started;
    }

    @Subscribe
    public void onEvent(LfsEvent event)
    {
	// Both handlers below run only while started; any other event type is ignored.
	if(!started)
	    return;
        
        if(event.is(EventType.ADMIN_DB_GEN))
        {
            log.info("processing database options change event");
            // The new value is read from the current server configuration, not from the event.
            onRetentionChanged(ServerConfig.getInstance().getDbCapacity());
            return;
        }
        
        if(event.is(EventType.NEWDAY))
        {
                // make sure there is a partition available for the new day
            log.info("processing new day event");
            // The result is discarded; the call only makes getPartitionAt allocate the next slot
            // if now has moved past the covered span.
            getPartitionAt(System.currentTimeMillis());
            return;
        }
    }
    
    /**
     * Stores the new day count before any check, so the field changes even in standalone mode or
     * for an unmanaged period, and nothing else happens in those cases. A shrink drops partitions
     * through enforceRetention. A growth prepends older slots, each ending where the current first
     * one starts, until the span reaches the new count.
     */
    public void onRetentionChanged(RetentionPeriod retention)
    {
        int oldDays=retentionDays;
        this.retentionDays=retention.getDays();
        
        if(oldDays==retentionDays)
        {
            return;
        }
        
        if(!isPartitioned())
            return;
        
	if(retention.isManaged())
        {
            if(retentionDays<oldDays)
            {
                enforceRetention();
                return;
            }
            
            while(retentionDays>getSpanDays())
            {
                Partition partition=getFirstPartition();
                
                // An empty list gets a first slot that starts at today's midnight and is
                // partitionDays long.
                if(partition==null)
                {
                    LocalDate now=new LocalDate(System.currentTimeMillis());    // rough estimate of now to zero hour
                    Interval interval=new Interval(now.toDate().getTime(), now.plusDays(partitionDays).toDate().getTime());

                    String dbName=partitionNameFor(interval.getStart().toDate().getTime());
					Partition newPart=new Partition(client, dbName, interval);
                                                
                    partitions.add(0, newPart);
                }
                else
                {
                    // With 7-day partitions, if the first slot starts on day 14, the new one
                    // covers days 7 to 14 and becomes the first.
                    Interval interval=new Interval(partition.getInterval().getStart().minusDays(partitionDays), partition.getInterval().getStart());
				
                    String dbName=partitionNameFor(interval.getStart().toDate().getTime());
					Partition newPart=new Partition(client, dbName, interval);
                                                
                    partitions.add(0, newPart);
                }
            }            
	}        
    }	    
	
	
	/**
	 * Appends the slot to the list. If a previous last partition existed, the new partition gets
	 * that partition's non-_id index keys, retention is enforced and a partition event is posted;
	 * the very first partition gets none of these.
	 */
	private Partition allocatePartition(String dbName, Interval interval)
	{
		log.info(String.format("allocating new partition %s", dbName));

		if(!isPartitioned())
			return standalonePartition;
		
		// Read before the add below; afterwards it would be the new partition itself.
		Partition lastPartition=getLastPartition();  // i.e. the actually latest partition
		Partition newPartition=new Partition(client, dbName, interval);
		
		// Appending keeps the list ordered, because getPartitionAt only passes the slot that lies
		// right after the covered end.
		partitions.add(newPartition);
		
		if(lastPartition==null) // no actual partition found
			return newPartition;
		
		List indexKeys=getIndexKeys(lastPartition.getDatabase());
		
		for(Object key : indexKeys)
		{
			log.info(String.format("creating partition index: %s", key));
			newPartition.getCollection(MongoSettings.DOCUMENT_COLLECTION).createIndex((Bson)key);
		}
		
			// drop old partitions, if necessary
		enforceRetention();
			
			// notify	
		log.info(String.format("new partition %s allocated", newPartition));		
		EventBus.getInstance().post(LfsEvent.mongoPartition());

	    return newPartition;
	}    
    
    /**
     * Keeps only the partitions that overlap the retentionDays before the newest partition's end.
     * If the newest partition ends on day 35 and retention is 30, coverage is days 5 to 35, and a
     * partition covering days 0 to 5 is removed, since intervals that only touch do not overlap in
     * Joda-Time. Removed partitions leave the model first; their databases are dropped afterwards.
     */
    private void enforceRetention()
    {
        if(!isPartitioned())
            return;
        
	if(retentionDays<0) 
            return;
	
            // no partition allocated
	if(getLastPartition()==null)
            return;

            // model check
        DateTime end=getLastPartition().getInterval().getEnd();
        DateTime start=end.minusDays(retentionDays);        
        Interval actualCoverage=new Interval(start, end);
        List<Partition> excessPartitions=Lists.newArrayList();
        
        for(Partition partition : partitions)
        {
            if(!partition.getInterval().overlaps(actualCoverage))
                excessPartitions.add(partition);
        }
        
        partitions.removeAll(excessPartitions);
        
            // database drop
        for(Partition partition : excessPartitions)
            partition.drop(client);
        
            // actual check
        List<Partition> actualPartitions=listActualPartitions();
        
        // If the server lists more partition databases than the model holds, every listed one
        // whose name is not in the model is dropped; Partition equality is by name only, so
        // intervals play no part here.
        if(actualPartitions.size()>partitions.size())
        {
            log.warn(String.format("actual partitions %d don't match model %d", actualPartitions.size(), partitions.size()));
            
            for(Partition partition : actualPartitions)
            {
                if(partitions.contains(partition))
                    continue;
                
                client.getDatabase(partition.getDatabaseName()).drop();
            }
        }
    }
    
	/**
	 * Collects the key document of each index on the document collection, skipping any key that
	 * includes _id; a null database gives an empty list.
	 */
	private List getIndexKeys(MongoDatabase db)
	{
		List result=Lists.newArrayList();
		
		if(db==null)
			return result;
		
		MongoCollection collection=db.getCollection(MongoSettings.DOCUMENT_COLLECTION);
		for(Document doc : (Iterable<Document>) collection.listIndexes())
		{
			Document key=doc.get("key", Document.class);

			if(key.containsKey("_id"))
				continue;

				// key found
			result.add(key);
		}

		return result;
	}
	
	/**
	 * Names a slot by its start day and the day partitionDays later, both as yyyyMMdd local dates;
	 * with 7-day partitions the two stamps are seven days apart.
	 */
	private String partitionNameFor(long ts)
	{
		LocalDate start=new LocalDate(ts);
		LocalDate stop=start.plusDays(partitionDays);
		
		return String.format("%s-%s-%s", MongoSettings.PREFIX, dayFormat.format(start.toDate()), dayFormat.format(stop.toDate()));
	}
        
        /**
         * Reuses the name of a listed partition whose interval contains ts, so a database whose
         * boundaries differ from the computed ones is not given a second name; otherwise the
         * computed name is returned.
         */
        private String findPartitionName(long ts, List<Partition> partitions)
        {
            for(Partition partition : partitions)
            {
                if(partition.getInterval().contains(ts))
                    return partition.getDatabaseName();
            }
            
            return partitionNameFor(ts);            
        }
		
	/**
	 * Truncates to local midnight, so any time within a day gives the same slot start; the end is
	 * partitionDays calendar days later.
	 */
	private Interval intervalFor(DateTime nominal)	
	{
	    LocalDate start=new LocalDate(nominal);
	    LocalDate stop=start.plusDays(partitionDays);
		
	    return new Interval(start.toDate().getTime(), stop.toDate().getTime());
	}
	
	/**
	 * Reverses partitionNameFor. It returns null unless the name starts with the prefix, splits on
	 * '-' into exactly three parts, and has two date parts of equal length. Six-character dates
	 * are read as ddMMyy and all others as yyyyMMdd. A parse failure, or an end before the start
	 * (which Interval rejects), also gives null.
	 */
	private Interval parseInterval(String name)
	{
		if(!name.startsWith(MongoSettings.PREFIX))
			return null;

		String[] tokens=StringUtils.split(name, "-");
		if(tokens==null || tokens.length!=3 || tokens[1].length()!=tokens[2].length())
			return null;

		try 
		{
			SimpleDateFormat format=(tokens[1].length()==6) ? shortDayFormat : dayFormat;

			long start=format.parse(tokens[1]).getTime();
			long end=format.parse(tokens[2]).getTime();
			Interval interval=new Interval(start, end);

			return interval;
		} 
		catch (Exception e) 
		{
			return null;
		}		
	}
        
	/**
	 * Writes and deletes a dummy document in every partition's document collection and in the
	 * probe collection of the admin or standalone database; no index is created here.
	 */
	public void ensureIndexes()
	{
		if(!started)
			return;
		
		for(Partition part : partitions)
			part.probeWrite(client, MongoSettings.DOCUMENT_COLLECTION);
	
		if(isPartitioned())
			adminPartition.probeWrite(client, MongoSettings.PROBE_COLLECTION);		
		else
			standalonePartition.probeWrite(client, MongoSettings.PROBE_COLLECTION);
	}	
	
        public void dropAll()
        {
		if(!started )
                    return;
		
		// In partitioned mode every database whose name starts with the prefix is dropped,
		// including ones the model does not hold.
		if(isPartitioned())
                {
                    adminPartition.drop(client);
                    for(String dbName : client.listDatabaseNames())
                    {
                        if(dbName.startsWith(MongoSettings.PREFIX))
                            client.getDatabase(dbName).drop();
                    }
                }                
		else
                    standalonePartition.drop(client);
		
		// The manager stays started but with an empty list until a restart rebuilds it.
		partitions.clear();
        }
        
	/**
	 * Spans from the first partition's start to the last one's end, which relies on the list being
	 * sorted; gaps between partitions are not reflected, and an empty list gives a zero-length
	 * interval at the epoch.
	 */
	public Interval getCoveredInterval()
	{
            if(partitions.isEmpty())
                return new Interval(0, 0);
            
            if(partitions.size()>1)
            {
                DateTime start=partitions.get(0).getInterval().getStart();
                DateTime end=partitions.get(partitions.size()-1).getInterval().getEnd();
                
                return new Interval(start, end);
            }
            
                // there is only one partition
            return partitions.get(0).getInterval();
	}

	/**
	 * Counts calendar days between the local dates of the covered start and end; five 7-day
	 * partitions give 35, and an empty list gives 0.
	 */
	public int getSpanDays()
	{
		Interval span=getCoveredInterval();
		Days s=Days.daysBetween(span.getStart().toLocalDate(), span.getEnd().toLocalDate());
	
		return s.getDays();
	}	
    
	/**
	 * Returns the partition holding ts, searching newest first, or allocates the slot directly
	 * after the covered end when ts falls within it. With coverage ending on day 35 and 7-day
	 * partitions, a ts on day 38 allocates days 35 to 42, while a ts on day 50, or one before the
	 * covered start, returns null. Zero retention or a stopped manager also returns null.
	 */
	public Partition getPartitionAt(long ts)
	{
            if(!started || retentionDays==0) 
                return null;
			
	    if(!isPartitioned()) 
                    return standalonePartition;			
				
                // get the most recent partition first
            for(int i=partitions.size()-1; i>=0; i--)
            {
                Partition part=partitions.get(i);
                    if(part.getInterval().contains(ts))
                    return part;
            }
			
	    log.info(String.format("no partition found for %s, attempting to allocate", new LocalDate(ts)));

                // does not fall in actual coverage, attempt to allocate
            Interval coveredInterval=getCoveredInterval();

                    // timestamp is far in the past
            if(coveredInterval.getStart().isAfter(ts))
                return null;
            
            Interval virtualInterval=new Interval(coveredInterval.getEnd(), coveredInterval.getEnd().plusDays(partitionDays));

                    // timestamp lies beyond the next partition
            if(virtualInterval.getEnd().isBefore(ts))
                    return null;			

                    // in virtual interval
            return allocatePartition(partitionNameFor(virtualInterval.getStartMillis()), virtualInterval);
	}
	
	/**
	 * Returns overlapping partitions in list order, oldest first; standalone mode always returns
	 * its one database.
	 */
	public List getPartitionsOverlapping(Interval span)
	{
		List result=Lists.newArrayList();
		
		if(!started)
                    return result;
			
	    if(!isPartitioned())				
	    {
	            result.add(standalonePartition);
	            return result;
	    }	
		
	    for(Partition part : partitions)
	    {
	    	if(part.getInterval().overlaps(span))
	    	    result.add(part);
	    }
	
	    return result;
	}
	
	public List getDatabases()
	{
	    List result=Lists.newArrayList();
	    
            if(!started)
                return result;
            
	    for(Partition part : partitions)
	    	result.add(part.getDatabase());

	    return result;
	}

        /**
         * Returns the live list, so callers see later additions and removals, and any change they
         * make alters the model.
         */
        public List getPartitions()
        {
            return partitions;
        }
	
        /**
         * The oldest partition in partitioned mode; null when the list is empty or the manager is
         * stopped.
         */
        public Partition getFirstPartition()
        {
            if(!started)
                return null;
            
            if(!isPartitioned())
                return standalonePartition;
            
            if(!partitions.isEmpty())
                return partitions.get(0);
            
            return null;            
        }
        
	/**
	 * The newest partition in partitioned mode, which enforceRetention and allocatePartition
	 * measure from; null when the list is empty or the manager is stopped.
	 */
	public Partition getLastPartition()
        {
            if(!started)
                return null;
            
            if(!isPartitioned())
                return standalonePartition;
            
            if(!partitions.isEmpty())
                return partitions.get(partitions.size()-1);
            
            return null;
        }
        
        /**
         * Returns the probe collection of the admin or standalone database, not a partition's
         * document collection.
         */
        public MongoCollection getDocumentCollection()
	{
	    if(!started)
                return null;
            
            return isPartitioned() ? adminPartition.getCollection(MongoSettings.PROBE_COLLECTION) : standalonePartition.getCollection(MongoSettings.PROBE_COLLECTION);
	}	
    
        /**
         * Only sets the field; unlike onRetentionChanged, it neither adds nor drops partitions.
         */
        public void setRetentionDays(int retentionDays) {
            this.retentionDays = retentionDays;
        }

	/**
	 * True when the partitioned constructor was used, since only the standalone one sets
	 * standalonePartition.
	 */
	public boolean isPartitioned(){
	    return standalonePartition==null;
	}        
}
