package com.braterio.logfaces.server.criteria;

import java.io.Serializable;
import java.util.List;

/**
 * Typed set of rules that decides through qualify whether an event matches.
 */
public interface CriteriaFilter extends Serializable {
	
	public void setType(CriteriaType type);
	
	public CriteriaType getType();
	
	public CriteriaFilter clone();
	
	public void prepare();
	
	public boolean qualify(Object event);
	
	public List getRules();
	
	public void setRules(List rules);
	
	public Rule addRule();
	
	public void removeRule(Rule rule);
	
	public void clear();
}
