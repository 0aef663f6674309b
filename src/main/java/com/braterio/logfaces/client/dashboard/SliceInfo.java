/*
 * Describes one statistics slice: a category, the event attribute it groups by, and a display name
 * that also serves as its identity. getAll builds the set offered to users from fixed attribute,
 * component and tag slices, one slice per MDC name that has text, and, where allowed, one slice
 * per regex from RegexModel. For regex and integral slices the name is also the key getRegex looks
 * up. load and save keep the three core fields in a sliceInfo memento child.
 */
package com.braterio.logfaces.client.dashboard;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.model.RegexModel;
import com.braterio.logfaces.client.model.RegexVO;
import com.braterio.logfaces.client.net.ConnectionProfile;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.stats.StatCategory;

import java.util.List;

import org.eclipse.ui.IMemento;

/**
 * Info about stats slice
 */
public class SliceInfo implements Persistent {
	/**
	 * The defaults describe the domain-name attribute slice.
	 */
	private StatCategory type = StatCategory.attributes;
	private EventAttribute attribute = EventAttribute.domainName;
	private String name = "Domains";
	/**
	 * series is neither persisted by save nor copied by the copy constructor.
	 */
	private String series;
		
	public SliceInfo() {}

	public SliceInfo(SliceInfo other) {
		this.type = other.type;
		this.attribute = other.attribute;
		this.name = other.name;		
	}

	public SliceInfo(StatCategory type, EventAttribute attribute, String name) {
		this.type = type;
		this.attribute = attribute;
		this.name = name;
	}
	
	@Override
	public String toString() {
		switch (type) {
			case mdc: return String.format("(mdc) %s", name);					
			// Numeric regex slices are shown with the same prefix as text regex slices.
			case regex: case integral: return String.format("(regex) %s", name);					
			default: return name;
		}
	}
	
	@Override
	public boolean equals(Object other) {
		// Equality is by name only, so the combo in WidgetDialog can select a newly built
		// SliceInfo whose name matches a listed one.
		if (other instanceof SliceInfo) {
			return ((SliceInfo) other).getName().equals(name);
		}
		
		return false;
	}
	
	public StatCategory getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isOfComponents() {
		if (type == StatCategory.components)
			return true;
		
		return false;
	}
	
	public boolean isOfTags() {
		if (type == StatCategory.tags)
			return true;
		
		return false;
	}	
	
	public boolean isOfRegex() {
		if (type == StatCategory.regex)
			return true;
		
		return false;
	}
	
	public boolean isOfIntegral() {
		if (type == StatCategory.integral)
			return true;
		
		return false;
	}	
	
	public boolean isOfMdc() {
		if (type == StatCategory.mdc)
			return true;
		
		return false;		
	}
	
	public RegexVO getRegex() {
		// Only regex and integral slices have a regex, and it is found by the slice name, so the
		// result depends on a regex still existing under that name.
		if (!isOfRegex() && !isOfIntegral()) return null;
		
		return RegexModel.getInstance().get(name);
	}
	
	public static List<SliceInfo> getAll(boolean db) {
		List<SliceInfo> list = Lists.newArrayList();
		
		list.add(new SliceInfo(StatCategory.attributes, EventAttribute.domainName, "Applications"));
		list.add(new SliceInfo(StatCategory.attributes, EventAttribute.hostName, "Hosts"));
		list.add(new SliceInfo(StatCategory.attributes, EventAttribute.loggerLevel, "Levels"));
		list.add(new SliceInfo(StatCategory.attributes, EventAttribute.throwableInfo, "Exceptions"));
		list.add(new SliceInfo(StatCategory.attributes, EventAttribute.loggerName, "Loggers"));
		list.add(new SliceInfo(StatCategory.attributes, EventAttribute.threadName, "Threads"));
		list.add(new SliceInfo(StatCategory.components, EventAttribute.loggerName, "Components"));
		list.add(new SliceInfo(StatCategory.tags, EventAttribute.message, "Tags"));			
		
		// MDC names without text are skipped, so no slice gets a blank name.
		for (String mdcName : MdcMap.getNames()) {
			if (StringUtils.hasText(mdcName)) {
				list.add(new SliceInfo(StatCategory.mdc, EventAttribute.mdc, mdcName));				
			}
		}			
		
		// With db true, regex slices are offered only if the connection profile reports database
		// regex support; with db false they are always added.
		if (!db || ConnectionProfile.getInstance().isDbRegexSupported()) {
			for (RegexVO rxvo : RegexModel.getInstance().getRegexes()) {
				// Numeric regexes become integral slices and the rest become plain regex slices;
				// both group by message.
				list.add(new SliceInfo(rxvo.isNumeric() ? StatCategory.integral : StatCategory.regex, EventAttribute.message, rxvo.getName()));
			}			
		}
		
		return list;
	}

	public EventAttribute getAttribute() {
		return attribute;
	}


	@Override
	public void load(IMemento parent) {
		if (parent == null) return;
		
		IMemento memento = parent.getChild("sliceInfo");
		
		name = memento.getString("name");
		// Enum names rather than ordinals are stored, so valueOf throws IllegalArgumentException
		// if a saved name no longer exists.
		attribute = EventAttribute.valueOf(memento.getString("attribute"));
		type = StatCategory.valueOf(memento.getString("type"));
	}

	@Override
	public void save(IMemento parent) {
		IMemento m = parent.createChild("sliceInfo");
		
		m.putString("name", name);
		m.putString("attribute", attribute.name());
		m.putString("type", type.name());
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}	
}
