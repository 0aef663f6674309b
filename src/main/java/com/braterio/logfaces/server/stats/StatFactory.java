/*
 * Picks the Distribution for the query's statistic category. Unmatched categories get null, and a
 * null category makes the enum switch throw NullPointerException.
 */
package com.braterio.logfaces.server.stats;

import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.QueryParams;

public class StatFactory {
    public static Distribution create(QueryParams queryParams) {
        StatCategory category = queryParams.getStatCategory();
        switch (category) {
        	case components:
        		return new LoggerGroupStat(queryParams);
        	case tags:
        		return new TagStat(queryParams);
        	case mdc:
        		return new CustomAttributeStat(queryParams);
        	case attributes:
        		return new AttributeStat(queryParams);
        	case regex:
        		return new RegexStat(queryParams);
        	case integral:
        		return new IntegralStat(queryParams);
        	case exception:
        		// The attribute is put into the caller's QueryParams before construction because
        		// the AttributeStat constructor reads it; the level case relies on the same order.
        		queryParams.put("attribute", EventAttribute.thrown);
        		return new AttributeStat(queryParams);
        	case level:
        		queryParams.put("attribute", EventAttribute.loggerLevel);
        		return new AttributeStat(queryParams);
        	default:
        		return null;
        }
    }

}
