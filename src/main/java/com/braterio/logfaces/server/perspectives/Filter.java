package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;

/**
 * This interface defines contracts for includer and excluder filters.
 *
 */
public interface Filter 
{
	public FilterEntryVO getValueObject();
	
	public void setValueObject(FilterEntryVO vo);

	/**
	 * Returns true when the event gets through this filter's rules.
	 */
	public boolean pass(LoggingEventVO data);	
	
}
