/*
 * Keeps every ParserVO in one shared registry, keyed by name and sorted by it. The registry is
 * filled from, and written to, a "parsers" memento child. fireContextChanged notifies no
 * listeners; it writes the current time to the "lfs_parsers" preference. None of the methods here
 * call it themselves. getOptions gathers the distinct sorted values of one field across all
 * parsers.
 */
package com.braterio.logfaces.client.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Persistent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.ui.IMemento;

public class ParsersModel extends ContextElement implements Persistent {
	private Map<String, ParserVO> parsers;
	private static ParsersModel instance;
	
	public static ParsersModel getInstance() {
		if (instance == null)
			instance = new ParsersModel();
		return instance;
	}
	
	private ParsersModel(){
		parsers = new TreeMap<String, ParserVO>();
	}

	/**
	 * Returns a new list in name order.
	 */
	public List<ParserVO> getParsers(){
		return new ArrayList<ParserVO>(parsers.values());
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public ContextElement getParent() {
		return null;
	}

	@Override
	public void fireContextChanged() {
		Application.getPrefs().putLong("lfs_parsers", System.currentTimeMillis());
	}

	public ContextElement[] getEntries() {
		return parsers.values().toArray(new ContextElement[parsers.size()]);
	}
	
	/**
	 * A parser with the same name is replaced by the new one.
	 */
	public ParserVO create(final String name){
		ParserVO parser = new ParserVO();
		parser.setName(name);
		store(parser);
		return parser;
	}

	/**
	 * Stored under the parser's current name; null is ignored.
	 */
	public void store(final ParserVO parser){
		if (parser != null)
			parsers.put(parser.getName(), parser);
	}
	
	/**
	 * The parser is taken out under its old key and put back under newName, overwriting any parser
	 * already there. An unknown name returns null and changes nothing.
	 */
	public ParserVO rename(final String name, final String newName){
		ParserVO parser = parsers.remove(name);
		if (parser != null) {
			parser.setName(newName);
			parsers.put(newName, parser);
			return parser;
		} 
		return null;
	}

	/**
	 * The null check matters because a TreeMap with natural ordering throws on a null key.
	 */
	public ParserVO get(final String name){
		if (name == null)
			return null;
		return parsers.get(name);
	}
	
	public ParserVO remove(final String name) {
		return parsers.remove(name);
	}
	
	public void clear(){
		parsers.clear();
	}

	public int size(){
		return parsers.size();
	}
	
	
	@Override
	public void load(final IMemento memento) {
		// The registry is cleared first, so a memento without "parsers" leaves it empty.
		clear();
		IMemento root = memento.getChild("parsers");
		if (root == null)
			return;
		for (IMemento m : root.getChildren("parser")) {
			store(new ParserVO(m));
		}
	}

	@Override
	public void save(final IMemento memento) {
		IMemento root = memento.createChild("parsers");
		for (ParserVO parser : parsers.values()) {
			parser.save(root);
		}
	}
	
	/**
	 * what is matched ignoring case against "pattern", "patternx" or "dtf"; any other value gives
	 * an empty list. If adding a value throws, for example a null in the TreeSet, the values
	 * gathered so far are returned.
	 */
	public List<String> getOptions(final String what){
		Set<String> set = Sets.newTreeSet();
		try {
			for (ParserVO parser : parsers.values()) {
				if ("pattern".equalsIgnoreCase(what))
					set.add(parser.getPattern());
				else 
					if ("patternx".equalsIgnoreCase(what))
						set.add(parser.getPatternEx());
						else 
							if ("dtf".equalsIgnoreCase(what))
								set.add(parser.getDtf());
			}
		} catch (Exception e) {
		}
		return Lists.newArrayList(set);
	}
}
