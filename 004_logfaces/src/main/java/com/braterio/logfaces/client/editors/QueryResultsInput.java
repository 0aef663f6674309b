/*
 * Carries a query into an editor, along with an optional event to drill down from and an optional
 * result list. The name and tooltip come from the query. Drill-down mode holds exactly when a
 * drill event is set, so setting it to null returns the input to a plain query. Results stay null
 * until setResults is called.
 */
package com.braterio.logfaces.client.editors;

import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input for query results 
 */

public class QueryResultsInput
	implements IEditorInput {

        /**
         * Null for a plain query.
         */
        LoggingEventVO drillEvent;
        List<LoggingEventVO> results;
        
	QueryVO query;
	
	public QueryResultsInput( QueryVO query ) {
		this.query = query;
	}

        public QueryResultsInput( QueryVO query, LoggingEventVO drillEvent ) {
            this.query = query;
            this.drillEvent = drillEvent;
        }
        
	public boolean exists() { return false; }
	public ImageDescriptor getImageDescriptor() { return null; }
	public String getName() { return query.getName(); }


	public IPersistableElement getPersistable() { return null; }
	public String getToolTipText() { return query.getName(); }
	public Object getAdapter( Class adapter ) { return null; }

	public QueryVO getQuery() {
		return query;
	}

        public boolean isDrillDown() {
            // True only when a drill event has been given, by the constructor or by setDrillEvent.
            if (drillEvent != null) {
                return true;
            }
            return false;
        }
        
        public LoggingEventVO getDrillEvent() {
            return drillEvent;
        }
        
        public void setDrillEvent(LoggingEventVO EventVO) {
            this.drillEvent = EventVO;
        }
        
        public List<LoggingEventVO> getResults() {
            return this.results;
        }
        
        public void setResults(List<LoggingEventVO> vos) {
            this.results = vos;
        }
        
        
}
