/*
 * Keeps a list of prompts and an in-memory cache of generated content keyed by prompt and log
 * event sequence number. addContent, getContent and removeContent each build the same key, so all
 * three must keep one format.
 */
package com.braterio.logfaces.client.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.LogEvent;

import java.util.List;
import java.util.Map;

public class AIModel {

	private List<String> prompts;

	private Map<String, String> cache;

	private static AIModel instance;

	public static AIModel getInstance() {
		if (instance == null) {
			instance = new AIModel();
		}
		return instance;
	}

	public AIModel() {
		prompts = Lists.newArrayList();
		cache = Maps.newHashMap();
	}

	public List<String> getPrompts() {
		return prompts;
	}

	public void setPrompts(List<String> list) {
		// The incoming list is copied, so later changes to the caller's list do not reach this
		// model.
		prompts = Lists.newArrayList(list);
	}

	public void addContent(String prompt, LogEvent event, String content) {
		if (prompt == null || event == null || content == null) {
			return;
		}
		// Key is the prompt, a dot, then the sequence number: prompt "p" with event 7 gives "p.7".
		// Any null argument skips storing.
		cache.put(String.format("%s.%s", prompt, event.getSequenceNumber()), content);
	}

	public String getContent(String prompt, LogEvent event) {
		if (prompt == null || event == null) {
			return null;
		}
		return cache.get(String.format("%s.%s", prompt, event.getSequenceNumber()));
	}

	public void clearCache() {
		cache.clear();
	}

	public void removeContent(String prompt, LogEvent event) {
		if (prompt == null || event == null) {
			return;
		}
		cache.remove(String.format("%s.%s", prompt, event.getSequenceNumber()));
	}
}
