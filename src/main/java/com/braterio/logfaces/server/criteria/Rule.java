package com.braterio.logfaces.server.criteria;

import java.io.Serializable;
import java.util.List;

/**
 * Defines a rule used in criteria given to {@link CriteriaFilter}.
 */
public interface Rule extends Serializable
{
    
    public Rule clone();

    public List<Condition> getConditions();
 
    public void setConditions(List<Condition> conditions);
    
    /**
     * Arguments are untyped here; the attribute is an EventAttribute or an MDC name, and JexlRule
     * casts the operation to Operation.
     */
    public Rule addCondition(Object attribute, Object operation, Object value);

    public Condition newCondition();
 
    public void removeCondition(Condition condition);
}
