/*
 * Persists incoming log events to the database in batches and deletes events that fall outside the
 * configured retention span. Events go through write() into enqueue(), which buffers them until
 * the commit-buffer size is reached; clear() then saves the batch, deletes old rows and commits,
 * all in one transaction under the shared DatabaseLock. Repeated commit failures post a recovery
 * request on the event bus. During recovery, reload() sends new events to the overflow context.
 * setActive() then either stops the perspective or opens a new session and points the overflow
 * back at it. Commit counts and timings feed the StatsSource metrics.
 */
package com.braterio.logfaces.server.c;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.core.EventType;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventSource;
import com.braterio.logfaces.server.core.RetentionPeriod;
import com.braterio.logfaces.server.core.StatsMetric;
import com.braterio.logfaces.server.core.StatsSource;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.database.ColumnLengthMapper;
import com.braterio.logfaces.server.database.DatabaseBackend;
import com.braterio.logfaces.server.database.DatabaseLock;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.database.DerbyDatabaseHandler;
import com.braterio.logfaces.server.database.EventEntity;
import com.braterio.logfaces.server.database.SqlStatements;
import com.braterio.logfaces.server.receivers.EventRouter;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.RecentErrors;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.FlushMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.DataException;
import org.hibernate.exception.GenericJDBCException;

public class DatabasePerspective extends AbstractPerspective implements StatsSource, DatabaseBackend
{
    private Logger logger = LogManager.getLogger(getClass());

    private DerbyDatabaseHandler		connection;
    private DatabaseLock			databaseLock;
    private ServerConfig			config;
    private ColumnLengthMapper			mapper;
    /**
     * Delete statement built from the current session; it has to be rebuilt whenever the session
     * is replaced, as start() and setActive() both do.
     */
    private Query				rollQuery;
    /**
     * Events waiting for the next commit; a failed commit leaves them here so the next clear()
     * retries them together with newer events.
     */
    private Vector				buffer = new Vector();
    /**
     * Number of buffered events that triggers a commit; re-read from config on start and on
     * ADMIN_DB_GEN, and replaced by setLimit().
     */
    private int					bufferSize;
    /**
     * Commit failures since the last successful commit, compared against the configured maximum in
     * clear().
     */
    private int					consecutiveFailures;
    private boolean				active;
    /**
     * While true, enqueue() hands events to the overflow and clear() does nothing.
     */
    private boolean				recovering;
    /**
     * Set after a successful recovery and cleared by the next successful commit; a commit that
     * fails while it is set drops the buffer instead of asking for another recovery.
     */
    private boolean				postRecovery;
    private Session				session;
    private EventBus eventBus;

    public DatabasePerspective()
    {
        super("db");
        this.config=ServerConfig.getInstance();
        this.mapper=ColumnLengthMapper.getInstance();
        this.eventRouter = EventRouter.getInstance();
        this.eventBus=EventBus.getInstance();
        setCriteria(config.getCommitCriteria());
        // Overflow context named "db-overflow", which takes events while the database is
        // unavailable.
        this.overflow = new ServerContext("db-overflow", this);
    }

    // -----------------------------------------------------------------------
    //     perspective relate
    // -----------------------------------------------------------------------

    @Override
    public void start()
    {
        // Makes start() idempotent once initialization has completed.
        if (active) return;

        eventBus.register(this);
        databaseLock = DatabaseLock.getInstance();
        connection = (DerbyDatabaseHandler)DatabaseManager2.getInstance().getStorage();
        if (!connection.isReadOnly())
        {
            logger.warn("database is down, can't initialize");
            return;
        }

        bufferSize = config.getCommitBuffer();
        buffer.ensureCapacity(bufferSize);
        consecutiveFailures = 0;
        session = connection.openSession();

        // With manual flush mode nothing reaches the database until clear() calls session.flush()
        // itself, and IGNORE keeps saved entities out of the second-level cache.
        session.setCacheMode(CacheMode.IGNORE);
        session.setFlushMode(FlushMode.MANUAL);
        rollQuery = session.createQuery(SqlStatements.deleteOldSql());

        try{overflow.start();}catch(Exception mex){logger.error("failed to start overflow", mex);}
        // Lets the superclass hold up to three batches, e.g. a commit buffer of 500 gives a limit
        // of 1500 events.
        setBufferLimit(bufferSize * 3); // 3 batch buffers
        super.start();

        // With a retention capacity of NONE the perspective starts but stays paused, so nothing is
        // written.
        if (!config.getDbCapacity().isNone())
            super.resume();
        active = true;
        logger.info("database perspective is " + (paused?"paused":"active") + ", buffer: " + bufferSize);
    }

    @Override
    public void resume()
    {
        // Resuming is refused while retention is NONE or the perspective reports itself
        // unavailable.
        if (config.getDbCapacity().isNone()) return;
        if (!isAvailable()) return;
        super.resume();
    }

    @Override
    public void stop()
    {
        if (!active) return;

        super.stop();
        overflow.stop();

        eventBus.unregister(this);

        // Pending events are committed before the session closes; clear() still sees active as
        // true here because active is reset only afterwards. During recovery the session was
        // already closed by reload().
        if (session != null && session.isOpen() && !recovering)
        {
            clear();
            session.close();
            session=null;
        }

        this.active=false;
        this.recovering=false;
        logger.info("database perspective terminated");
    }

    @Subscribe
    public void onLfsEvent(LfsEvent lfse)
    {
        if (!lfse.is(EventType.ADMIN_DB_GEN))
            return;

        bufferSize=config.getCommitBuffer();

        // When the admin sets retention to NONE, the superclass init() runs; otherwise writing
        // resumes at once.
        if (config.getDbCapacity().equals(RetentionPeriod.NONE))
            init();
        else    resume();      // force resume immediate
    }

    @Override
    public boolean isRunning(){return !paused;}
    @Override
    public boolean isEnabled(){return active;}

    // -----------------------------------------------------------------------
    //     recovery
    // -----------------------------------------------------------------------

    @Override
    public void flush()
    {
        // A full restart, which reopens the session and re-reads the commit buffer size.
        stop();
        start();
    }

    @Override
    public void reload()
    {
        // Setting this first makes enqueue() divert to the overflow and clear() skip work before
        // the session is closed.
        recovering=true;
        if (active)
        {
            try{session.close();session=null;}catch(Exception nex){/*NO-OP*/}
        }

        try{overflow.start();}catch(Exception mex){logger.error("failed to start overflow", mex);}
        logger.info("recovery started, rederecting data to overflow");
        // A null target keeps events in the overflow until setActive(true) points it back at this
        // perspective.
        overflow.setTarget((LogEventSource)null);
        super.resume();
    }

    @Override
    public void setActive(boolean state)
    {
        // Cleared before either branch, so stop() and clear() behave normally again.
        recovering=false;

        if (!state)
        {
            logger.info("recovery failed, terminating database perspective");
            stop();
            return;
        }

        logger.info("recovery successful, resuming normal workflow");

        if (!active)
        {
            try
            {
                super.init();
                start();
            }
            catch(Exception e)
            {
                logger.fatal(e.getMessage(), e);
            }
            return;
        }

        // A fresh failure count, plus the post-recovery flag, so that a failing first commit drops
        // its batch rather than looping into another recovery request.
        consecutiveFailures=0;
        postRecovery=true;

        // recreate session after data source purged
        connection = (DerbyDatabaseHandler)DatabaseManager2.getInstance().getStorage();
        session = connection.openSession();
        session.setCacheMode(CacheMode.IGNORE);
        session.setFlushMode(FlushMode.MANUAL);
        rollQuery = session.createQuery(SqlStatements.deleteOldSql());

        // Resets throughput and commit statistics, including the overflow's own counters.
        reset();
        overflow.setTarget(this);
    }

    @Override
    public void write(LogEvent event)
    {
        // let only significant events through
        if (bufferSize < 20 && logger.getName().equals(event.getLoggerName()))
            return;

        // Exceptions from the superclass are swallowed so that a writer never sees a failure here.
        try{super.write(event);}catch(Exception e){/* NO-OP*/}
    }

    // -----------------------------------------------------------------------
    //     AbstractPerspective implementation
    // -----------------------------------------------------------------------

    @Override
    public void enqueue(LogEvent event)
    {
        synchronized(this)
        {
            // Checked under the same lock that clear() uses, so an event is either buffered or
            // redirected, never both.
            if (recovering)
            {
                overflow.redirect(event);
                return;
            }

            buffer.add(event);

            // Commits once the buffer reaches bufferSize, e.g. with a size of 100 the 100th event
            // triggers clear(); the call sits outside the block, and clear() takes the monitor
            // again itself.
            if (buffer.size() < bufferSize)
                return;
        }
        clear();
    }

    @Override
    public synchronized void clear()
    {
        // Nothing to commit when inactive, recovering or empty; a labeled block follows so the
        // failure path can leave early with break.
        if (!active || recovering || buffer.isEmpty()) return;

        buffer:

        {
            Transaction tx = null;

            int count = 0, deleted = 0;
            long started = System.currentTimeMillis(), duration = 0;

            try
            {
                databaseLock.acquire();
                tx = session.beginTransaction();
                count = persistBuffer();
                session.flush();

                // The cutoff is taken from the newest buffered event's logger timestamp, not from
                // the wall clock.
                deleted = rollOldEvents(((LogEvent)buffer.lastElement()).getLoggerTimeStamp());
                tx.commit();
                // Detaches the committed entities so the long-lived session does not grow with
                // every batch.
                session.clear();

                duration=System.currentTimeMillis() - started;
                // Events per second for this batch, e.g. 500 events in 250 ms gives 2000; a
                // zero-millisecond commit keeps the previous figure.
                throughout = duration==0 ? throughout : count * 1000 / duration;
                commits += count;
                totalCommitTime += duration;


                if (logger.isTraceEnabled())
                    logger.trace(String.format("committed: %d, deleted: %d, time: %d msec",count, deleted, duration));

                // The buffer is emptied only after a successful commit.
                buffer.clear();
                consecutiveFailures=0;
                postRecovery=false;
            }
            catch(Throwable mex)
            {
                logger.error("doCommit failed");
                session.clear();
                RecentErrors.getInstance().addError(ErrorType.DB_COMMIT_FAILED);

                if (tx != null)
                {
                    try
                    {
                        tx.rollback();
                    }
                    catch(Exception e)
                    {
                        logger.error("transaction rollback failed");
                    }
                }

                // Until the configured maximum is reached, the failed batch simply stays buffered
                // for the next attempt, e.g. with a maximum of 3 the first two failures only
                // retry.
                if (++consecutiveFailures < config.getMaxNofFailures())
                    break buffer; // ok, nothing to recover yet

                // If the first commits after a recovery keep failing, the buffered events are
                // discarded instead of requesting recovery again.
                if (postRecovery)
                {
                    postRecovery=false;

                    logger.warn(String.format("post-recovery commit failed, loosing %d events to avoid dead lock"
                            , buffer.size()));
                    buffer.clear();
                    break buffer;
                }

                // Each failure at or beyond the maximum outside post-recovery posts a recovery
                // request, which is expected to lead to reload() and setActive().
                eventBus.post(LfsEvent.databaseRecoveryRequest());
            }
            finally
            {
                databaseLock.release();
            }
        }
    }

    /**
     * @return commit count
     */
    private int persistBuffer()
    {
        // Counts saved events; a data or JDBC error on one event clears the session and restarts
        // the count, so 10 events with a failure at the 4th report 6.
        int count=0;
        EventEntity entity;

        for(Object element : buffer)
        {
            try
            {
                entity=EventEntity.fromEvent(mapper.mapLogEvent((LogEvent)element));

                // re-assign the message through its setter
                entity.setMessage(entity.getMessage());

                session.save(entity);
                count++;
            }
            catch(DataException gde)
            {
                logger.error(String.format("failed to commit log event: %s", gde));
                session.clear();
                count=0;
            }
            catch(GenericJDBCException je)
            {
                logger.error(String.format("failed to commit log event: %s", je));
                session.clear();
                count=0;
            }
        }
        return count;
    }

    private int rollOldEvents(long curTime)
    {
        // Returns 0 without deleting when the handler reports rolling as unsupported.
        if (!connection.isSupported()) return 0;

        try
        {
            Integer deleted = 0;
            long span=config.getDbCapacity().toMillis();

            // Rows older than the retention span before curTime are deleted, e.g. curTime
            // 10,000,000 with a one-hour span of 3,600,000 ms gives fromTime 6,400,000. Errors are
            // logged and recorded but not rethrown, so the batch commit still goes ahead.
            rollQuery.setLong("fromTime", curTime - span);
            deleted = rollQuery.executeUpdate();

            return deleted==null ? 0 : deleted;
        }
        catch(Exception e)
        {
            logger.error("failed to roll", e);
            RecentErrors.getInstance().addError(ErrorType.DB_ROLL_FAILED);
            return 0;
        }
    }

    /* (non-Javadoc)
     * @see com.braterio.logfaces.server.c.AbstractPerspective#setLimit(int)
     */
    @Override
    public void setLimit(int size){bufferSize = size;}

    // -----------------------------------------------------------------------
    //     persistence/status related
    // -----------------------------------------------------------------------

    @Override
    public void update(){}

    @Override
    public float getValue(StatsMetric type)
    {
        switch(type)
        {
        case COMMITS		: return commits;
        // Average events per second over all commits, e.g. 10,000 events in 5,000 ms of commit
        // time gives 2000.
        case DB_THROUGHPUT_AVG	: return totalCommitTime==0 ? 0 : commits * 1000 / totalCommitTime;
        case DB_THROUGHPUT_ACT	: return throughout;
        // Overflowed events as a percentage of committed ones, e.g. 50 overflowed against 1000
        // committed gives 5.
        case OVERLOAD		: return commits == 0 ? 0 : 100F * ((StatsSource)overflow).getValue(StatsMetric.OVERFLOW_COUNT) / commits;
        case OVERFLOW_COUNT:
        case OVERFLOW_HIT	: return ((StatsSource)overflow).getValue(type);
        default: return 0;
        }
    }

    @Override
    public void reset()
    {
        commits=totalCommitTime=0;
        throughout=0;
        ((StatsSource)overflow).reset();
    }
}
