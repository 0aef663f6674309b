package com.braterio.logfaces.server.ai;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.util.EventSinkWrapper;
import com.braterio.logfaces.server.util.KeyStoreUtils;
import com.braterio.logfaces.server.util.MiscUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

/**
 * Singleton that keeps the AI prompts (one file each under ai/prompts) and the provider settings
 * (the "ai" section of the config document), and has the provider summarize content: the
 * prompt's body goes to the provider's chat completions API as instructions, the content (log
 * events rendered as text) as the user message. Answers for events asked by clients are cached
 * under ai/cache.
 */
public class AiSummarizer {

	/** Layout the events are rendered with before they are sent. */
	public static final String EVENT_LAYOUT = "%-5p | %d{dd-MMM-yyyy HH:mm:ss} | %-10X{hostname} | %-15X{application} | %-30C{1} | %m%n";

	private static final Logger log = LogManager.getLogger(AiSummarizer.class);
	private static AiSummarizer instance;

	private final TreeMap<Long, AiPrompt> prompts = Maps.newTreeMap();
	private final Map<AiProviderType, AiProvider> providers = Maps.newLinkedHashMap();
	private AiProvider provider = new AiProvider(AiProviderType.NONE);
	private XmlProperties proxy = new XmlProperties();
	private CloseableHttpClient client;

	public static synchronized AiSummarizer getInstance() {
		if (instance == null) {
			instance = new AiSummarizer();
		}
		return instance;
	}

	private AiSummarizer() {
		loadConfig();
		loadPrompts();
	}

	private void loadConfig() {
		Element ai = (Element) ConfigManager.getInstance().getDocument().getRootElement().selectSingleNode("ai");
		if (ai == null) {
			return;
		}
		for (Object node : ai.selectNodes("provider")) {
			try {
				AiProvider p = AiProvider.load((Element) node);
				providers.put(p.getType(), p);
			} catch (Exception e) {
				log.warn("bad AI provider config: {}", e.toString());
			}
		}
		AiProvider current = providers.get(AiProviderType.valueOf(ai.attributeValue("provider", AiProviderType.NONE.name())));
		if (current != null) {
			provider = current;
		}
	}

	private void loadPrompts() {
		File[] files = new File(EnvironmentPaths.getAiPromptsDir()).listFiles((dir, name) -> name.endsWith(".xml"));
		if (files == null) {
			return;
		}
		for (File file : files) {
			try {
				AiPrompt p = AiPrompt.load(file);
				prompts.put(p.getId(), p);
			} catch (Exception e) {
				log.warn("bad AI prompt file '{}': {}", file.getName(), e.toString());
			}
		}
	}

	public synchronized void start() {
		HttpClientBuilder builder = HttpClients.custom().setSSLContext(KeyStoreUtils.getSslContext()).useSystemProperties();
		String host = proxy.getString("host", "");
		if (StringUtils.isNotBlank(host)) {
			builder.setProxy(new HttpHost(host, proxy.getInt("port", 8080)));
			if (StringUtils.isNotBlank(proxy.getString("user", ""))) {
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				credentials.setCredentials(new AuthScope(host, proxy.getInt("port", 8080)),
					new UsernamePasswordCredentials(proxy.getString("user"), proxy.getString("password", "")));
				builder.setDefaultCredentialsProvider(credentials);
			}
		}
		client = builder.build();
		new File(EnvironmentPaths.getAiCacheDir()).mkdirs();
		log.info("AI summarizer started, provider '{}', {} prompts", provider.getName(), prompts.size());
	}

	@SneakyThrows
	public synchronized void stop() {
		if (client != null) {
			client.close();
			client = null;
			log.info("AI summarizer stopped");
		}
	}

	/** Proxy (host, port, user, password) the provider is reached through; used from the next start. */
	public synchronized void applyProxySettings(XmlProperties settings) {
		proxy = settings != null ? settings : new XmlProperties();
	}

	/** Writes the providers into the "ai" section of the config document. */
	public synchronized void saveConfig() {
		Element root = ConfigManager.getInstance().getDocument().getRootElement();
		Element old = (Element) root.selectSingleNode("ai");
		if (old != null) {
			root.remove(old);
		}
		Element ai = root.addElement("ai").addAttribute("provider", provider.getType().name());
		for (AiProvider p : providers.values()) {
			p.save(ai);
		}
	}

	public synchronized AiProvider getProvider() {
		return provider;
	}

	public synchronized void setProvider(AiProvider p) {
		provider = p;
		providers.put(p.getType(), p);
	}

	/** The provider last set up for the given type name, or null. */
	public synchronized AiProvider findProvider(String type) {
		for (AiProvider p : providers.values()) {
			if (p.getType().name().equalsIgnoreCase(type)) {
				return p;
			}
		}
		return null;
	}

	public synchronized List<AiPrompt> getPrompts() {
		return Lists.newArrayList(prompts.values());
	}

	public synchronized AiPrompt getPrompt(int id) {
		return prompts.get((long) id);
	}

	public synchronized AiPrompt findPrompt(long id) {
		return prompts.get(id);
	}

	public synchronized AiPrompt findPrompt(String name) {
		for (AiPrompt p : prompts.values()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** Prompt names, led by "NONE" when asked for a choice that includes no prompt. */
	public synchronized List<String> getPromptNames(boolean withNone) {
		List<String> names = Lists.newArrayList();
		if (withNone) {
			names.add("NONE");
		}
		for (AiPrompt p : prompts.values()) {
			names.add(p.getName());
		}
		return names;
	}

	/** Stores the prompt in its file; a new prompt (id 0) gets the next free id. */
	public synchronized void savePrompt(AiPrompt p) {
		if (p.getId() == 0) {
			long id = prompts.isEmpty() ? 1 : prompts.lastKey() + 1;
			p.setId(id);
		}
		File dir = new File(EnvironmentPaths.getAiPromptsDir());
		dir.mkdirs();
		p.save(new File(dir, p.getId() + ".xml"));
		prompts.put(p.getId(), p);
	}

	/** Removes the prompt and its file; returns it, or null if there was none with that id. */
	public synchronized AiPrompt removePrompt(int id) {
		AiPrompt p = prompts.remove((long) id);
		if (p != null) {
			FileUtils.deleteQuietly(new File(EnvironmentPaths.getAiPromptsDir(), id + ".xml"));
		}
		return p;
	}

	/** Summary of the events in a file (rendered log lines) by the prompt with the given id. */
	@SneakyThrows
	public String summarize(long promptId, File file) {
		AiPrompt p = findPrompt(promptId);
		if (p == null) {
			throw new Exception(String.format("AI prompt %d doesn't exist", promptId));
		}
		return runPrompt(p, FileUtils.readFileToString(file, StandardCharsets.UTF_8));
	}

	/** Answer of the named prompt to the given payload. */
	@SneakyThrows
	public String summarize(String promptName, String payload) {
		return runPrompt(getNamedPrompt(promptName), payload);
	}

	/** Summary of the given log events by the named prompt, taken from the cache when asked before. */
	@SneakyThrows
	public String summarizeEvents(String promptName, List events, boolean useCache) {
		AiPrompt p = getNamedPrompt(promptName);
		File tmp = MiscUtils.tempFile();
		String payload;
		try {
			EventSinkWrapper sink = new EventSinkWrapper();
			sink.getConfig().setProperty("file", tmp.getPath());
			sink.getConfig().setProperty("format", EVENT_LAYOUT);
			sink.start();
			sink.appendAll(events);
			sink.stop();
			payload = FileUtils.readFileToString(tmp, StandardCharsets.UTF_8);
		} finally {
			FileUtils.deleteQuietly(tmp);
		}

		if (!useCache) {
			return runPrompt(p, payload);
		}

		String key = Hashing.sha256().hashString(String.join("\n", getProvider().getName(), p.getBody(), payload),
			StandardCharsets.UTF_8).toString();
		File cached = new File(EnvironmentPaths.getAiCacheDir(), key + ".txt");
		if (cached.exists()) {
			log.debug("AI content for prompt '{}' taken from cache", p.getName());
			return FileUtils.readFileToString(cached, StandardCharsets.UTF_8);
		}
		String text = runPrompt(p, payload);
		FileUtils.writeStringToFile(cached, text, StandardCharsets.UTF_8);
		return text;
	}

	@SneakyThrows
	private AiPrompt getNamedPrompt(String name) {
		AiPrompt p = findPrompt(name);
		if (p == null) {
			throw new Exception(String.format("AI prompt '%s' doesn't exist", name));
		}
		return p;
	}

	/**
	 * Sends the prompt with the payload (cut to the prompt's limit in KB) to the provider and
	 * returns its answer.
	 */
	@SneakyThrows
	public String runPrompt(AiPrompt prompt, String payload) {
		AiProvider p;
		CloseableHttpClient http;
		synchronized (this) {
			p = provider;
			http = client;
		}
		if (p.getType() == AiProviderType.NONE) {
			throw new Exception("AI provider is not specified");
		}
		if (http == null) {
			throw new Exception("AI summarizer is not running");
		}

		XmlProperties cfg = p.getConfig();
		JsonObject request = new JsonObject();
		request.addProperty("model", p.getModel());
		JsonArray messages = new JsonArray();
		messages.add(message("system", prompt.getBody()));
		messages.add(message("user", StringUtils.left(payload, prompt.getMaxPayload() * 1024)));
		request.add("messages", messages);
		if (StringUtils.isNotBlank(cfg.getString("temperature", ""))) {
			request.addProperty("temperature", Double.parseDouble(cfg.getString("temperature")));
		}
		if (StringUtils.isNotBlank(cfg.getString("maxTokens", ""))) {
			request.addProperty("max_tokens", Integer.parseInt(cfg.getString("maxTokens")));
		}

		int timeout = Integer.parseInt(StringUtils.defaultIfBlank(cfg.getString("timeout", ""), "60")) * 1000;
		HttpPost post = new HttpPost(p.getUrl());
		post.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
		String apiKey = cfg.getString("apiKey", "");
		if (StringUtils.isNotBlank(apiKey)) {
			post.setHeader("Authorization", "Bearer " + apiKey);
		}
		post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));

		try (CloseableHttpResponse response = http.execute(post)) {
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception(String.format("AI provider '%s' failed: %d %s", p.getName(),
					response.getStatusLine().getStatusCode(), StringUtils.abbreviate(body, 200)));
			}
			String text = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("choices").get(0)
				.getAsJsonObject().getAsJsonObject("message").get("content").getAsString();
			log.info("AI prompt '{}' answered by '{}', {} chars", prompt.getName(), p.getName(), text.length());
			return text;
		}
	}

	private static JsonObject message(String role, String content) {
		JsonObject m = new JsonObject();
		m.addProperty("role", role);
		m.addProperty("content", content);
		return m;
	}
}
