/*
 * Flattens an AiProvider into values a template can render: its type name, the list of available
 * types, mandatory and optional settings as ordered maps, and a display label.
 */
package com.braterio.logfaces.server.admin.models;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.ai.AiProvider;
import com.braterio.logfaces.server.ai.AiProviderType;
import com.braterio.logfaces.server.conf.XmlProperties;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AiProviderModel {
	private String type;
	private List types;
	private String display;
	private Map mandatory = Maps.newLinkedHashMap();
	private Map optional = Maps.newLinkedHashMap();
	
	public AiProviderModel(AiProvider provider) {
		type = provider.getType().name();
		types = provider.getTypes(); 
		// getSettings(true) supplies the mandatory settings and getSettings(false) the optional
		// ones; each key maps to its string value or "" when unset, and the linked maps keep the
		// key order from getKeys.
		XmlProperties props = provider.getSettings(true);
		Iterator iter = props.getKeys();
		while (iter.hasNext()) {
			String key = (String)iter.next(); 
			mandatory.put(key, props.getString(key, ""));
		}

		// fill optional
		props = provider.getSettings(false);
		iter = props.getKeys();
		while (iter.hasNext()) {
			String key = (String)iter.next(); 
			optional.put(key, props.getString(key, ""));
		}
		
		// tune name
		String model = StringUtils.isEmpty(provider.getModel()) ? "default model" : provider.getModel();  
		// NONE shows a call to action; any other type shows the capitalized type name and the
		// model, so CUSTOM with no model gives "CUSTOM (default model)".
		display = provider.getType() == AiProviderType.NONE ? "Click here to specify your AI provider" : String.format("%s (%s)", StringUtils.capitalize(provider.getType().name()), model);
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Changes only the type string; types and display keep the values computed in the constructor.
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	public String getDisplay() {
		return display;
	}
	
	public List getTypes() {
		return types;
	}
	
	public Map getMandatory() {
		return this.mandatory;
	}
	
	public Map getOptional() {
		return this.optional;
	}
	
}
