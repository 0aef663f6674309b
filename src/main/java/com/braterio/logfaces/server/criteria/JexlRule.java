package com.braterio.logfaces.server.criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements {@link Rule}.
 */
@SuppressWarnings("unchecked")
public class JexlRule implements Rule 
{

    /**
     * Holds Condition objects. setConditions() stores the given list without copying it.
     */
    private List conditions = new ArrayList();

    /**
     * Each condition is copied through Condition.clone().
     */
    public Rule clone()
    {
        JexlRule r = new JexlRule();        
        for (Condition cnd : (List<Condition>)conditions)
        {
            r.getConditions().add(cnd.clone());
        }
        return r;
    }    
    
    public List getConditions()
    {
        return conditions;
    }
    
    public void setConditions(List conditions)
    {
        this.conditions = conditions;
    }
    
    /**
     * The attribute is an EventAttribute or the name of an MDC property; the operation is cast, so
     * other types throw ClassCastException. Returning this lets calls be chained.
     */
    public Rule addCondition(Object attribute, Object cond, Object value)
    {
        conditions.add(new JexlCondition(attribute,
                                     (Operation)cond,      
                                     value));   
        return this;                                     
    }
    
    /**
     * The blank condition is already in the list when it is returned, for the caller to fill in.
     */
    public Condition newCondition()
    {
        Condition condition = new JexlCondition();
        conditions.add(condition);
        return condition;
    }
    
    public void removeCondition(Condition condition)
    {
        conditions.remove(condition);
    }
}
