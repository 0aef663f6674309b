package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.editors.LogEditor;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.data.LogModelEvent;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.util.HumanDuration;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.swt.widgets.Display;

/**
 * Job responsible for fetching latest data from logFaces server
 * to populate perspectives.
 * 
 * Once tab gets activated, messages need to be passed to it.
 *
 */
public class PerspectiveActivatorJob extends Job {

	private QueryVO query;
	private Fetcher fetcher;
	private LogEditor target;
	private CriteriaFilter criteria;
	
	private static Logger log = LogManager.getLogger(PerspectiveActivatorJob.class);
	
	/**
	 * Fetches last configured time period.
	 * 
	 * @param target
	 * @param criteria
	 */
	public PerspectiveActivatorJob(LogEditor target, CriteriaFilter criteria) {		
		// A zero disconnection time means "use the prefetch preference" rather than a fixed start.
		this(target, criteria, 0);
	}
	
	/**
	 * Fetches all events, by avoiding any gaps
	 * 
	 * @param target
	 * @param criteria
	 * @param disconnectionTime the time user got disconnected
	 */
	public PerspectiveActivatorJob(LogEditor target, CriteriaFilter criteria, long disconnectionTime) {		
		super("Getting '" + target.getPartName() + "' latest events");
		
		this.target = target;
		this.criteria = criteria;
		
		IPreferencesService prefs = Platform.getPreferencesService();
		// Start of the range is the disconnection time if one was given. Otherwise it is now minus
		// the preference in minutes; for the default 10 that is now minus 600,000 ms.
		long now = System.currentTimeMillis(),
			from = disconnectionTime > 0 ? disconnectionTime :  
				now - (1000L * 60 * prefs.getInt("com.braterio.logfaces.client.plugin", "lfs_prefetch_time", 10, null));
		
		query = new QueryVO(target.getPartName());
		query.setCriteria(criteria);
		query.setTimeRange(TimeRange.CUSTOM_RANGE, from, now);
		// A negative limit fails the maxResults > 0 check in paging mode, so no count cap applies,
		// and it matches IProgressMonitor.UNKNOWN in the streaming progress bar.
		query.setLimit(-1);
		
		log.info("prefetching '{}' of data", HumanDuration.formatFull(now - from));
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		// An empty criteria returns here, before any fetch, and the target is then never
		// activated.
		if(criteria.getRules().size() == 0) return Status.OK_STATUS;
		
		try { 
			
			//can be heavy, fetches all data of the time range from server.
			fetcher = new QueryDataFetcher(query, false);
			fetcher.run(monitor);

		} catch(Exception ex) {
			log.error(ex.getMessage(), ex);
		} finally { 
			
			// Scheduled from finally so the editor is activated even when the fetch threw, with
			// whatever was collected.
			Display.getDefault().asyncExec(new Runnable() {
				
				//Gets data and populates that perspective.
				@Override
				public void run() {

					// Runs on the display thread, because activate and fireUpdate touch the
					// editor's widgets.
					List<LogEvent> events = fetcher.getResults().getStorageData();
					
					log.info("prefetched {} events", events.size());
					
					target.activate(events);

					//issue the finalized event manually.
					Utils.sleep(200);
					// activate does not finalize on its own, so FINALIZED is fired here, after a
					// short pause on the display thread.
					target.getModel().fireUpdate(LogModelEvent.FINALIZED);
				}
			});
		}
		
		return Status.OK_STATUS;
	}
}
