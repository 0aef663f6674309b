package com.braterio.logfaces.server.ai;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.XmlProperties;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * The AI provider in use: its type and the settings the admin pages edit (url, apiKey, model
 * and the optional tuning values).
 */
public class AiProvider implements Serializable {

	static final List<String> MASKED = Lists.newArrayList("apiKey");
	private static final String[] OPTIONAL = {"temperature", "maxTokens", "timeout"};

	private AiProviderType type = AiProviderType.NONE;
	private XmlProperties config = new XmlProperties();

	public AiProvider() {
	}

	public AiProvider(AiProviderType type) {
		setType(type);
	}

	public AiProviderType getType() {
		return type;
	}

	public void setType(AiProviderType type) {
		this.type = type;
	}

	public XmlProperties getConfig() {
		return config;
	}

	public String getModel() {
		return config.getString("model", "");
	}

	public String getName() {
		return type == AiProviderType.NONE ? "none" : String.format("%s/%s", type.name().toLowerCase(), getModel());
	}

	public List<String> getTypes() {
		List<String> list = Lists.newArrayList();
		for (AiProviderType t : AiProviderType.values()) {
			list.add(t.name());
		}
		return list;
	}

	/** The url of the chat completions endpoint: the url setting, else the type's own. */
	public String getUrl() {
		return StringUtils.defaultIfBlank(config.getString("url", null), type.getDefaultUrl());
	}

	/**
	 * Settings of this type with their current values (empty when not set): the mandatory ones,
	 * or the optional ones.
	 */
	public XmlProperties getSettings(boolean mandatory) {
		List<String> keys = Lists.newArrayList();
		if (type == AiProviderType.OPENAI) {
			keys.addAll(mandatory ? List.of("apiKey", "model") : List.of("url"));
		} else if (type == AiProviderType.CUSTOM) {
			keys.addAll(mandatory ? List.of("url", "model") : List.of("apiKey"));
		}
		if (!mandatory && type != AiProviderType.NONE) {
			keys.addAll(List.of(OPTIONAL));
		}

		XmlProperties props = new XmlProperties();
		for (String key : keys) {
			props.setProperty(key, config.getString(key, ""));
		}
		return props;
	}

	static AiProvider load(Element el) {
		AiProvider p = new AiProvider(AiProviderType.valueOf(el.attributeValue("type", AiProviderType.NONE.name())));
		p.config = XmlProperties.fromXml(el);
		return p;
	}

	void save(Element parent) {
		Element el = parent.addElement("provider").addAttribute("type", type.name());
		config.writeXmlMasked(el, MASKED);
	}
}
