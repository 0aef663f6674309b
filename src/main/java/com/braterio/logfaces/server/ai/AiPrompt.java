/*
 * Holds one AI prompt, with its id, name, instruction body and payload limit, and reads or writes
 * it as a small XML document. The root element "prompt" carries id, name and maxPayload as
 * attributes and the body as its text. load and save, like setId, are package-private, so only
 * code in this package creates or rewrites prompt files.
 */
package com.braterio.logfaces.server.ai;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import lombok.SneakyThrows;

/**
 * A prompt: instructions sent to the AI provider ahead of the content to summarize. Each prompt
 * is kept in a file of its own under ai/prompts. The payload limit is in kilobytes.
 */
public class AiPrompt implements Serializable {

	private long id;
	private String name = "";
	private String body = "";
	/**
	 * Payload limit in kilobytes; load falls back to the same 512 when the attribute is absent.
	 */
	private int maxPayload = 512;

	public long getId() {
		return id;
	}

	void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getMaxPayload() {
		return maxPayload;
	}

	public void setMaxPayload(int maxPayload) {
		this.maxPayload = maxPayload;
	}

	@SneakyThrows
	static AiPrompt load(File file) {
		Element root = new SAXReader().read(file).getRootElement();
		AiPrompt p = new AiPrompt();
		// A missing or non-numeric id attribute makes parseLong throw, so the file is not loaded.
		p.id = Long.parseLong(root.attributeValue("id"));
		p.name = root.attributeValue("name", "");
		p.maxPayload = Integer.parseInt(root.attributeValue("maxPayload", "512"));
		// getText also returns the CDATA section that save writes, so the body reads back as it
		// was stored.
		p.body = root.getText();
		return p;
	}

	@SneakyThrows
	void save(File file) {
		Document doc = DocumentHelper.createDocument();
		doc.addElement("prompt")
			.addAttribute("id", Long.toString(id))
			.addAttribute("name", name)
			.addAttribute("maxPayload", Integer.toString(maxPayload))
			.addCDATA(body);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// No indent and no added newlines, so the CDATA body is written exactly as given, in
			// UTF-8.
			XMLWriter xw = new XMLWriter(out, new OutputFormat("", false, "UTF-8"));
			xw.write(doc);
			xw.flush();
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
