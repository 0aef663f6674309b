/*
 * Read-only snapshot of an AiPrompt's id, name, body and payload limit, copied once in the
 * constructor so templates read plain getters without touching the prompt again.
 */
package com.braterio.logfaces.server.admin.models;

import com.braterio.logfaces.server.ai.AiPrompt;

public class AiPromptModel {

	private long id;
	private String name = "";
	private String body;
	private long maxPayload;

	public AiPromptModel(AiPrompt prompt) {
		this.id = prompt.getId();
		this.name = prompt.getName();
		this.body = prompt.getBody();
		this.maxPayload = prompt.getMaxPayload();
	}
	
	public long getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getBody() {
		return this.body;
	}
	
	public long getMaxPayload() {
		return this.maxPayload;
	}
}
