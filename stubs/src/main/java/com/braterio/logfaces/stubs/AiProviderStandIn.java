package com.braterio.logfaces.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for an AI provider's chat completions API (POST .../chat/completions, JSON in and
 * out, as the server's AiSummarizer sends it). It answers from the text it is sent: the user
 * message is read as log lines ("LEVEL | date | host | application | logger | message" or
 * "date LEVEL host application [thread] logger - message"), and the answer counts the lines per
 * level and lists the distinct messages with their counts, under the first line of the system
 * prompt. Listens on loopback only.
 * Usage: AiProviderStandIn [port] (default 18680); point the AI provider's url setting at
 * http://127.0.0.1:port/v1/chat/completions.
 */
public class AiProviderStandIn {

	/** A line "date LEVEL host application [thread] logger - message". */
	private static final Pattern LINE = Pattern.compile("\\b(TRACE|DEBUG|INFO|WARN|ERROR|FATAL)\\b.*? - (.*)$");

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", AiProviderStandIn::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18680;
		HttpServer server = start(port);
		System.out.println("AI provider stand-in listening on 127.0.0.1:" + port);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/chat/completions")) {
				reply(ex, 404, error("no such endpoint: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()));
				return;
			}
			JsonObject request;
			try {
				request = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (RuntimeException e) {
				reply(ex, 400, error("request is not JSON"));
				return;
			}
			if (!request.has("model") || request.get("model").getAsString().isEmpty()) {
				reply(ex, 400, error("you must provide a model parameter"));
				return;
			}
			String system = "";
			StringBuilder user = new StringBuilder();
			for (JsonElement m : request.getAsJsonArray("messages")) {
				JsonObject msg = m.getAsJsonObject();
				if ("system".equals(msg.get("role").getAsString())) {
					system = msg.get("content").getAsString();
				} else {
					user.append(msg.get("content").getAsString()).append('\n');
				}
			}

			String answer = summarize(system, user.toString());

			JsonObject message = new JsonObject();
			message.addProperty("role", "assistant");
			message.addProperty("content", answer);
			JsonObject choice = new JsonObject();
			choice.addProperty("index", 0);
			choice.add("message", message);
			choice.addProperty("finish_reason", "stop");
			JsonArray choices = new JsonArray();
			choices.add(choice);
			JsonObject response = new JsonObject();
			response.addProperty("id", "chatcmpl-" + System.nanoTime());
			response.addProperty("object", "chat.completion");
			response.addProperty("created", System.currentTimeMillis() / 1000);
			response.addProperty("model", request.get("model").getAsString());
			response.add("choices", choices);
			reply(ex, 200, response);
		} finally {
			ex.close();
		}
	}

	/** Counts lines per level and distinct messages of the log lines in the text. */
	static String summarize(String instructions, String text) {
		Map<String, Integer> levels = new TreeMap<>();
		Map<String, Integer> messages = new LinkedHashMap<>();
		int lines = 0;
		for (String line : text.split("\\R")) {
			if (line.isBlank()) {
				continue;
			}
			lines++;
			String level = "TEXT";
			String msg = line.trim();
			String[] parts = line.split("\\|", 6);
			Matcher m = LINE.matcher(line);
			if (parts.length == 6) {
				level = parts[0].trim();
				msg = parts[5].trim();
			} else if (m.find()) {
				level = m.group(1);
				msg = m.group(2).trim();
			}
			levels.merge(level, 1, Integer::sum);
			messages.merge(msg, 1, Integer::sum);
		}

		StringBuilder sb = new StringBuilder();
		String title = instructions.isBlank() ? "Summary" : instructions.strip().split("\\R")[0];
		sb.append("**").append(title).append("**\n\n");
		sb.append(String.format("%d lines", lines));
		levels.forEach((k, v) -> sb.append(String.format(", %s: %d", k, v)));
		sb.append("\n\n");
		messages.forEach((k, v) -> sb.append(String.format("- %s (%dx)%n", k, v)));
		return sb.toString();
	}

	private static JsonObject error(String text) {
		JsonObject e = new JsonObject();
		e.addProperty("message", text);
		JsonObject o = new JsonObject();
		o.add("error", e);
		return o;
	}

	private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
