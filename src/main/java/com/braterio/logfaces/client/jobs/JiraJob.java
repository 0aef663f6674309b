/*
 * Creates an issue through an issue tracker's REST API and then attaches a log file to it. The URL
 * and credentials come from application preferences. The request body comes from a template file
 * in which the ${summary}, ${description} and optional ${logs} placeholders are replaced with
 * JSON-escaped values. createIssue posts the body and expects 201, reads the new issue's self link
 * from the JSON reply, then posts the file as multipart to that link plus /attachments and expects
 * 200. run turns any exception into an error dialog and a CANCEL status, and success into a popup.
 */
package com.braterio.logfaces.client.jobs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.utils.Utils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Submitting application log as JIRA issue via its API.
 * 
 */
public class JiraJob extends Job
{
	/**
	 * Read once at construction; the url, user and token keys are looked up each time createIssue
	 * runs.
	 */
	private IEclipsePreferences prefs;
	/**
	 * Template path; its existence is checked only when the body is built.
	 */
	private File template;
	/**
	 * Log file sent as the attachment; it is deleted only after both requests succeed.
	 */
	private File attachment;
	private String subject;
	private String description;
	/**
	 * Used only to parse the create reply into a map.
	 */
	private Gson gson = new GsonBuilder().setPrettyPrinting().create();
	
	private static Logger log = LogManager.getLogger(JiraJob.class);

    /**
     * Constructor.
     * @param subject JIRA subject
     * @param description JIRA description
     * @param template of issue
     * @param attachment file to attach
     */
	public JiraJob(String subject, String description, String template, File attachment)
	{
		super("Talking to your JIRA via its API, please wait...");
		this.subject = subject;
		this.attachment = attachment;
		this.description = description;
		this.template = new File(template);		
		this.prefs = Application.getPrefs();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		try
		{
			createIssue();
		} 
		catch (Exception e)
		{
			Utils.displayError("Failed creating JIRA issue", e.getMessage());
			// Returns CANCEL_STATUS after showing its own error message.
			return Status.CANCEL_STATUS;
		}
		
		Utils.displayPopup("JIRA API call", "Issue is created successfully", false);
		return Status.OK_STATUS;
	}

	/**
	 * @throws Exception if one or several things went wrong
	 */
	@SuppressWarnings("deprecation")
	private void createIssue() throws Exception
	{		
		String url = prefs.get("jira_url", "https://xxx.atlassian.net/rest/api/3/issue");
		String user = prefs.get("jira_user", "");
		String token = prefs.get("jira_token", "");
		// Joined as user:token and base64-encoded below for a Basic Authorization header.
		String secret = String.format("%s:%s", user, token);
		
		// Rejected only when both user and token are empty; either one alone passes this check.
		if(StringUtils.isEmpty(url) || (StringUtils.isEmpty(user) && StringUtils.isEmpty(token)))
			throw new Exception("jira integration properties not defined, request ignored");
		
		// Closed in finally on every path, including the exceptions thrown for unexpected status
		// codes.
		CloseableHttpClient httpclient = HttpClientBuilder.create().build();
		try
		{
		// getBytes here uses the platform default charset.
		String auth = new String(Base64.encodeBase64(secret.getBytes()));
				
		String body = createBody();
		HttpPost post = new HttpPost(url);			
		post.setHeader("Accept", "*/*");
		post.setHeader("Content-Type", "application/json");
		post.setHeader("Authorization", String.format("Basic %s", auth));
		post.setEntity(new StringEntity(body, "UTF-8"));
		
		HttpResponse hr = httpclient.execute(post);
		HttpEntity entity = hr.getEntity();
		String content = IOUtils.toString(entity.getContent(), "UTF-8");

		// Any status other than 201 fails with the status line and response body in the message.
		if(hr.getStatusLine().getStatusCode() != 201)
			throw new Exception(String.format("%s%n%s", hr.getStatusLine(), content));

		// now upload attachment
		Map response = gson.fromJson(content, Map.class);
		EntityUtils.consumeQuietly(entity);
		
		// The self value from the reply is the new issue's API link, and attachments are posted
		// under it.
		url = String.format("%s/attachments", response.get("self"));
		
		post = new HttpPost(url);			
		post.setHeader("Accept", "*/*");		
		post.setHeader("Authorization", String.format("Basic %s", auth));
		// The no-check token header is required by the tracker for attachment uploads.
		post.setHeader("X-Atlassian-Token", "nocheck");
		
		post.setEntity(new StringEntity(body, "UTF-8"));					
		
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Sent as part "file" with the fixed name lfs-attachment.log, whatever the local file is
		// called.
		builder.addPart("file", new FileBody(attachment, ContentType.DEFAULT_BINARY, "lfs-attachment.log"));
		post.setEntity(builder.build());
		
		hr = httpclient.execute(post);
		entity = hr.getEntity();
		content = IOUtils.toString(entity.getContent(), "UTF-8");
		
		// The upload expects 200, unlike the 201 expected from the create call.
		if(hr.getStatusLine().getStatusCode() != 200)
			throw new Exception(String.format("%s%n%s", hr.getStatusLine(), content));
		
		log.info("jira issue created successfully");
		// Reached only after both calls succeed, so on any failure the attachment stays on disk.
		FileUtils.deleteQuietly(attachment);
		}
		finally
		{
			httpclient.close();
		}
	}
	
	/**
	 * @return payload with interpolated template values & encoded values
	 * @throws Exception
	 */
	private String createBody() throws Exception
	{
		// load the template
		if(!template.exists())
			throw new Exception("No template file");
		
		// The template is read with the platform default charset, while the request is sent as
		// UTF-8.
		String body = FileUtils.readFileToString(template, Charset.defaultCharset());

		// Strings.CS.replace substitutes every case-sensitive occurrence of the placeholder.
		body = Strings.CS.replace(body, "${summary}", Utils.safeJson(subject, true));
		body = Strings.CS.replace(body, "${description}", Utils.safeJson(description));

		// The log excerpt is built only when the template contains ${logs}.
		if(body.contains("${logs}"))
		{
			String abbreviation = Utils.safeJson(Utils.abbreaviate(attachment, 3));
			body = Strings.CS.replace(body, "${logs}", abbreviation);
		}

		return body;
	}
}
