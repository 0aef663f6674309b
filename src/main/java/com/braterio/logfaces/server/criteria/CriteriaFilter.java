package com.braterio.logfaces.server.criteria;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

/**
 * Typed set of rules that decides through qualify whether an event matches.
 */
public interface CriteriaFilter extends Serializable {
	
	public void setType(CriteriaType type);
	
	public CriteriaType getType();
	
	public CriteriaFilter clone();
	
	public void prepare();
	
	public boolean qualify(Object event);
	
	public List<Rule> getRules();
	
	public void setRules(List<Rule> rules);

	public void addRules(List<Rule> rules);

	/**
	 * Names of the attributes the conditions test, each once.
	 */
	public Collection getAttrNames();

	/**
	 * Keeps only the conditions on the given attributes.
	 */
	public void isolate(List attributes);

	/**
	 * Replaces each ${attribute} in the text with the values the conditions look for.
	 */
	public String resolve(String source);

	public boolean isEmpty();

	/**
	 * Writes the rules as a "criteria" child of the element, replacing any there.
	 */
	public void save(Element root);

	/**
	 * Reads the rules from the "criteria" child of the element.
	 */
	public void load(Element root);
	
	public Rule addRule();
	
	public void removeRule(Rule rule);
	
	public void clear();
}
