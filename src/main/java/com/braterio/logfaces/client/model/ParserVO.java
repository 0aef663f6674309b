/*
 * Describes one named log parser: pattern, patternEx and dtf strings plus column headers, saved as
 * a "parser" memento child. Two parsers are equal when name, pattern, patternEx and dtf match;
 * headers are not compared. Sorting is by name, ignoring case. The parent is always the
 * ParsersModel instance.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.client.Columns;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.utils.Utils;

import java.util.Objects;

import org.eclipse.ui.IMemento;

public class ParserVO extends ContextElement implements Comparable<ParserVO>, Cloneable, Persistent {
	private String name = "";
	private String pattern = "";
	private String patternEx = "";
	private String dtf = "";
    private LogHeaderInfoVO[] headers;
	
	/**
	 * A new parser starts with the default column headers from Columns.
	 */
	public ParserVO(){
	    headers = Columns.makeDefaultHeaders();
	}

	/**
	 * Skips the default headers; headers are whatever the unserialize step returns.
	 */
	public ParserVO(final IMemento memento){
		load(memento);
	}
	
	@Override
	public ParserVO clone(){
		// The headers array reference is passed to the clone, so both parsers share one array.
		ParserVO clone = new ParserVO();
		clone.setName(name);
		clone.setPattern(pattern);
		clone.setPatternEx(patternEx);
		clone.setDtf(dtf);
	    clone.setHeaders(headers);
		return clone;
	}
	
	@Override
	public boolean equals(final Object o){
		if (o == null || !(o instanceof ParserVO)) 
			return false;
		
		ParserVO other = (ParserVO) o;
		if (! name.equals(other.name)) return false;
		if (! Objects.equals(pattern, other.pattern)) return false;
		if (! patternEx.equals(other.patternEx)) return false;
		if (! dtf.equals(other.dtf)) return false;
		return true;
	}
	
	@Override
	public int hashCode(){
		return super.hashCode();
	}
	
	@Override
	public int compareTo(final ParserVO other) {
		if (other == null)
			return -1;
		return name.compareToIgnoreCase(other.name);
	}

	@Override
	public ContextElement getParent() {
		return ParsersModel.getInstance();
	}

	@Override
	protected void fireContextChanged() {
	}

	@Override
	public void load(final IMemento memento) {
		// Any exception is swallowed. Fields read before the failure keep their new values; the
		// rest keep what they had.
		try { 
			name = memento.getString("name");
			pattern = memento.getString("pattern");
			patternEx = memento.getString("patternEx");
			dtf = memento.getString("dtf");
            headers = Utils.unserializeHeaders(memento);
		} catch (Exception e) {
		}
	}

	@Override
	public void save(final IMemento parent) {
		// Null fields are written as empty strings, so a later load reads "" rather than a missing
		// key.
		IMemento memento = parent.createChild("parser");
		memento.putString("name", ((name != null) ? name : ""));
		memento.putString("pattern", ((pattern != null) ? pattern : ""));
		memento.putString("patternEx", ((patternEx != null) ? patternEx : ""));
		memento.putString("dtf", ((dtf != null) ? dtf : ""));
		Utils.serializeHeaders(headers, memento);
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String toString(){
		return name;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(final String pattern) {
		this.pattern = pattern;
	}

	public String getPatternEx() {
		return patternEx;
	}

	public void setPatternEx(final String patternEx) {
		this.patternEx = patternEx;
	}

	public String getDtf() {
		return dtf;
	}

	public void setDtf(final String dtf) {
		this.dtf = dtf;
	}

	public void setName(final String name) {
		this.name = name;
	}
	
    public LogHeaderInfoVO[] getHeaders() {
        return headers;
    }

    public void setHeaders(final LogHeaderInfoVO[] headers) {
        this.headers = headers;
    }
}
