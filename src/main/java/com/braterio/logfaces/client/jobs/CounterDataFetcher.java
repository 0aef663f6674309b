package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.model.CountersModel;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.data.Log4jModel;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.client.net.DashboardClient;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.remoting.LfsRemote;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class CounterDataFetcher implements Fetcher {


	private LogDataModel model;
	private Throwable returnEx;
	/**
	 * Read once when the fetcher is created, so a later perspective switch does not change the
	 * dashboard queried.
	 */
	private String dashboardName = DashboardClient.getInstance().getPerspectiveName();
	private int counterID;
	private QueryVO query;

	public CounterDataFetcher(int counterIndex) {
		this.counterID = counterIndex;
		model = new Log4jModel();
		query = new QueryVO(getName());
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException {

		try {

			LfsRemote connection = LfsConnector.getInstance().getConnection();
			String sid = LfsConnector.getInstance().getSid();

			List<LogEvent> results = connection.getCounterEvents(sid, dashboardName, counterID);
			model.addAll(results);

		} catch (RemoteException e) {
			// Only remote failures are kept for getError(); runtime exceptions propagate out of
			// run().
			returnEx =(Throwable) e;
		}

	}

	@Override
	public Throwable getError() {
		return returnEx;
	}

	@Override
	public LogDataModel getResults() {
		return model;
	}

	@Override
	public void dispose() {
		model.clear();
	}

	@Override
	public String getName() {
		// Looks the counter up on every call, so the name always reflects the counter currently at
		// that index.
		return CountersModel.getInstance().getCounter(counterID).getName();
	}

	@Override
	public QueryVO getQuery() {
		return query;
	}

	@Override
	public long getQueryTime() {
		return 0;
	}

	@Override
	public void setQuery(QueryVO query) {
		this.query = query;
	}

}
