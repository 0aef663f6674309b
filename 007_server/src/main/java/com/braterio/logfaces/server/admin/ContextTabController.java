/*
 * Builds the model for the context admin page and renders the "context" view. If the engine is
 * inactive, it renders "notfeatured" with a message instead. Otherwise one "params" map collects,
 * in order: the selected subtab, the MDC names by index, whether names may be added or removed, a
 * warning chosen by storage dialect, the hosts mapping text, the levels, the repository options,
 * the plugins and the pivot nodes. Each section reads a shared singleton (engine, config,
 * database, plugin, receiver and trigger managers) and adds one entry to the map.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.LfsEngine;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.OptionModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.admin.models.PivotNodeModel;
import com.braterio.logfaces.server.admin.models.PluginModel;
import com.braterio.logfaces.server.conf.ConfigKeys;
import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.LogEventFilter;
import com.braterio.logfaces.server.database.BigQueryConfig;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.database.DbDialect;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.plugins.PluginDescriptor;
import com.braterio.logfaces.server.plugins.PluginRegistry;
import com.braterio.logfaces.server.receivers.ReceiverManager;
import com.braterio.logfaces.server.trigger.TriggerManager;

import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
public class ContextTabController {

	/**
	 * Logs failures while reading the hosts file; the rest of the page is still built.
	 */
	private Logger log = LogManager.getLogger(getClass());
	

	@RequestMapping(value = "/contextTab", method = RequestMethod.GET)
	public ModelAndView render(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("menu", MenuModel.build(PageType.context));

		if (!LfsEngine.getInstance().isActive()) {
			String msg = "Engine is not running, please start the engine from status tab or restart the server.";
			params.put("message", msg);
			return new ModelAndView("notfeatured", "params", params);
		}

		// Picks the subtab from the request parameter first, then the session attribute, then 0. A
		// request value is a String, while the fallback is the Integer 0. Either one is passed to
		// the view as it is, and the session attribute is left in place.
		Object idx = request.getParameter("subtab");
		if (idx == null) {
			idx = request.getSession().getAttribute("subtab");
			if (idx == null) {
				idx = 0;
			}
		}
		params.put("subtab", idx);


		int size = ConfigKeys.getMdcNames().size();
		DbDialect dialect = DatabaseManager2.getInstance().getStorageType();

		// The TreeMap keeps indexes in order from 0 to size-1, and a null name becomes "" so every
		// slot is present. For example, names a, null, c give {0:"a", 1:"", 2:"c"}.
		Map<Integer, String> map = new TreeMap<Integer, String>();
		for (int i = 0; i < size; i++) {
			String value = ConfigKeys.getMdcName(i);
			map.put(i, value != null ? value : "");
		}
		params.put("mdcNames", map);

		// MongoDB and BigQuery allow adding and removing names freely, other databases only up to 10
		params.put("addMdc", dialect.isMongo() || dialect.isBq() || size < 10);
		// Only Mongo and BigQuery allow removal, so a relational store with 10 names gets both
		// addMdc and removeMdc set to false.
		params.put("removeMdc", dialect.isMongo() || dialect.isBq());

		switch (dialect) {
			case BQ:
				// The cast assumes the storage object is a BigQueryConfig whenever the dialect is
				// BQ.
				final BigQueryConfig bq = (BigQueryConfig) DatabaseManager2.getInstance().getStorage();
				final List<String> missing = bq.getMissingColumns();
				
				final StringBuffer msg = new StringBuffer();
				msg.append("<i>");
				// With no missing columns the text is only a note; otherwise the missing columns
				// are listed joined by commas, so ["a","b"] shows as "a,b".
				if (missing.isEmpty()) {
					msg.append("By default we generate BigQuery schema with 10 mapped names. "
							+ "Using more names will require re-creation of database schema or manual adjustment using Google Cloud tools. "
							+ "Make sure to decide on how many mapped names is required for you environment <b><font color='red'>before</font></b> database gets populated with real data.</i>");
				} else {
					msg.append("<b><font color='red'>WARNING: </font></b>");
					msg.append("BigQuery schema and current MDC mapping don't match</font>. ");
					msg.append("You can manually modify the BigQuery schema using Google Cloud tools by adding these columns: ");
					msg.append("<b>" + StringUtils.join(missing, ',') + "</b>");
					msg.append(". Alternatively you can re-create database from <a href='/statusTab'>status page</a> to apply current MDC mapping. ");
					msg.append("(re-creating schema will erase the stored data)");
				}
				msg.append("</i>");
				
				params.put("warning", msg.toString());
				break;
			case MONGO:
				params.put("warning", "");
				break;
			default:
				params.put("warning", "<i>Since you are using relational database, the names are mapped to specific columns in schema. Beware of changing them or their order once your database fills up!</i>");
				break;
		}

		//host mapping
		StringBuffer sb = new StringBuffer();
		// Every line of the hosts file is appended with the platform line separator, so the last
		// line also ends with one.
		try {
			final String newLine = System.getProperty("line.separator");
			final File f = new File(PathConfig.getHostsFilePath());
			if (f.exists()) {
				// The try-with-resources closes the reader even when reading fails.
				try (FileReader reader = new FileReader(f)) {
					final List<String> lines = IOUtils.readLines(reader);
					for (String line : lines) {
						sb.append(line).append(newLine);
					}
				}
			}
			// A hosts file that is missing or has no lines is replaced by sample text. An
			// exception skips this step, so whatever text was read before it is what the page
			// shows.
			if (sb.toString().isEmpty()) {
				sb.append("# this is a comment line").append(newLine).append(newLine);
				sb.append("1.2.3.4 = my-host1").append(newLine);
				sb.append("some-host = my-host2");
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}

		params.put("hosts", sb.toString());


		//levels
		List<LfsLevel> levels = LfsLevel.toList();
		levels.remove(LfsLevel.ALL);
		levels.remove(LfsLevel.OFF);
		params.put("levels", levels);


		// repository
		List<OptionModel> repos = Lists.newArrayList();
		ServerConfig cfg = ServerConfig.getInstance();

		repos.add(
				new OptionModel("Repository hosts", "repoHosts", cfg.isRepoHosts() ? "Auto" : "No", Lists.newArrayList("Auto", "No"),
						"Enable recording of host names in repository", "db.repoHosts")
		);

		// A cap of 0 or less shows as an empty field, which the help text treats as no limit.
		repos.add(
				new OptionModel("Repository limit", "repoCap", (cfg.getRepoCap() > 0 ? Integer.toString(cfg.getRepoCap()) : ""), null,
						"Warning level for repository storage size (empty = no limit)", "db.repoCap")
		);

		params.put("repository", repos);



		// plugins
		List<PluginModel> plugins = Lists.newArrayList();
		for (final PluginDescriptor descriptor : PluginRegistry.getInstance().getPlugins()) {
			// A plugin counts as used when either the receiver manager or the trigger manager
			// reports its id; the single | makes both calls run every time.
			final boolean used = ReceiverManager.getInstance().hasPlugin(descriptor.getId())
								| TriggerManager.getInstance().hasPlugin(descriptor.getId());
			plugins.add(new PluginModel(descriptor.getId(), descriptor.getName(), Lists.<String>newArrayList(), used));
		}

		// Sorts plugins by ascending id.
		Collections.sort(plugins, new Comparator<PluginModel>() {
			@Override
			public int compare(PluginModel o1, PluginModel o2) {
				return o1.getId() - o2.getId();
			}
		});
		params.put("plugins", plugins);


		// pivot tree
		List<PivotNodeModel> pivot = Lists.newArrayList();
		// Adds one pivot node for each pivot filter, in the order the receiver manager returns
		// them.
		for (final LogEventFilter filter : ReceiverManager.getInstance().getPivotFilters()) {
			pivot.add(new PivotNodeModel(filter));
		}
		params.put("pivot", pivot);


		return new ModelAndView("context", "params", params);
	}

}
