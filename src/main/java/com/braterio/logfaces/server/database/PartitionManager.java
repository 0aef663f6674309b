package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.braterio.logfaces.server.conf.DatabaseConfig;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.RetentionPolicy;
import com.braterio.logfaces.server.util.EventBus;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

/**
 * This class manages partitioned databases for event storage.
 * Each partition spans a configured number of days, database names carry the partition start and end dates.
 */
public class PartitionManager implements Lifecycle
 {
  private Logger log = LogManager.getLogger(getClass());
  private boolean initialized;
  /**
   * Used both to build partition names and to parse eight-digit names; shortDateFormat is used
   * only for parsing six-digit names.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
  private SimpleDateFormat shortDateFormat = new SimpleDateFormat("ddMMyy");
  private MongoClient client; // mongodb client
  /**
   * Written by updateRetention and setRetentionDays and read by partitionFor and
   * dropExpiredPartitions; 0 or less stops new partitions from being created on load.
   */
  private volatile int retentionDays; // retention days, how long data is kept
  private int partitionSize; // partition size in days, how long a single database is kept
  /**
   * Null in the partitioned model; isPartitioned relies on this.
   */
  private Partition standalonePartition; // single partition in standalone model
  private Partition adminPartition; // partition holding admin data in partitioned model
  /**
   * Kept sorted oldest first: index 0 is the oldest partition and the last index is the newest.
   */
  private List<Partition> partitions; // current or actual partitions in partitioned model


  /**
   * Picks the model from the storage mode and returns a manager that has already been started.
   */
  public static PartitionManager create(MongoClient client, DatabaseConfig dbconf) {
	  PartitionManager manager = null;
	  if (dbconf.getStorageMode().isPartitioned()) {
		  // partitioned model
		  manager = new PartitionManager(client, dbconf.getPartitionSize(), ConfigManager.getInstance().getDbCapacity().getDays());
	  } else {
		  manager = new PartitionManager(client, dbconf.getDatabaseName());
	  }
	  
	  manager.start();
	  
	  return manager;
  }
  
  
  // constructor for partitioned model
  public PartitionManager(MongoClient client, int partitionSize, int retentionDays)
   {
    this.client = client;
    this.partitionSize = partitionSize;
    this.retentionDays = retentionDays;
    this.partitions = Lists.newArrayList();
   }


  // constructor for standalone model
  public PartitionManager(MongoClient client, String database)
   {
    this.client = client;
    this.partitions = Lists.newArrayList();
    this.standalonePartition = new Partition(client, database);
    // The standalone partition is added to the list only in start().
    this.retentionDays = RetentionPolicy.NOT_MANAGED.getDays();

   }


  @Override
  public void start()
   {
    // Repeated calls are no-ops until stop() clears the flag.
    if (initialized)
     {
      return;
     }

    if (!isPartitioned())
     {
      partitions.add(standalonePartition);
      initialized = true;
      log.info("initialized as standalone partition");
      return;
     }
    
    // A zero size makes every interval zero days long, so the span never grows and the creation
    // loops in loadPartitions never end.
    if (partitionSize == 0) {
    	throw new IllegalArgumentException("partition size may not me zero");
    }

    // Loads before registering; events that arrive before initialized is set are ignored by
    // onEvent.
    loadPartitions();

    // register as event bus listener
    EventBus.getInstance().register(this);
    initialized = true;

    // log initialization info
    log.info(String.format("initialized ok, retention: %d days, number of partitions: %d, partition size: %d days", retentionDays, partitions.size(), partitionSize));
   }


  // loads partition information from database
  @SneakyThrows
  private void loadPartitions()
   {
    // find out partitions that actually exist in db
    List<Partition> actualPartitions = listActualPartitions();
    // start the model from the actual partitions
    partitions = Lists.newArrayList(actualPartitions);

    // initialize admin data store
    adminPartition = new Partition(client, DatabaseConfig.ADMIN_DATABASE);

    // adjust partitions per retention policy
    if (retentionDays <= 0)
     {
      // With retention disabled, existing partitions are used as found and none are created. An
      // empty database makes start() fail with this exception.
      if (partitions.isEmpty())
       {
        throw new Exception("no actual partitions found in this database, none created because retention is disabled");
       }
      else
       {
        return;
       }
     }

    // no partitions yet, create them backwards from now until retention day
    if (actualPartitions.isEmpty())
     {
      // Builds partitions backwards from today, prepending each so the list stays oldest first.
      // Example: retention 30 and size 7 give 5 partitions, because the span goes 7, 14, 21, 28,
      // 35 days.
      DateTime partTime = new DateTime();
      while (getSpanDays() < retentionDays)
       {
        Interval interval = intervalFor(partTime);
        String name = findPartitionName(interval.getStartMillis(), actualPartitions);
        partitions.add(0, new Partition(client, name, interval));
        partTime = partTime.minusDays(partitionSize);
       }
      return;
     }

    // determine how many partitions to create forward, until now
    DateTime creationTime = actualPartitions.get(actualPartitions.size() - 1).getInterval().getEnd();
    while (creationTime.isBeforeNow())
     {
      String name = findPartitionName(creationTime.getMillis(), actualPartitions);
      Interval interval = intervalFor(creationTime);
      partitions.add(new Partition(client, name, interval));
      creationTime = creationTime.plusDays(partitionSize);
     }

    // determine how many partitions to create backwards, until retention day
    creationTime = actualPartitions.get(0).getInterval().getStart();
    while (getSpanDays() < retentionDays)
     {
      Interval interval = intervalFor(creationTime.minusDays(partitionSize));
      String name = findPartitionName(interval.getStartMillis(), actualPartitions);
      partitions.add(0, new Partition(client, name, interval));
      creationTime = creationTime.minusDays(partitionSize);
     }
   }


  // find out partitions that actually exist in the database
  private List listActualPartitions()
   {
    log.info("getting actual partitions from database");
    long today = System.currentTimeMillis();
    List<Partition> actualPartitions = Lists.newArrayList();
    for (Object name : client.listDatabaseNames())
     {
      String dbname = String.valueOf(name);
      Interval interval = parseInterval(dbname);
      // Databases whose names don't parse, and those that start in the future, are not counted as
      // partitions.
      if (interval != null && interval.getStart().isBefore(today))
       {
        actualPartitions.add(new Partition(client, dbname, interval));
        log.info(dbname);
       }
     }

    // Later code relies on this ascending order.
    Collections.sort(actualPartitions);
    return actualPartitions;
   }


  @Override
  public void stop()
   {
    initialized = false;
    // start() re-adds the standalone partition or reloads partitions from the database.
    partitions.clear();
    // only the partitioned model registers with the event bus
    if (isPartitioned())
     {
      EventBus.getInstance().unregister(this);
     }
   }


  @Override
  public void restart()
   {
    stop();
    start();
   }


  @Override
  public boolean isRunning()
   {
    return initialized;
   }


  @Subscribe
  public void onEvent(LfsEvent lfsEvent) {
    // Events that arrive before start() finishes or after stop() are ignored.
    if (!initialized) {
      return;
    }

    if (lfsEvent.is(LfsEventType.ADMIN_DB_GEN)) {
      // read the changed retention policy
      log.info("processing database options change event");
      updateRetention(ConfigManager.getInstance().getDbCapacity());
    } else if (lfsEvent.is(LfsEventType.NEWDAY)) {
      log.info("processing new day event");
      // request next day partition, allocating new one
      partitionFor(System.currentTimeMillis());
    }
  }


  public void updateRetention(RetentionPolicy policy)
   {
    // checkout policy settings
    int oldRetentionDays = retentionDays;
    // The new value is stored even when the checks below return early.
    retentionDays = policy.getDays();
    if (oldRetentionDays == retentionDays)
     {
      // no changes
      return;
     }

    // check that we have to manage partitions
    if (!isPartitioned() || !policy.isManaged())
     {
      return;
     }

    // check if we need to delete some partitions
    if (retentionDays < oldRetentionDays)
     {
      dropExpiredPartitions();
      return;
     }

    // check if we need to create some partitions
    while (getSpanDays() < retentionDays)
     {
      Partition first = getFirstPartition();
      if (first == null)
       {
        // database is empty, create one today partition
        LocalDate today = new LocalDate(System.currentTimeMillis());
        Interval interval = new Interval(today.toDate().getTime(), today.plusDays(partitionSize).toDate().getTime());
        String name = nameForTime(interval.getStart().toDate().getTime());
        partitions.add(0, new Partition(client, name, interval));
        continue;
       }

      // Ends exactly where the oldest partition begins, so no gap forms. Each pass adds
      // partitionSize days, which start() keeps above zero.
      Interval interval = new Interval(first.getInterval().getStart().minusDays(partitionSize), first.getInterval().getStart());
      String name = nameForTime(interval.getStart().toDate().getTime());
      partitions.add(0, new Partition(client, name, interval));
     }
   }


  // allocates a new partition for partitioned storage
  private Partition allocatePartition(String name, Interval interval)
   {
    log.info(String.format("allocating new partition %s", name));
    if (!isPartitioned())
     {
      return standalonePartition;
     }

    // remember the last partition before adding the new one
    Partition lastPartition = getLastPartition();
    Partition newPartition = new Partition(client, name, interval);
    partitions.add(newPartition);
    // The first partition gets no copied indexes, no expiry pass and no event.
    if (lastPartition == null)
     {
      return newPartition;
     }

    // re-create indexes existing in last partition on the new one
    List<Document> indexKeys = getIndexKeys(lastPartition.getDatabase());
    for (Document key : indexKeys)
     {
      log.info(String.format("creating partition index: %s", key));
      newPartition.getCollection(DatabaseConfig.EVENTS_COLLECTION).createIndex(key);
     }

    // drop expired partitions
    dropExpiredPartitions();
    log.info(String.format("new partition %s allocated", newPartition));
    EventBus.getInstance().post(LfsEvent.mongoPartition());

    return newPartition;
   }


  private void dropExpiredPartitions()
   {
    if (!isPartitioned() || retentionDays < 0)
     {
      return;
     }

    Partition lastPartition = getLastPartition();
    if (lastPartition == null)
     {
      return;
     }

    // The window is anchored at the newest partition's end, not at the clock. Example: end E and
    // retention 30 give [E-30, E). Joda intervals are half-open, so a partition ending exactly at
    // E-30 is dropped.
    DateTime today = lastPartition.getInterval().getEnd();
    DateTime retentionTime = today.minusDays(retentionDays);
    Interval retentionInterval = new Interval(retentionTime, today);

    // select all partitions that don't overlap the retention interval
    List<Partition> partitionsToDrop = Lists.newArrayList();
    for (Partition part : partitions)
     {
      if (!part.getInterval().overlaps(retentionInterval))
       {
        partitionsToDrop.add(part);
       }
     }
    // Removed from the model before their databases are dropped.
    partitions.removeAll(partitionsToDrop);
    for (Partition part : partitionsToDrop)
     {
      part.drop(client);
     }

    // Any partition database that exists but is missing from the model is dropped too; matching
    // uses Partition equality.
    List<Partition> actualPartitions = listActualPartitions();
    if (actualPartitions.size() > partitions.size())
     {
      log.warn(String.format("actual partitions %d don't match model %d", actualPartitions.size(), partitions.size()));
      for (Partition part : actualPartitions)
       {
        if (!partitions.contains(part))
         {
          client.getDatabase(part.getDatabaseName()).drop();
         }
       }
     }
   }


  // reads existing indexes from the events collection and returns list of non _id keys
  private List<Document> getIndexKeys(MongoDatabase database)
   {
    List<Document> keys = Lists.newArrayList();
    if (database == null)
     {
      return keys;
     }
    
    for (Document indexDetail : database.getCollection(DatabaseConfig.EVENTS_COLLECTION).listIndexes()) {
      Document key = indexDetail.get("key", Document.class);
      // Skips the _id index, which MongoDB creates on every collection.
      if (!key.containsKey("_id")) {
        keys.add(key);
      }
    }
    
    return keys;
   }


  private String nameForTime(long time)
   {
    LocalDate day = new LocalDate(time);
    LocalDate drop = day.plusDays(partitionSize);
    // Example: with size 7 the name is the prefix, then the local start day, then the day 7 days
    // later, both as yyyyMMdd, joined by dashes.
    return String.format("%s-%s-%s", DatabaseConfig.PARTITION_PREFIX, dateFormat.format(day.toDate()), dateFormat.format(drop.toDate()));
   }


  private String findPartitionName(long time, List<Partition> partitions)
   {
    for (Partition partition : partitions)
     {
      // Reuses an existing name so a day already covered keeps its database.
      if (partition.getInterval().contains(time))
       {
        return partition.getDatabaseName();
       }
     }

    return nameForTime(time);
   }


  private Interval intervalFor(DateTime time)
   {
    // Truncates to local midnight; the interval is exactly partitionSize days long.
    LocalDate creationDay = new LocalDate(time);
    LocalDate dropDay = creationDay.plusDays(partitionSize);
    return new Interval(creationDay.toDate().getTime(), dropDay.toDate().getTime());
   }


  private Interval parseInterval(String name)
   {
    if (!name.startsWith(DatabaseConfig.PARTITION_PREFIX))
     {
      return null;
     }

    String parts[] = StringUtils.split(name, "-");
    // Needs exactly prefix, start and end, with both dates the same length.
    if (parts == null || parts.length != 3 || parts[1].length() != parts[2].length())
     {
      return null;
     }

    try
     {
      SimpleDateFormat format = parts[1].length() == 6 ? shortDateFormat : dateFormat;
      long createTime = format.parse(parts[1]).getTime();
      long dropTime = format.parse(parts[2]).getTime();
      return new Interval(createTime, dropTime);
     } catch (Exception ex)
     {
      // A date that fails to parse, or an end before its start, rejects the name.
      return null;
     }
   }


  // makes sure that indexes are created on all real partitions
  public void ensureIndexes()
   {
    if (!initialized)
     {
      return;
     }

    // In the standalone model the list holds the single partition, so the events and admin indexes
    // go in one database.
    for (Partition partition : partitions)
     {
      partition.ensureIndexes(client, DatabaseConfig.EVENTS_COLLECTION);
     }

    // admin partition
    if (isPartitioned())
     {
      adminPartition.ensureIndexes(client, DatabaseConfig.ADMIN_COLLECTION);
     }
    else
     {
      standalonePartition.ensureIndexes(client, DatabaseConfig.ADMIN_COLLECTION);
     }
   }


  public void dropAll()
   {
    if (!initialized)
     {
      return;
     }

    // drop all partitions and admin partition
    if (isPartitioned())
     {
      adminPartition.drop(client);
      // Drops every database with the partition prefix, including ones not in the model. The
      // manager stays started with an empty list.
      for (Object name : client.listDatabaseNames())
       {
        String dbname = String.valueOf(name);
        if (dbname.startsWith(DatabaseConfig.PARTITION_PREFIX))
         {
          client.getDatabase(dbname).drop();
         }
       }
     }
    else
     {
      standalonePartition.drop(client);
     }

    partitions.clear();
   }


  public Interval getSpan()
   {
    if (partitions.isEmpty())
     {
      // An empty model gives a zero-length span at the epoch, so getSpanDays() is 0.
      return new Interval(0L, 0L);
     }

    if (partitions.size() > 1)
     {
      // Any gaps between partitions are counted in the span.
      DateTime start = partitions.get(0).getInterval().getStart();
      DateTime end = partitions.get(partitions.size() - 1).getInterval().getEnd();
      return new Interval(start, end);
     }

    return partitions.get(0).getInterval();
   }


  public int getSpanDays()
   {
    Interval span = getSpan();
    // Counts calendar days between local dates, not whole 24-hour periods.
    return Days.daysBetween(span.getStart().toLocalDate(), span.getEnd().toLocalDate()).getDays();
   }


  public Partition partitionFor(long time)
   {
    // Retention 0 returns null in both models.
    if (!initialized || retentionDays == 0)
     {
      return null;
     }
    
    if (!isPartitioned())
     {
      return standalonePartition;
     }

    for (int i = partitions.size() -1 ; i>=0; i--)
     {
       Partition partition = partitions.get(i);
      if (partition.getInterval().contains(time))
       {
        return partition;
       }
     }

    // no matching partition found, allocate partition if its in time span
    log.info(String.format("no partition found for %s, attempting to allocate", new LocalDate(time)));
    Interval currentSpan = getSpan();
    // Never allocates backwards, so times older than the span are dropped.
    if (currentSpan.getStart().isAfter(time))
     {
      // requested time is older than the current span, ignore it
      return null;
     }

    // The new interval always follows the current end. Example: end E and size 7 give [E, E+7
    // days); later times return null. The name is taken from the interval start.
    Interval allocateSpan = new Interval(currentSpan.getEnd(), currentSpan.getEnd().plusDays(partitionSize));
    if (allocateSpan.getEnd().isBefore(time))
     {
      // asked to allocate to far into the future, ignore
      return null;
     }

    return allocatePartition(nameForTime(allocateSpan.getStartMillis()), allocateSpan);
   }


  public List getPartitionsOverlapping(Interval interval)
   {
    List<Partition> result = Lists.newArrayList();
    if (!initialized)
     {
      return result;
     }

    if (!isPartitioned())
     {
      // The standalone partition is returned whatever interval is asked for.
      result.add(standalonePartition);
      return result;
     }

    for (Partition partition : partitions)
     {
      if (partition.getInterval().overlaps(interval))
       {
        result.add(partition);
       }
     }

    return result;
   }


  public List getDatabases()
   {
    List<MongoDatabase> dbs = Lists.newArrayList();
    if (!initialized)
     {
      return dbs;
     }

    for (Partition partition : partitions)
     {
      dbs.add(partition.getDatabase());
     }

    return dbs;
   }


  public List getPartitions()
   {
    // This is the live list, not a copy.
    return partitions;
   }


  public Partition getFirstPartition()
   {
    if (!initialized)
     {
      return null;
     }

    if (!isPartitioned())
     {
      return standalonePartition;
     }

    return partitions.isEmpty() ? null : partitions.get(0);
   }


  public Partition getLastPartition()
   {
    if (!initialized)
     {
      return null;
     }

    if (!isPartitioned())
     {
      return standalonePartition;
     }

    return partitions.isEmpty() ? null : partitions.get(partitions.size() - 1);
   }


  // returns collection that can be used to access admin data
  public MongoCollection getCollection()
   {
    if (!initialized)
     {
      return null;
     }

    return isPartitioned() ? adminPartition.getCollection(DatabaseConfig.ADMIN_COLLECTION) : standalonePartition.getCollection(DatabaseConfig.ADMIN_COLLECTION);
   }


  public void setRetentionDays(int retentionDays)
   {
    // Unlike updateRetention, this does not create or drop partitions.
    this.retentionDays = retentionDays;
   }


  public boolean isPartitioned()
   {
    return standalonePartition == null;
   }
 }
