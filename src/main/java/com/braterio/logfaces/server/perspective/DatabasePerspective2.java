/*
 * Commits accepted log events to MongoDB in batches. The dispatcher calls handleEvent, which
 * converts each event into a date-keyed buffer; once the buffer reaches bufferSize, flush inserts
 * it, one collection per day when storage is partitioned. After a commit, events older than the
 * retention period, measured from a buffered event's timestamp, may be deleted. Repeated insert
 * failures post a recovery request on the event bus. Between startRecovery and finishRecovery,
 * events are diverted to the overflow queue. Event-bus messages trigger reconnects and
 * configuration refreshes, and commit statistics feed getMetric.
 */
package com.braterio.logfaces.server.perspective;

import com.google.common.eventbus.Subscribe;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DuplicateKeyException;
import com.mongodb.ErrorCategory;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.result.DeleteResult;
import com.braterio.logfaces.server.core.DatabaseStats;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Metric;
import com.braterio.logfaces.server.core.RetentionPolicy;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.database.DatedItems;
import com.braterio.logfaces.server.database.DatabaseBound;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.MongoDatabaseHandler;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.LogEventConverter;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.LocalDate;

public class DatabasePerspective2 extends AbstractPerspective implements DatabaseStats, DatabaseBound{

	/**
	 * Shadows the base logger; its name is also compared against event logger names in enqueue.
	 */
	private Logger logger=LogManager.getLogger(getClass());
	private LogEventConverter converter;
	private boolean started;
	private boolean recovering;
	private boolean cleanupEnabled;
	private boolean postRecovery;
	/**
	 * Holds converted events grouped by date until a successful commit clears them.
	 */
	private DatedItems buffer=new DatedItems();
	private ConfigManager config=ConfigManager.getInstance();
	private int bufferSize;
	private int failureCount;
	private BasicDBObject deleteQuery;
	private BasicDBObject cutoffClause;
	private MongoDatabaseHandler dbHandler;
	private EventBus eventBus;

	public DatabasePerspective2(){
		super("dbm");
		converter=new LogEventConverter();
		router=EventRouter.getInstance();
		eventBus=EventBus.getInstance();
		setFilter(config.getCommitCriteria());
		// OverflowQueue targets this perspective; getMetric casts it to DatabaseStats.
		overflow=new OverflowQueue("db-overflow", this);
	}

	@Override
	public void start4() {
		if(started)
			return;

		eventBus.register(this);
		connect();
		// Returns with started still false, so a later start4 or a successful finishRecovery tries
		// the whole setup again.
		if(! dbHandler.isConnected()){
			logger.warn("database is down, can't initialize");
			return;
		}

		// connect has just reread bufferSize; the queue holds three commit batches, e.g. buffer
		// 1000 gives a queue of 3000.
		setBatchSize(bufferSize*3);
		super.start4();
		
		// With no retention (NONE) no dispatcher runs, so no events are taken from the router.
		if(! config.getDbCapacity().isDisabled())
			super.resume();
		
		try {
			overflow.start();
		} catch (Exception e) {
			logger.error("failed to start overflow", e);
		}

		// create timestamp query
		deleteQuery=new BasicDBObject();
		// The same cutoffClause instance is nested in deleteQuery, so deleteExpired only rewrites
		// its $lte value before each delete.
		cutoffClause=new BasicDBObject("$lte", 0);
		deleteQuery.put(EventAttribute.loggerTimeStamp.toMongoColumn(), cutoffClause);
		updateCleanup();

		// Points the overflow back at this perspective; startRecovery clears this target.
		overflow.setTarget(this);

		started=true;
		logger.info("database perspective is "+(paused?"paused":"active")+", buffer: "+bufferSize);
	}

	@Override
	public void stop() {
		if(! started)
			return;
		eventBus.unregister(this);
		super.stop();
		overflow.stop();
		// Buffered events that were not yet committed are discarded.
		buffer.clear(); // empty current buffer
		started=false;
		recovering=false;
		logger.info("database perspective terminated");
	}

	@Override
	public void restart() {
		stop();
		start4();
	}

	@Override
	public void resume() {
		// No dispatcher runs with no retention (NONE) or a filter without rules.
		if(config.getDbCapacity().isDisabled())
			return;
		
		if(! hasFilterRules())
			return;
		super.resume();
	}

	@Override
	public void startRecovery() {
		// Set before the dispatcher resumes, so handleEvent sends every event to overflow and
		// flush commits nothing while recovery runs.
		recovering=true;
		logger.info("recovery started, rederecting data to overflow");
		try {
			overflow.start();
			overflow.setTarget(null);
		} catch (Exception e) {
			logger.error("failed to start overflow", e);
		}
		// Calls the base resume directly, bypassing this class's retention and filter-rule checks.
		super.resume();
	}

	@Override
	public void finishRecovery(boolean success) {
		recovering=false;

		if(! success){
			logger.info("recovery failed, terminating database perspective");
			stop();
			return;
		}

		logger.info("recovery successful, resuming normal workflow");
		if(! started){
			try {
				// Ends the dispatcher that startRecovery began, so the resume inside start4
				// creates a new one bound to the rebuilt queue.
				super.pause();
				start4();
			} catch (Exception e) {
				logger.fatal(e.getMessage(), e);
			}
		}else{
			connect();
			// A failure streak before the next successful commit drops the buffer instead of
			// requesting recovery again.
			postRecovery=true;
			overflow.setTarget(this);
		}
	}

	@Subscribe
	public void onEvent(LfsEvent event){
		// During recovery the handler restart is ignored; finishRecovery reconnects.
		if(event.is(LfsEventType.DB_HANDLER_RESTARTED) && ! recovering){
			connect();
		}else if(event.is(LfsEventType.ADMIN_DB_GEN)){
			updateCleanup();
			converter.refreshLimits();
			// The new bufferSize applies on the next handleEvent, but the queue keeps its size
			// until the next start4.
			bufferSize=config.getDbCommitBuffer();
			// With NONE retention dispatching pauses; otherwise resume still requires filter
			// rules.
			if(config.getDbCapacity().equals(RetentionPolicy.NONE))
				pause();
			else
				resume();
		}
	}

	/**
	 * Resets the failure count and all statistics, including the overflow's, along with rereading
	 * the handler and bufferSize.
	 */
	private void connect(){
		dbHandler=(MongoDatabaseHandler)((DatabaseManager.getInstance()).getHandler());
		failureCount=0;
		bufferSize=config.getDbCommitBuffer();
		resetStatistics();
	}

	@Override
	public boolean isRunning(){
		// started and not paused can differ: with NONE retention the perspective is started but
		// its dispatcher is not running.
		return started;
	}

	@Override
	public boolean isActive(){
		return ! paused;
	}

	@Override
	public void enqueue(LogEvent event){
		// While bufferSize is below 20, events carrying this class's own logger name are not
		// queued; the check runs before any filter.
		if(bufferSize<20 && logger.getName().equals(event.getLoggerName()))
			return;
		
		// Exceptions from queueing are swallowed so the caller is not disrupted.
		try{
			super.enqueue(event);
		}
		catch(Exception ignore){
		}
	}

	@Override
	public void handleEvent(LogEvent event) {
		synchronized (this) {
			if(recovering){
				overflow.enqueue(event);
				return;
			}
			
			buffer.add(event.getLoggerTimeStamp(), converter.toDbObject(event));
			// With bufferSize 500, events 1 to 499 return here and the 500th triggers flush, which
			// runs outside the block but is itself synchronized.
			if(buffer.size()<bufferSize)
				return;
		}

		flush();
	}

	@Override
	public synchronized void flush() {
		int size=buffer.size();
		// Here started is still the field; the local declared below shadows it.
		if(size==0 || ! started || recovering)
			return;

		// From here on started is the commit start time, not the lifecycle flag.
		long started=System.currentTimeMillis();
		long deleted=0L;
		
		// Uncommitted events are kept after a failed commit, so the next flush retries them.
		if(! commitAll())
			return;

		if(cleanupEnabled)
			deleted=deleteExpired((DBObject)buffer.getLast());

		long time=System.currentTimeMillis()-started;
		// Events per second for this commit: 500 events in 250 ms gives 2000; a zero duration
		// keeps the previous value.
		throughput=time==0?throughput:(size*1000)/time;
		commitCount+=size;
		commitTime+=time;
		if(logger.isTraceEnabled())
			logger.trace(String.format("committed: %d, deleted: %s, time: %d msec", size, deleted>=0?deleted:"?", time));

		buffer.clear();
		failureCount=0;
	}

	/**
	 * Unpartitioned storage inserts everything into one collection. Partitioned storage inserts
	 * each date's items into that day's collection and clears each date once committed. A date
	 * with no partition is dropped with a warning. A failed date stops the loop and stays buffered
	 * with later dates for the next flush.
	 */
	private boolean commitAll(){
		if(! dbHandler.isPartitioned())
			return insertBatch(dbHandler.getLogCollection(), buffer.getAll());
		
		for(LocalDate date : buffer.getDates()){
			MongoCollection collection=dbHandler.getCollectionAt(date.toDate().getTime());
			if(collection==null){
				logger.warn(String.format("no partition to commit %s", date));
				buffer.clearDate(date);
				continue;
			}
			
			if(! insertBatch(collection, buffer.getItems(date)))
				return false;
			buffer.clearDate(date);
		}

		return true;
	}

	private boolean insertBatch(MongoCollection collection, List batch){
		if(collection==null || batch==null || batch.isEmpty())
			return true;
		
		try {
			// Unordered, so the server attempts every document even when some fail.
			collection.insertMany(batch, new InsertManyOptions().ordered(false));
			
			// clear failure
			failureCount=0;
			postRecovery=false;
		} 
		catch(DuplicateKeyException dke){
			logger.error("duplicated key exception: "+dke.getMessage());
		}
		catch (Exception e) {
			if(e instanceof MongoBulkWriteException && isDuplicateKeyOnly((MongoBulkWriteException)e)){
				logger.error("duplicated key exception: "+e.getMessage());
				return true;
			}
			logger.error(e.getMessage(), e);
			// With a limit of 3, the third consecutive failure acts; the count resets on any
			// successful insert, successful flush or connect.
			if(++failureCount>=config.getDbMaxNofFailures()){
				// already failed right after recovery succeeded - accept data loose and
				// just clean the buffer, so that normal operations can resume
				if(postRecovery){
					postRecovery=false;
					logger.warn(String.format("post-recovery commit failed, loosing %d events to avoid dead lock",	buffer.size()));
					buffer.clear();
				}else
					eventBus.post(LfsEvent.databaseRecoveryRequest());
				return false;
			}
			
			return false;
		}

		return true;
	}

	/**
	 * True when every reported write error is a duplicate key, including when the list is empty;
	 * such batches count as committed.
	 */
	private boolean isDuplicateKeyOnly(MongoBulkWriteException e){
		for(BulkWriteError error : e.getWriteErrors())
			if(error.getCategory()!=ErrorCategory.DUPLICATE_KEY)
				return false;
		return true;
	}

	private void updateCleanup(){
		if(dbHandler==null || config == null)
			return;
		
		// Retention cleanup runs only for unpartitioned storage whose handler supports retention
		// and whose capacity setting is cleanable.
		cleanupEnabled= !dbHandler.isPartitioned() 
				&& dbHandler.supportsRetention()
				&& config.getDbCapacity().isCleanable();
	}
	
	private long deleteExpired(DBObject bundle){
		try{
			long interval=config.getDbCapacity().getRetentionMillis();
			// With a bundle timestamp of 10:00 and a 24-hour retention, events stamped at or
			// before 10:00 the previous day are deleted.
			long cutoffTime=(((Date)bundle.get(EventAttribute.loggerTimeStamp.toMongoColumn())).getTime()-interval);
			cutoffClause.put("$lte", new Date(cutoffTime));

			DeleteResult result = dbHandler.getLogCollection().deleteMany(deleteQuery);
			// Returns -1 when the delete is unacknowledged or throws; flush logs that as "?".
			if(!result.wasAcknowledged())
				return -1L;
			
			return result.getDeletedCount();
		}catch(Exception e){
			// ignore, no need to anything
		}
		return -1L;
	}
	
	@Override
	public void setBufferSize(int bufferSize) {
		this.bufferSize=bufferSize;
	}

	@Override
	public float getMetric(Metric metric){
	 switch(metric){
	 case DB_THROUGHPUT_ACT:
		 return throughput;
	 case DB_THROUGHPUT_AVG:
		 // Events per second over all commits since resetStatistics: 10000 events in 5000 ms gives
		 // 2000.
		 return commitTime==0?0:(commitCount*1000)/commitTime;
	 case COMMITS:
		 return commitCount;
	 case OVERFLOW_COUNT:
	 case OVERFLOW_HIT:
		 return ((DatabaseStats)overflow).getMetric(metric);
	 case OVERLOAD:
		 // Overflowed events as a percentage of committed ones: 50 overflowed against 1000
		 // committed gives 5.
		 return commitCount==0?0:(100*((DatabaseStats)overflow).getMetric(Metric.OVERFLOW_COUNT))/commitCount;
	 default:
		 return 0;
	 }
	}
	
	@Override
	public void resetStatistics(){
		commitCount=0;
		commitTime=0L;
		throughput=0;
		if(overflow!=null)
			((DatabaseStats)overflow).resetStatistics();
	}

	public synchronized void onBufferFull() {
	}

}
