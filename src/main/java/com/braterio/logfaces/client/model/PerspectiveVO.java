/*
 * Holds the settings of one log perspective and persists them to and from an Eclipse IMemento:
 * name, parent model, stack id, filter criteria, display and notification flags, column headers,
 * buffer size and time zone. A default instance starts with default headers, a JexlCriteria
 * filter, the default time zone and a size of 5000, while the memento constructor fills the fields
 * through load. setTimeZone keeps both SimpleDateFormat fields on the same zone as timeZone, and
 * getDateStamp and getTimeStamp format epoch milliseconds through them. save writes a
 * "logperspective" child with the same keys that load reads back.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.client.Columns;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.ui.IMemento;

public class PerspectiveVO extends ContextElement implements Cloneable, Persistent {
	
	private String name;
	private ContextElement parent;
	private String stackID;
	private CriteriaFilter criteria;
	private boolean scroll;
	private boolean activated;
	private boolean opened;
	private boolean baloon;
	private String fileName;
	private LogHeaderInfoVO[] headers;
	private int size;
	private int nudge;
	private int wakeSound;
	private TimeZone timeZone;
	/**
	 * The two formatters are shared state, and setTimeZone is the only method here that changes
	 * their zone. Assigning timeZone directly would leave the stamps in the old zone.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

	
	public PerspectiveVO() {
		headers = Columns.makeDefaultHeaders();
		criteria = new JexlCriteria();
		timeZone = TimeZone.getDefault();
		size = 5000;
	}
	
	@Override
	public PerspectiveVO clone(){
		// Copies into a fresh default instance field by field. The zone is looked up again by ID
		// and passed through setTimeZone so the copy's own formatters match it. criteria is cloned
		// so filter edits stay separate, but headers and parent are the same references as in the
		// original.
		PerspectiveVO ret = new PerspectiveVO();
		ret.name = this.name;
		ret.parent = this.parent;
		ret.stackID = this.stackID;
		ret.activated = this.activated;
		ret.opened = this.opened;
		ret.fileName = this.fileName;
		ret.scroll = this.scroll;
		ret.size = this.size;
		ret.nudge = this.nudge;
		ret.wakeSound = this.wakeSound;
		ret.baloon = this.baloon;
		ret.setTimeZone(TimeZone.getTimeZone(this.timeZone.getID()));
		ret.headers = this.headers;
		ret.criteria = this.criteria.clone();
		return ret;
	}
	
	/**
	 * Field initializers run before load, so the formatters exist by the time load calls
	 * setTimeZone.
	 */
	public PerspectiveVO(IMemento memento) {
		load(memento);
	}

	@Override
	public ContextElement getParent() {
		return this.parent;
	}

	public void setParent(ContextElement parent) {
		this.parent = parent;
	}

	@Override
	protected void fireContextChanged() {
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isScroll() {
		return scroll;
	}

	public void setScroll(boolean scroll) {
		this.scroll = scroll;
	}

	public String getStackID() {
		return stackID;
	}

	public void setStackID(String stackID) {
		this.stackID = stackID;
	}

	public LogHeaderInfoVO[] getHeaders() {
		return headers;
	}

	/**
	 * A null argument is ignored, and the current headers stay in place.
	 */
	public void setHeaders(LogHeaderInfoVO[] headers) {
		if(headers != null) {
			this.headers = headers;
		}
	}

	public boolean isOpened(){
		return opened;
	}
	
	public void setOpened(boolean opened){
		this.opened = opened;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public CriteriaFilter getCriteria() {
		return criteria;
	}

	public void setCriteria(CriteriaFilter criteria) {
		this.criteria = criteria;
	}
	
	public int getNudge(){
		return this.nudge;
	}

	public void setNudge(int nudge){
		this.nudge = nudge;
	}
	
	public int getWakeSound(){
		return this.wakeSound;
	}
	
	public void setWakeSound(int sound){
		this.wakeSound = sound;
	}
	
	public boolean isBaloon(){
		return this.baloon;
	}
	
	public void setBaloon(boolean baloon){
		this.baloon = baloon;
	}
	
	public TimeZone getTimeZone() {
		return timeZone;
	}
	
	/**
	 * Both formatters take the new zone. For example, with UTC, getTimeStamp(0) gives
	 * "00:00:00.000" and getDateStamp(0) gives "01 Jan 1970" in an English locale.
	 */
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
		timeFormat.setTimeZone(timeZone);
		dateFormat.setTimeZone(timeZone);
	}
	
	public String getDateStamp(long time){
		return dateFormat.format(new Date(time));
	}
	
	public String getTimeStamp(long time){
		return timeFormat.format(new Date(time));
	}
	
	public SimpleDateFormat getTimeFormat() {
		return timeFormat;
	}
	
	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	@Override
	public void load(IMemento memento) {
		this.name = memento.getString("name"); 
		this.stackID = memento.getString("stackID");
		String model = memento.getString("model");
		// Only LogPerspectivesModel and CountersModel are recognised as parents. Any other or
		// missing value leaves parent unchanged, which is null for an object built from a memento.
		if(model!=null) {
			if(model.equals(LogPerspectivesModel.class.getName())) {
				this.setParent(LogPerspectivesModel.getInstance());
			} else if(model.equals(CountersModel.class.getName())) {
				this.setParent(CountersModel.getInstance());
			}
		}
		// A missing "timezone" key falls back to the default zone. TimeZone.getTimeZone returns
		// GMT for an ID it does not know.
		TimeZone tz = TimeZone.getDefault();
		String tzid = memento.getString("timezone");
		if(tzid != null) {
			tz = TimeZone.getTimeZone(tzid);
		}
		this.setTimeZone(tz);
		// For size, activated, opened and nudge, an absent key gives a null Integer, and unboxing
		// it throws NullPointerException. "baloon" and "wake" default to false and 0 instead.
		size = memento.getInteger("size");
		activated = (memento.getInteger("activated").intValue() == 1 ? true : false); 
		opened = (memento.getInteger("opened").intValue() == 1 ? true : false); 
		nudge = memento.getInteger("nudge");
		Integer temp = memento.getInteger("baloon");
		baloon = (temp == null ? false : temp.intValue() == 1 ? true : false); 
		temp = memento.getInteger("wake");
		wakeSound = (temp != null ? temp.intValue() : 0); 
		fileName = memento.getString("fileName");
		headers = Utils.unserializeHeaders(memento);
		criteria = Utils.unserializeCriteria(memento);
	}

	@Override
	public void save(IMemento parentMem) {
		// Booleans are written as 1 or 0, matching the comparisons in load.
		IMemento memento = parentMem.createChild("logperspective");
		memento.putString("name", name);
		// Stores the parent's class name, which load maps back to a singleton. parent must be set
		// before saving.
		memento.putString("model", parent.getClass().getName());
		memento.putString("stackID", stackID);
		memento.putString("timezone", timeZone.getID());
		memento.putInteger("size", size);
		memento.putInteger("activated", (activated ? 1 : 0));
		memento.putInteger("nudge", nudge);
		memento.putInteger("wake", wakeSound);
		memento.putInteger("baloon", (baloon ? 1 : 0));
		memento.putInteger("opened", (opened ? 1 : 0));
		// fileName is written only when set, so load reads null back in that case.
		if(fileName != null) {
			memento.putString("fileName", fileName);
		}
		Utils.serializeHeaders(headers, memento);
		Utils.serializeCriteria(memento, criteria);
	}
}
