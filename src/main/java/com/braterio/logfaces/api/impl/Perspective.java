/*
 * Keeps a named live view of server log events. Filter methods build rules into a criteria object
 * and push it to the server. Activate registers the view remotely and starts a polling thread, and
 * each polled batch is handed to every view listener through a queued executor. The view also
 * listens to its connection: disconnected halts polling, and connected re-reads the session and
 * reactivates. The stopped flag, the current polling thread and the listener list are shared
 * between caller threads and the polling thread.
 */
package com.braterio.logfaces.api.impl;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianRuntimeException;
import com.braterio.logfaces.api.LogFacesConnection;
import com.braterio.logfaces.api.LogFacesConnectionListener;
import com.braterio.logfaces.api.LogFacesException;
import com.braterio.logfaces.api.LogFacesView;
import com.braterio.logfaces.api.LogFacesViewListener;
import org.apache.commons.lang.StringUtils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.remoting.LfsRemote;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Perspective implements LogFacesView, LogFacesConnectionListener {

	/**
	 * The poll value comes from the session timeout: the millisecond value is divided by 1000 and
	 * cut to 80%, so 60000 ms gives 60, then 48. The long cast truncates, so any timeout under
	 * 2000 ms yields 0.
	 */
	public Perspective(final String name, final LogFacesConnection connection) {
		this.name = name;
		this.connection = connection;
		sid = connection.getSid();
		pollingRate = connection.getSessionTimeout() / 1000;
		pollingRate = (long) (pollingRate * 0.8);
		criteria = new JexlCriteria();
		notifier = new QueuedExecutor(500);
		// Copy-on-write lets the polling thread iterate the listeners while callers add or remove
		// them, without ConcurrentModificationException.
		listeners = new CopyOnWriteArrayList<LogFacesViewListener>();
	}

	public void addListener(LogFacesViewListener listener) {
		listeners.add(listener);
	}

	public void removeListener(LogFacesViewListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Replaces all rules with an empty criteria and pushes it, so earlier include and exclude
	 * calls are dropped on the server as well.
	 */
	public void resetFilters() throws LogFacesException {
		criteria = new JexlCriteria();
		setupPerspective();
	}

	/**
	 * The criteria is only stored locally; the server sees it at the next call that runs
	 * setupPerspective, such as activate or any include or exclude.
	 */
	public void setCriteriaFilter(final CriteriaFilter criteria) {
		this.criteria = criteria;
	}

	public CriteriaFilter getCriteriaFilter() {
		return criteria;
	}

	/**
	 * Each include appends a new rule, here level at or above the given one, and leaves existing
	 * rules untouched.
	 */
	public void include(final Level level) throws LogFacesException {
		criteria.addRule().addCondition(EventAttribute.loggerLevel,
				Operation.emore, level.toInt());
		setupPerspective();
	}

	/**
	 * Exclude appends an isnot-level condition to every existing rule instead of creating a rule,
	 * so with no rules yet nothing is added.
	 */
	public void exclude(final Level level) throws LogFacesException {
		for (Rule rule : criteria.getRules())
			rule.addCondition(EventAttribute.loggerLevel, Operation.isnot,
					level.toInt());
		setupPerspective();
	}

	public void include(final Level level, final String applicationName)
			throws LogFacesException {
		if (level == null || applicationName == null)
			throw new LogFacesException("null parameters not allowed");
		// Asterisks are stripped because matching uses contains, so 'my*App' becomes the substring
		// 'myApp'.
		String appName = StringUtils.replace(applicationName, "*", "");
		criteria.addRule().addCondition(EventAttribute.loggerLevel,
				Operation.emore, level.toInt()).addCondition(
				EventAttribute.domainName, Operation.contains, appName);
		setupPerspective();
	}

	public void exclude(final Level level, final String applicationName)
			throws LogFacesException {
		if (level == null || applicationName == null)
			throw new LogFacesException("null parameters not allowed");
		String appName = StringUtils.replace(applicationName, "*", "");
		for (Rule rule : criteria.getRules())
			rule.addCondition(EventAttribute.domainName, Operation.notcontains,
					appName);
		setupPerspective();
	}

	public void include(final Level level, final String applicationName,
			final String loggerName) throws LogFacesException {
		if (level == null || applicationName == null || loggerName == null)
			throw new LogFacesException("null parameters not allowed");
		String appName = StringUtils.replace(applicationName, "*", "");
		String logName = StringUtils.replace(loggerName, "*", "");
		criteria.addRule().addCondition(EventAttribute.loggerLevel,
				Operation.emore, level.toInt()).addCondition(
				EventAttribute.domainName, Operation.contains, appName)
				.addCondition(EventAttribute.loggerName, Operation.contains,
						logName);
		setupPerspective();
	}

	public void exclude(final Level level, final String applicationName,
			final String loggerName) throws LogFacesException {
		if (level == null || applicationName == null || loggerName == null)
			throw new LogFacesException("null parameters not allowed");
		String appName = StringUtils.replace(applicationName, "*", "");
		String logName = StringUtils.replace(loggerName, "*", "");
		for (Rule rule : criteria.getRules())
			rule.addCondition(EventAttribute.domainName, Operation.notcontains,
					appName).addCondition(EventAttribute.loggerName,
					Operation.notcontains, logName);
		setupPerspective();
	}

	public void include(final Level level, final String applicationName,
			final String loggerName, final String hosts)
			throws LogFacesException {
		if (level == null || applicationName == null || loggerName == null
				|| hosts == null)
			throw new LogFacesException("null parameters not allowed");
		String appName = StringUtils.replace(applicationName, "*", "");
		String logName = StringUtils.replace(loggerName, "*", "");

		// One rule is added per comma-separated host, each repeating the level, application and
		// logger conditions; 'web1,web2' adds two rules.
		for (String s : hosts.split(",")) {
			String hostName = StringUtils.replace(s, "*", "");
			criteria.addRule()
					.addCondition(EventAttribute.loggerLevel, Operation.emore,
							level.toInt()).addCondition(EventAttribute.domainName,
							Operation.contains, appName).addCondition(
							EventAttribute.loggerName, Operation.contains,
							logName).addCondition(EventAttribute.hostName,
							Operation.contains, hostName);
		}
		setupPerspective();
	}

	public void include(final Level level, final String applicationName,
			final String loggerName, final String hosts,
			final String messageRegex, final boolean onlyThrown) throws LogFacesException {
		if (level == null || applicationName == null || loggerName == null
				|| hosts == null || messageRegex == null)
			throw new LogFacesException("null parameters not allowed");
		String appName = StringUtils.replace(applicationName, "*", "");
		String logName = StringUtils.replace(loggerName, "*", "");

		// These are the same per-host rules as the four-argument include, plus a regex condition
		// on the message and an equality condition on the thrown attribute.
		for (String s : hosts.split(",")) {
			String hostName = StringUtils.replace(s, "*", "");
			criteria.addRule()
					.addCondition(EventAttribute.loggerLevel, Operation.emore,
							level.toInt()).addCondition(EventAttribute.domainName,
							Operation.contains, appName).addCondition(
							EventAttribute.loggerName, Operation.contains,
							logName).addCondition(EventAttribute.hostName,
							Operation.contains, hostName).addCondition(EventAttribute.message, Operation.regex, messageRegex).addCondition(EventAttribute.thrown, Operation.is, onlyThrown);
		}
		setupPerspective();
	}

	/**
	 * Rewrites the operation of every logger-level condition. With asThresholds true, is, more and
	 * emore become emore, and less and eless become eless; with false, all five become is. Other
	 * operations and other attributes are left alone.
	 */
	public void useLevelsAsThreshold(boolean asThresholds)
			throws LogFacesException {
		for (Rule rule : criteria.getRules()) {
			for (Condition condition : rule.getConditions()) {
				// Condition attributes are held as names, so the enum is compared through name().
				if (!EventAttribute.loggerLevel.name().equals(condition.getAttribute())) {
					continue;
				}
				switch (condition.getOperation()) {
				case is:
					condition.setOperation(asThresholds ? Operation.emore
							: Operation.is);
					break;
				case more:
					condition.setOperation(asThresholds ? Operation.emore
							: Operation.is);
					break;
				case less:
					condition.setOperation(asThresholds ? Operation.eless
							: Operation.is);
					break;
				case emore:
					condition.setOperation(asThresholds ? Operation.emore
							: Operation.is);
					break;
				case eless:
					condition.setOperation(asThresholds ? Operation.eless
							: Operation.is);
					break;
				}
			}
		}
		setupPerspective();
	}

	/**
	 * The MDC key is used directly as the condition attribute, matched with contains.
	 */
	public void setMDC(String name, String value) throws LogFacesException {
		criteria.addRule().addCondition(name, Operation.contains, value);
		setupPerspective();
	}

	public void setMDC(Map<String, String> view, boolean asSingleRule)
			throws LogFacesException {
		// asSingleRule puts every non-null entry into one rule; otherwise each entry gets its own
		// rule. Null values are skipped, but the single rule is still added even if every value is
		// null.
		if (asSingleRule) {
			Rule rule = criteria.addRule();
			for (String key : view.keySet()) {
				String value = view.get(key);
				if (value == null)
					continue;
				rule.addCondition(key, Operation.contains, value);
			}
		} else {
			for (String key : view.keySet()) {
				String value = view.get(key);
				if (value == null)
					continue;
				criteria.addRule().addCondition(key, Operation.contains,
						value);
			}
		}
		setupPerspective();
	}

	/**
	 * With no remote connection the criteria stays local and the call returns quietly; it is sent
	 * later by activate if the view was activated and the connection comes back. Any failure,
	 * runtime ones included, is logged and rethrown as LogFacesException.
	 */
	protected void setupPerspective() throws LogFacesException {
		try {
			LfsRemote remoteConnection = connection.getConnection();
			if (remoteConnection == null) {
				log.warn("request will be fulfilled when connection is available");
				return;
			}
			remoteConnection.setupPerspective(sid, name, criteria);
		} catch (Throwable e) {
			log.error("", e);
			throw new LogFacesException(e);
		}
	}

	/**
	 * registers an observer with the remote server
	 */
	public void activate() throws LogFacesException {
		// The view registers as a connection listener before the connection check, so a view
		// activated while offline is started later by connected().
		connection.addListener(this);
		try {
			LfsRemote remoteConnection = connection.getConnection();
			if (remoteConnection == null) {
				log.warn("request will be fulfilled when connection is available");
				return;
			}
			// Criteria are pushed before the perspective is activated, and stopped is cleared
			// before the polling thread starts; otherwise the thread's loop would exit at once.
			remoteConnection.setupPerspective(sid, name, criteria);
			remoteConnection.activatePerspective(sid, name);
			setStopped(false);
			notifier.start();
			// The new thread becomes pollingThread, so any earlier polling thread sees it is no
			// longer current and leaves its loop.
			pollingThread = new Thread(new PollingHandler());
			pollingThread.start();
			log.trace("activated: " + name);
		} catch (Throwable e) {
			log.error("", e);
			throw new LogFacesException(e);
		}
	}

	/**
	 * makes an unsubscribe request for the perspective receiver
	 */
	public void deactivate() {
		// Unlike disconnected, this also drops the connection listener, so no reconnect revives
		// the view; failures in remote removal are only logged.
		connection.removeListener(this);
		notifier.stop();
		setStopped(true);
		try {
			LfsRemote remoteConnection = connection.getConnection();
			if (remoteConnection != null) {
				remoteConnection.removePerspective(sid, name);
			}
		} catch (Throwable e) {
			log.error("", e);
		}
		if (pollingThread != null)
			pollingThread.interrupt();
		log.trace("deactivated: " + name);
	}

	/**
	 * The view removes itself first because activate adds it back. A reconnect brings a new
	 * session, so sid and the poll value are re-read before reactivating; activation failures are
	 * discarded.
	 */
	public void connected() {

		try {
			connection.removeListener(this);
			sid = connection.getSid();
			pollingRate = connection.getSessionTimeout() / 1000;
			pollingRate = (long) (pollingRate * 0.8);
			activate();
		} catch (LogFacesException e) {
		}
	}

	/**
	 * Stops delivery and polling but stays registered on the connection, so connected() can
	 * restart the view.
	 */
	public void disconnected() {
		notifier.stop();
		setStopped(true);
		if (pollingThread != null)
			pollingThread.interrupt();
	}

	/**
	 * polls the remote perspective and hands received events to the listeners
	 */
	class PollingHandler implements Runnable {

		/**
		 * Reads the remote connection once, then keeps polling until stopped or until it is
		 * replaced as pollingThread. Each non-null batch becomes one NotifierTask per listener,
		 * queued on notifier, so the listeners run off the polling thread.
		 */
		public void run() {
			LfsRemote remoteConnection = connection.getConnection();
			while (!isStopped() && Thread.currentThread() == pollingThread) {
				try {
					List<LogEvent> events = remoteConnection.pollPerspective(
							sid, name, pollingRate);
					// Checked again after the blocking poll, so a thread replaced in the meantime
					// drops its batch.
					if (events != null && Thread.currentThread() == pollingThread) {
						for (LogFacesViewListener listener : listeners) {
							notifier.execute(new NotifierTask(events, listener));
						}
					}
				} catch (HessianConnectionException hce) {
				}catch (HessianRuntimeException hre){
				} catch (Throwable t) {
					// Hessian connection and runtime errors are ignored and other errors are only
					// logged; in each case the loop polls again.
					log.warn(t.getMessage());
				}
			}
		}
	}

	/**
	 * The synchronized accessors make the flag written by caller threads visible to the polling
	 * thread.
	 */
	protected synchronized boolean isStopped() {
		return stopped;
	}

	protected synchronized void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	private Logger log = Logger.getLogger(getClass());

	private java.util.List<LogFacesViewListener> listeners;

	private LogFacesConnection connection;

	/**
	 * Session id taken from the connection, refreshed on each reconnect and sent with every remote
	 * call.
	 */
	private String sid;

	/**
	 * Identifies this view on the server in every remote call.
	 */
	private String name;

	/**
	 * Value passed to pollPerspective, derived from the session timeout.
	 */
	private long pollingRate;

	private CriteriaFilter criteria;

	private boolean stopped;

	/**
	 * Volatile, so the poll loop sees a replacement made by another thread.
	 */
	private volatile Thread pollingThread;

	private QueuedExecutor notifier;
}
