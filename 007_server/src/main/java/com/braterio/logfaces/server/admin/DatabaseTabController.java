/*
 * Builds the model for the database admin page and renders the "database" view. It returns
 * "notfeatured" when the engine is inactive or the DATABASE license feature is off. It resolves
 * the subtab with handleSubtab, then clears the session's subtab, and stores the backend in the
 * session. A "general" option list is always built, with entries that depend on the storage type,
 * plus a "mongo" or "bq" list when that storage is in use. Last, the backend filter and the
 * storage's empty-store state are converted to JSON and HTML-escaped for the page.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.LfsEngine;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.OptionModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.conf.BigQueryParams;
import com.braterio.logfaces.server.conf.MongoSettings;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.CollectionType;
import com.braterio.logfaces.server.core.RetentionPeriod;
import com.braterio.logfaces.server.core.StorageType;
import com.braterio.logfaces.server.database.BigQueryConfig;
import com.braterio.logfaces.server.database.ConnectionSettings;
import com.braterio.logfaces.server.database.DatabaseBackend;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.database.DatabaseStorage;
import com.braterio.logfaces.server.features.LicenseFeature;
import com.braterio.logfaces.server.features.LicenseService;
import com.braterio.logfaces.server.util.DocumentConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@Scope("session")
@RequestMapping("")
public class DatabaseTabController {

	@RequestMapping(value = "/databaseTab", method = RequestMethod.GET)
	public ModelAndView render(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("menu", MenuModel.build(PageType.database));

		if (!LfsEngine.getInstance().isActive()) {
			String msg = "Engine is not running, please start the engine from status tab or restart the server.";
			params.put("message", msg);
			return new ModelAndView("notfeatured", "params", params);
		}

		if (!LicenseService.getInstance().isFeatureEnabled(LicenseFeature.DATABASE)) {
			params.put("message", "Database feature is not enabled");
			return new ModelAndView("notfeatured", "params", params);
		}
		
		// handleSubtab reads the session attribute before it is removed here, so a subtab stored
		// in the session applies to one render only. Later requests fall back to the request
		// parameter.
		params.put("subtab", handleSubtab(request));
		request.getSession().removeAttribute("subtab");


		ServerConfig cfg = ServerConfig.getInstance();
		StorageType st = cfg.getStorageType();

		DatabaseBackend b = DatabaseManager2.getInstance().getBackend();
		DatabaseStorage s = DatabaseManager2.getInstance().getStorage();
		// Stores the current backend in the session under "perspective".
		request.getSession().setAttribute("perspective", b);

		//general
		List<OptionModel> commons = Lists.newArrayList();
		// The list goes into params before it is filled; later adds still appear because the map
		// holds the same list.
		params.put("general", commons);

		// Retention options appear for SQL storage or when the storage reports retention as
		// supported. The custom flag of the current period is passed with the days option.
		if (st.isSql() || s.isSupported()) {
			RetentionPeriod p = cfg.getDbCapacity();
			commons.add(
					new OptionModel("Retention", "capacity",
							p.getLabel(), RetentionPeriod.listLabels(), "Retention policy", "db.capacity")
					);

			commons.add(
					new OptionModel("Retention days", "retentionDays",
							"" + p.getDays(),
							"Number of days of log data to retain", "db.retentionDays", p.isCustom())
					);
		}

		if (st.isSql() && !s.isAvailable()) {
			commons.add(
					new OptionModel("Manage schema", "schemaManaged",
							s.isClosed() ? "Auto" : "No", Lists.newArrayList("Auto", "No"),
							"How logFaces will manage database schema", "db.schemaManaged")
					);
		}

		commons.add(
				new OptionModel("Batch commit size", "commitBuffer",
						"" + cfg.getCommitBuffer(), null,
						"Number of records to buffer for batch commits", "db.commitBuffer")
				);

		commons.add(
				new OptionModel("Number of commit failures", "maxNofFailures",
						"" + cfg.getMaxNofFailures(), null,
						"How many failed commits should trigger recovery mechanism", "db.maxNofFailures")
				);

		// The recovery rate is kept in milliseconds and shown in whole minutes by integer
		// division, so 300000 shows as 5 and 90000 shows as 1.
		commons.add(
				new OptionModel("Recovery rate", "recoveryRate",
						"" + cfg.getRecoveryRate()/(1000 * 60), null,
						"Rate of database reconnection attempts in minutes", "db.recoveryRate")
				);

		commons.add(
				new OptionModel("Recovery attempts", "nofRecoveryAttempts",
						"" + cfg.getNofRecoveryAttempts(), null,
						"How many reconnection attempts to make before disabling database", "db.nofRecoveryAttempts")
				);

		// The message cap applies only to Mongo and BigQuery.
		if (st.isMongodb() || st.isBigquery()) {
			commons.add(
					new OptionModel("Max message length", "msgCap",
							"" + cfg.getMessageCap(), null,
							"Maximum length of log event message body in KB", "db.msgCap")
					);
		}

		// SQL gets both a maintenance schedule and counting, while BigQuery gets only the schedule
		// below. A null cron shows as an empty field.
		if (st.isSql()) {
			commons.add(
					new OptionModel("Maintenance schedule", "maintCron",
							(cfg.getMaintCron() != null ? cfg.getMaintCron() : ""), null,
							"Cron job expression for maintenance (empty = no maintenance)", "db.maintCron")
					);

			commons.add(
					new OptionModel("Counting", "countEnabled",
							cfg.isCountEnabled() ? "Enabled" : "Disabled", Lists.newArrayList("Enabled", "Disabled"),
							"Allow counting of records in main storage", "db.countEnabled")
					);
		}

		if (st.isBigquery()) {
			commons.add(
					new OptionModel("Maintenance schedule", "maintCron",
							(cfg.getMaintCron() != null ? cfg.getMaintCron() : ""), null,
							"Cron job expression for maintenance (empty = no maintenance)", "db.maintCron")
					);
		}


		//mongo
		if (st.isMongodb()) {
			List<OptionModel> maddings = Lists.newArrayList();
			// For Mongo the storage is cast to ConnectionSettings to read its settings.
			MongoSettings cm = ((ConnectionSettings) s).getMongoSettings();

			OptionModel st1 = new OptionModel("State", null, "", "Current connection to MongoDB");
			String value = s != null && s.isReadOnly() ? "<font color='green'>connected</font>" : "<font color='red'>down</font>";
			st1.setValue(value);
			maddings.add(st1);

			maddings.add(new OptionModel("Connection(s)", "connections",
					cm.getConnections(), null, 
					"Comma separated list of host:port pairs", "mongo.connections"));

			maddings.add(new OptionModel("Use SSL", "ssl",
					(cm.isSsl() ? "Yes" : "No"), Lists.newArrayList("Yes", "No"),
					"Use SSL to communicate with this database", "mongo.ssl"));


			OptionModel dbn = new OptionModel("Database name", "databaseName",
					cm.getDatabaseName(), null,
					"logFaces database name in MongoDB space", "mongo.databaseName");
			// The database name cannot be edited while the collection is partitioned.
			dbn.setDisabled(cm.isPartitioned());
			maddings.add(dbn);


			maddings.add(new OptionModel("Authentication", "auth",
					(cm.isAuth() ? "Yes" : "No"), Lists.newArrayList("Yes", "No"),
					"Database access requires authentication", "mongo.auth"));

			OptionModel usr = new OptionModel("User name", "userName",
					cm.getUserName(),
					"User name for authentication");
			// The user name, password and user database fields are shown only when authentication
			// is on, and the password is marked as a password field.
			usr.setVisible(cm.isAuth());
			maddings.add(usr);

			OptionModel pwd = new OptionModel("Password", "password",
					cm.getPassword(),
					"Password for authentication");
			pwd.setVisible(cm.isAuth());
			pwd.setPassword(true);
			maddings.add(pwd);

			OptionModel usrdb = new OptionModel("User database", "userDB",
					cm.getUserDb(),
					"Name of the database where user is defined", "mongo.userDB");
			usrdb.setVisible(cm.isAuth());
			maddings.add(usrdb);

			maddings.add(new OptionModel("Write concern", "writeConcern",
					cm.getWriteConcern(), Lists.newArrayList("UNACKNOWLEDGED", "ACKNOWLEDGED", "JOURNALED", "MAJORITY", "W1", "W2", "W3"),
					"Acknowledgment of write operations", "mongo.writeConcern"));

			maddings.add(new OptionModel("Read concern", "readConcern",
					cm.getReadConcern(), Lists.newArrayList("DEFAULT", "LOCAL", "MAJORITY", "AVAILABLE", "LINEARIZABLE", "SNAPSHOT"),
					"Read isolation level", "mongo.readConcern"));

			// The current read preference is shown by name, so it matches one of the listed
			// lowercase choices.
			maddings.add(new OptionModel("Read preference", "readPref",
					cm.getReadPreference().getName(), Lists.newArrayList("primary", "primaryPreferred", "secondary", "secondaryPreferred", "nearest"),
					"How to propagate queries with replica sets", "mongo.readPref"));

			maddings.add(new OptionModel("Sort queries", "forceSorting",
					cm.isForceSorting() ? "Yes" : "No", Lists.newArrayList("Yes", "No"),
					"Always try to sort query results", "mongo.forceSorting"));

			//collection
			OptionModel storage = new OptionModel("Storage type", "collection",
					cm.getCollectionType().toString(), CollectionType.listDescriptions(),
					"Type of collection for storing log data", "mongo.collection");
			// The collection type is locked once the collection is partitioned or capped.
			storage.setDisabled(cm.isPartitioned() || cm.isCapped());
			maddings.add(storage);

			OptionModel szm = new OptionModel("Storage size", "cappedSize",
					"" + cm.getCappedSize(),
					"Size of capped collection in MB");
			// The size, TTL and partition fields are each shown only for the matching collection
			// type; the partition size is shown but disabled.
			szm.setVisible(cm.isCapped());
			maddings.add(szm);
			
			OptionModel ttl = new OptionModel("Number of days", "ttlSize",
					"" + cm.getTtlSize(),
					"Time to live of log data in days");
			ttl.setVisible(cm.isTtl());
			maddings.add(ttl);
			
			OptionModel pfd = new OptionModel("Partition size", "partitionSize",
					"" + cm.getPartitionSize(),
					"Size of partition in days");
			pfd.setVisible(cm.isPartitioned());
			pfd.setDisabled(cm.isPartitioned());
			maddings.add(pfd);
			

			params.put("mongo", maddings);
		}


		//bq
		if (st.isBigquery()) {
			List<OptionModel> bq = Lists.newArrayList();
			// For BigQuery the storage is cast to BigQueryConfig to read its parameters.
			final BigQueryParams args = ((BigQueryConfig) s).getParams();
			
			OptionModel st1 = new OptionModel("State", null, "", "Current connection to BigQuery");
			String value = s.isReadOnly() ? "<font color='green'>connected</font>" : "<font color='red'>down</font>";
			st1.setValue(value);
			bq.add(st1);
			
			OptionModel prj = new OptionModel("Project ID", "project",
					args.getProject(), "The project ID of your BigQuery account", "bq.project");
			prj.setVisible(true);
			bq.add(prj);
				
			OptionModel dst = new OptionModel("Dataset ID", "dataset",
					args.getDataset(), "The logFaces tables will be created in this namespace", "bq.dataset");
			dst.setVisible(true);
			bq.add(dst);
				
			OptionModel loc = new OptionModel("Location", "location",
					args.getLocation(), "Location of the data center where dataset will be created. Use blank for default. Click on the link for details.", "bq.location");
			loc.setVisible(true);
			bq.add(loc);
				
			OptionModel cred = new OptionModel("Credentials", "credentials",
					args.getCredentials(), "Credentals file will be stored locally on this server instance", "bq.credentials");
			cred.setVisible(true);
			bq.add(cred);
			
			// The write-API flag maps to one of the two listed labels: true gives the gRPC option
			// and false gives the legacy REST one.
			bq.add(new OptionModel("Write API", "writeapi",
					(args.isStorageWriteApi() ? "gRPC Storage Write API" : "Legacy HTTP REST API"), Lists.newArrayList("gRPC Storage Write API", "Legacy HTTP REST API"),
					"Storage API for write operations to use by this server instance", "bq.writeapi"));

			OptionModel pool = new OptionModel("Thread pool", "pool",
					"" + args.getPoolSize(), "Size of the the thread pool for sending data to the cloud storage", "bq.pool");
			pool.setVisible(true);
			bq.add(pool);
						
			params.put("bq", bq);
		}


		DocumentConverter dc = new DocumentConverter();
		// The JSON is the converted backend filter with a "meta" key that holds the converted
		// empty-store result.
		DBObject meta = dc.toDBObject(b.getFilter());
		meta.put("meta", dc.toDBObject(s.isEmptyStore()));

		// The JSON is HTML-escaped so that quotes and angle brackets become entities before it is
		// placed in the page.
		final String escaped = StringEscapeUtils.escapeHtml4(meta.toString());
		params.put("json", escaped);


		return new ModelAndView("database", "params", params);
	}


	/**
	 * A subtab stored in the session wins and is unboxed to an int. Otherwise the parameter is
	 * matched case-insensitively: "mongo" or "bq" give 1, and "criteria" gives 1 on SQL or 2 on
	 * other storage, so "Criteria" with Mongo gives 2. Anything else, including a missing
	 * parameter, gives 0.
	 */
	private int handleSubtab(final HttpServletRequest request) {
		if (request.getSession().getAttribute("subtab") != null) {
			return (int) (request.getSession().getAttribute("subtab"));
		}
		final StorageType st = ServerConfig.getInstance().getStorageType();
		
		final String subtab = request.getParameter("subtab");
		if ("mongo".equalsIgnoreCase(subtab)) {
			return 1;
		}
		if ("bq".equalsIgnoreCase(subtab)) {
			return 1;
		}
		if ("criteria".equalsIgnoreCase(subtab)) {
			return st.isSql() ? 1 : 2;
		}
		
		return 0;
	}

}
