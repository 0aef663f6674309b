/*
 * Builds the model for the context admin tab and hands it to the "context" view under "params". It
 * gathers the MDC name mapping with a warning that depends on the database, the hosts file text,
 * the log levels, the repository settings, the plugins, the pivot nodes, and the AI provider and
 * prompts. Unless the engine is running, only the menu and a message go to the "notfeatured" view.
 * The subtab is read from the request, or else the session, but it is not removed from the session
 * here.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.ai.AiPrompt;
import com.braterio.logfaces.server.ai.AiProvider;
import com.braterio.logfaces.server.ai.AiSummarizer;
import com.braterio.logfaces.server.admin.models.AiPromptModel;
import com.braterio.logfaces.server.admin.models.AiProviderModel;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.OptionModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.admin.models.PivotNodeModel;
import com.braterio.logfaces.server.admin.models.PluginModel;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.core.PivotNode;
import com.braterio.logfaces.server.database.BigQueryDatabase;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.DatabaseType;
import com.braterio.logfaces.server.pivot.PluginInstance;
import com.braterio.logfaces.server.pivot.PluginManager;
import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.ingest2.PivotChain;
import com.braterio.logfaces.server.trigger.TriggerManager;
import com.braterio.logfaces.server.log4j.LfsLevel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@Scope("session")
@RequestMapping("")
public class ContextTabController
{
	/**
	 * With session scope, each HTTP session gets its own controller instance.
	 */
	private Logger log = LogManager.getLogger(getClass());
	
	@RequestMapping(value={"/contextTab"}, method = RequestMethod.GET)
	public ModelAndView render(HttpServletRequest request, HttpServletResponse response)
	{
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("menu", MenuModel.build(PageType.context));

		// engine not running
		if (!EngineManager.getInstance().isRunning())
		{
			model.put("message", "Engine is not running, please start the engine from status tab or restart the server.");
			return new ModelAndView("notfeatured", "params", model);
		}

		// active sub-tab
		Object subtab = request.getParameter("subtab");
		if (subtab == null)
		{
			Object sessionId = request.getSession().getAttribute("subtab");
			subtab = sessionId != null ? sessionId : 0;
		}
		model.put("subtab", subtab);
		
		// map names
		int nameCount = MdcMapping.getMappings().size();
		DatabaseType databaseType = DatabaseManager.getInstance().getDatabaseType();
		Map<Integer, String> mdcNames = new TreeMap<Integer, String>();
		for (int i = 0; i < nameCount; i++)
		{
			String name = MdcMapping.getName(i);
			mdcNames.put(i, name != null ? name : "");
		}
		model.put("mdcNames", mdcNames);
		// Dynamic-schema and document-based databases can always add names, but fixed schemas stop
		// at 10, so a relational database with 10 names gets false.
		model.put("addMdc", databaseType.isDynamicSchema() || databaseType.isDocumentBased() || nameCount < 10);
		// Removal is allowed only where the schema is not fixed to column positions.
		model.put("removeMdc", databaseType.isDynamicSchema() || databaseType.isDocumentBased());
		
		// warning
		switch (databaseType)
		{
			case BQ:
			{
				// Under BQ the database is expected to be a BigQueryDatabase, and any other type
				// fails this cast.
				BigQueryDatabase bq = (BigQueryDatabase) DatabaseManager.getInstance().getDatabase();
				List<String> missingColumns = bq.missingMdcColumns();

				StringBuffer buffer = new StringBuffer();
				buffer.append("<i>");

				// An empty list means the schema has a column for every mapped name, so only the
				// general advice is shown.
				if (missingColumns.isEmpty())
				{
					buffer.append("By default we generate BigQuery schema with 10 mapped names. Using more names"
							+ " will require re-creation of database schema or manual adjustment using Google Cloud tools."
							+ " Make sure to decide on how many mapped names is required for you environment"
							+ " <b><font color='red'>before</font></b> database gets populated with real data.</i>");
				}
				else
				{
					buffer.append("<b><font color='red'>WARNING: </font></b>");
					buffer.append("BigQuery schema and current MDC mapping don't match</font>. ");
					buffer.append("You can manually modify the BigQuery schema using Google Cloud tools by adding these columns: ");
					// The missing columns are listed comma-joined, for example "mdc11,mdc12".
					buffer.append("<b>" + StringUtils.join(missingColumns, ',') + "</b>");
					buffer.append(". Alternatively you can re-create database from <a href='" + 
							"/statusTab'>status page</a> to apply current MDC mapping. (re-creating schema will erase the stored data)");
				}

				buffer.append("</i>");
				model.put("warning", buffer.toString());

				break;
			}

			case MONGO:
			{
				// Mongo stores names inside documents, so no warning is needed.
				model.put("warning", "");
				break;
			}

			default:
			{
				model.put("warning", "<i>Since you are using relational database, the names are "
						+ "mapped to specific columns in schema. Beware of changing them or their order once your database fills up!</i>");
				break;
			}
		}
		
		// hosts map
		StringBuffer buffer = new StringBuffer();

		try
		{
			String separator = System.getProperty("line.separator");
			
			File hostsFile = new File(EnvironmentPaths.getHostsFile());
			// A missing file leaves the buffer empty.
			if (hostsFile.exists())
			{
				List<String> lines;
				try (FileReader reader = new FileReader(hostsFile))
				{
					// All lines are read and the reader is closed before anything is appended.
					lines = IOUtils.readLines(reader);
				}
				for (String line: lines)
				{
					buffer.append(line);
					buffer.append(separator);
				}
			}
			
			// An empty or missing hosts file is replaced by sample text that shows the accepted
			// "address = name" and "host = name" forms.
			if (buffer.toString().isEmpty())
			{
				buffer.append("# this is a comment line"); 
				buffer.append(separator);
				buffer.append(separator);
				buffer.append("1.2.3.4 = my-host1");
				buffer.append(separator);
				buffer.append("some-host = my-host2");
			}
		}
		catch (Exception e)
		{
			// A failure is only logged, and the page gets whatever the buffer holds, possibly
			// empty.
			log.error(e.getMessage(), e);
		}

		model.put("hosts", buffer.toString());

		// all levels, excluding ALL and OFF
		List<LfsLevel> levels = LfsLevel.toList();
		levels.remove(LfsLevel.ALL);
		levels.remove(LfsLevel.OFF);
		model.put("levels", levels);
		
		List<OptionModel> settings = Lists.newArrayList();
		ConfigManager config = ConfigManager.getInstance();
		settings.add(new OptionModel("Repository hosts", "repoHosts", 
				config.isDbRepoHosts() ? "Auto" : "No", 
				Lists.newArrayList("Auto", "No"),
				"Enable recording of host names in repository",
				"db.repoHosts"));
		// Zero or a negative cap is shown as an empty field, which the hint defines as no limit.
		settings.add(new OptionModel("Repository limit", "repoCap", 
				config.getDbRepoCap() > 0 ? Integer.toString(config.getDbRepoCap()) : "",
				null,
				"Warning level for repository storage size (empty = no limit)", "db.repoCap"));
		model.put("repository", settings);
		
		// plugins
		List<PluginModel> plugins = Lists.newArrayList();
		for (PluginInstance instance: PluginManager.getInstance().getPlugins())
		{
			// A plugin counts as enabled if either the pivot chain or the trigger manager uses it.
			boolean enabled = PivotChain.getInstance().hasPlugin(instance.getId());
			enabled |= TriggerManager.getInstance().hasPlugin(instance.getId());
			plugins.add(new PluginModel(instance.getId(), instance.getName(), Lists.<OptionModel>newArrayList(), enabled));
		}
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(plugins, new Comparator<PluginModel>() 
		{
			@Override
			public int compare(PluginModel p1, PluginModel p2)
			{
				return p1.getName().compareTo(p2.getName());
			}
		});
		model.put("plugins", plugins);
		
		// pivot nodes
		List<PivotNodeModel> pnodes = Lists.newArrayList();
		// Pivot nodes keep the order the chain returns, without sorting.
		for (PivotNode pn: PivotChain.getInstance().getPlugins())
		{
			pnodes.add(new PivotNodeModel(pn));
		}
		model.put("pivot", pnodes);
		
		// AI
		List<PluginModel> summarizers = Lists.newArrayList();
		AiProvider provider = AiSummarizer.getInstance().getProvider();
		// The provider is wrapped as returned by the summarizer.
		model.put("aiProvider", new AiProviderModel(provider));
		List<AiPromptModel> prompts = Lists.newArrayList();
		for (AiPrompt prompt: AiSummarizer.getInstance().getPrompts())
		{
			prompts.add(new AiPromptModel(prompt));
		}
		model.put("aiPrompts", prompts);
		
		// Each value above goes to the view under "params".
		return new ModelAndView("context", "params", model);
	}
}
