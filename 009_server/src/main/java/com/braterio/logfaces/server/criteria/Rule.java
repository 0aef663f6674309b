package com.braterio.logfaces.server.criteria;

import java.io.Serializable;
import java.util.List;

/**
 * Defines a rule used in criteria given to {@link CriteriaFilter}.
 */
public interface Rule extends Serializable
{
    
    public Rule clone();

    public List getConditions();
 
    public void setConditions(List conditions);
    
    /**
     * Arguments are untyped here; JexlRule casts them to EventAttribute and Operation.
     */
    public Rule addCondition(Object attribute, Object operation, Object value);

    public Condition newCondition();
 
    public void removeCondition(Condition condition);
}
