/*
 * Builds a query for one geographic location's IP address, covering the chosen range back from
 * now, and runs it as a background fetch. The constructor adds separate rules that look for the
 * address in the host name, in the message and in each MDC attribute MdcMap names. run() attaches
 * the shared headers and schedules the job.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.gis.GisLocation;
import com.braterio.logfaces.client.jobs.FetchQueryRapidJob;
import com.braterio.logfaces.client.jobs.QueryDataFetcher;
import com.braterio.logfaces.client.model.LogHeaderInfoVO;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;

import java.util.TimeZone;

import org.eclipse.jface.action.Action;

/**
 * The query is built once in the constructor; each run fetches it again.
 */
public class QueryGisAction extends Action {
    private QueryVO query;

    public QueryGisAction(GisLocation location, TimeRange range, TimeZone timeZone) {
        setId(getClass().getName());

        setText(range.toString());
        setImageDescriptor(MainPlugin.getImageDescriptor("/icons/clock.gif"));

        // create query
        query = new QueryVO(location.getIp(), -1, range.getTime(true, System.currentTimeMillis()), System.currentTimeMillis());
        // The query is named after the IP. It starts at the range's start measured from now and
        // ends at the moment of construction.
        query.setTimeZone(timeZone);

        // create criteria
        CriteriaFilter criteria = new JexlCriteria();
        // Host, message and each MDC name get their own rule, so with three MDC names the criteria
        // holds five rules.
        criteria.addRule().addCondition(EventAttribute.hostName, Operation.contains, location.getIp());

        criteria.addRule().addCondition(EventAttribute.message, Operation.contains, location.getIp());

        // also look for the address in every MDC attribute
        for (String name : MdcMap.getNames()) {
            criteria.addRule().addCondition(name, Operation.contains, location.getIp());
        }

        query.setCriteria(criteria);
    }

    public void run() {
        query.setHeaders((LogHeaderInfoVO[]) Utils.getContextVariable("headers"));
        // Unlike the drill-down fetch, no reference event is passed to the fetcher.
        FetchQueryRapidJob job = new FetchQueryRapidJob(new QueryDataFetcher(query, true));
        job.setUser(true);
        job.schedule();
    }
}
