package com.braterio.logfaces.server.ai;

/**
 * Kinds of AI provider. Both real kinds speak the chat completions API; CUSTOM is any endpoint
 * that speaks it at a URL of its own.
 */
public enum AiProviderType {
	NONE(null),
	OPENAI("https://api.openai.com/v1/chat/completions"),
	CUSTOM(null);

	private final String defaultUrl;

	AiProviderType(String defaultUrl) {
		this.defaultUrl = defaultUrl;
	}

	public String getDefaultUrl() {
		return defaultUrl;
	}
}
