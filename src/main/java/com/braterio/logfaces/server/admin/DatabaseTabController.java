/*
 * Builds the database settings page for a session-scoped admin controller: render first refuses
 * with the notfeatured view if the engine is stopped or the license lacks the database feature,
 * then fills a model map under "params". The map holds a "general" option list that always has the
 * commit and recovery options, with other options added per storage type, plus a "mongo" or "bq"
 * list only for those storage types, and an HTML-escaped JSON filter. handleSubtab picks which
 * sub-tab opens, letting a session attribute override the request parameter. render removes that
 * attribute after reading it, so each override applies to a single page load.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.OptionModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.conf.BigQuerySettings;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.LogfacesConfig;
import com.braterio.logfaces.server.core.CollectionType;
import com.braterio.logfaces.server.core.RetentionPolicy;
import com.braterio.logfaces.server.core.StorageType;
import com.braterio.logfaces.server.database.BigQueryDatabase;
import com.braterio.logfaces.server.database.Database;
import com.braterio.logfaces.server.database.DatabaseBound;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.MongoDatabaseHandler;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.util.LogEventConverter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Database configuration tab.
 */
@Controller
@Scope("session")
@RequestMapping("")
public class DatabaseTabController
    {
    /**
     * The two gate checks run before anything else, so a stopped engine reports that message even
     * when the license also lacks the database feature.
     */
    @RequestMapping(value = "/databaseTab", method = RequestMethod.GET)
    public ModelAndView render( HttpServletRequest request, HttpServletResponse response )
        {
        Map map = new HashMap();
        map.put( "menu", MenuModel.build( PageType.database ) );

        if( !EngineManager.getInstance().isRunning() )
            {
            map.put( "message", "Engine is not running, please start the engine from status tab or restart the server." );
            return new ModelAndView( "notfeatured", "params", map );
            }
        else if( !LicenseManager.getInstance().supportsFeature( Feature.DATABASE ) )
            {
            map.put( "message", "Database feature is not enabled" );
            return new ModelAndView( "notfeatured", "params", map );
            }

        // handleSubtab must run before the session attribute is removed on the next line, because
        // it reads that attribute first; removing it afterwards makes a stored sub-tab a one-shot
        // override.
        map.put( "subtab", handleSubtab( request ) );
        request.getSession().removeAttribute( "subtab" );

        ConfigManager config = ConfigManager.getInstance();
        StorageType storageType = config.getStorageType();
        DatabaseBound perspective = DatabaseManager.getInstance().getPerspective();
        Database database = DatabaseManager.getInstance().getDatabase();

        // The current perspective is kept in the session so later requests in the same session can
        // reach it.
        request.getSession().setAttribute( "perspective", perspective );
        List general = Lists.newArrayList();
        map.put( "general", general );

        // Retention options appear if either the storage type supports maintenance or the database
        // object itself supports retention; the days option carries the policy's allowed values.
        if( storageType.supportsMaintenance() || database.supportsRetention() )
            {
            RetentionPolicy capacity = config.getDbCapacity();
            general.add( new OptionModel( "Retention", "capacity", capacity.getValue(),
                RetentionPolicy.getOptions(), "Retention policy", "db.capacity" ) );
            general.add( new OptionModel( "Retention days", "retentionDays", capacity.getDays() + "",
                "Number of days of log data to retain", "db.retentionDays", capacity.getAllowedValues() ) );
            }

        // Schema management is offered only on storage with maintenance support, and is hidden on
        // read-only instances so it cannot be changed there.
        if( storageType.supportsMaintenance() && !ConfigManager.isReadOnly() )
            {
            general.add( new OptionModel( "Manage schema", "schemaManaged",
                config.isDbSchemaManaged() ? "Auto" : "No", Lists.newArrayList( "Auto", "No" ),
                "How logFaces will manage database schema", "db.schemaManaged" ) );
            }

        // These four options are added for every storage type; numeric values are turned into
        // strings by concatenating with an empty string.
        general.add( new OptionModel( "Batch commit size", "commitBuffer",
            config.getDbCommitBuffer() + "", null, "Number of records to buffer for batch commits", "db.commitBuffer" ) );
        general.add( new OptionModel( "Number of commit failures", "maxNofFailures",
            config.getDbMaxNofFailures() + "", null, "How many failed commits should trigger recovery mechanism", "db.maxNofFailures" ) );
        // The configured rate is divided by 60000 to show minutes, with integer division, so
        // 300000 displays as "5" and 90000 as "1".
        general.add( new OptionModel( "Recovery rate", "recoveryRate",
            config.getDbRecoveryRate() / 60000L + "", null, "Rate of database reconnection attempts in minutes", "db.recoveryRate" ) );
        general.add( new OptionModel( "Recovery attempts", "nofRecoveryAttempts",
            config.getDbNofRecoveryAttempts() + "", null, "How many reconnection attempts to make before disabling database", "db.nofRecoveryAttempts" ) );

        if( storageType.isMongo() || storageType.isBigQuery() )
            {
            general.add( new OptionModel( "Max message length", "msgCap", config.getDbMessageCap() + "", null,
                "Maximum length of log event message body in KB", "db.msgCap" ) );
            }

        // A null cron expression is shown as an empty string, which the option's description
        // treats as no maintenance.
        if( storageType.supportsMaintenance() )
            {
            general.add( new OptionModel( "Maintenance schedule", "maintCron", config.getDbMaintCron() != null ?
                config.getDbMaintCron() : "", null, "Cron job expression for maintenance (empty = no maintenance)", "db.maintCron" ) );
            general.add( new OptionModel( "Counting", "countEnabled", config.isDbCount() ? "Enabled" : "Disabled",
                Lists.newArrayList( "Enabled", "Disabled" ), "Allow counting of records in main storage", "db.countEnabled" ) );
            }

        if( storageType.isBigQuery() )
            {
            general.add( new OptionModel( "Maintenance schedule", "maintCron", config.getDbMaintCron() != null ?
                config.getDbMaintCron() : "", null, "Cron job expression for maintenance (empty = no maintenance)", "db.maintCron" ) );
            }

        if( storageType.isMongo() )
            {
            List mongo = Lists.newArrayList();
            // The cast requires the database to be a MongoDatabaseHandler whenever the storage
            // type reports Mongo; any other object here throws ClassCastException.
            LogfacesConfig settings = ( (MongoDatabaseHandler) database ).getSettings();

            OptionModel o = new OptionModel( "State", null, "", "Current connection to MongoDB" );
            // The state value is HTML markup set after construction; a null database or a lost
            // connection both render as red "down".
            o.setValue( database != null && database.isConnected() ?
                "<font color='green'>connected</font>" : "<font color='red'>down</font>" );
            mongo.add( o );
            mongo.add( new OptionModel( "Connection(s)", "connections", settings.getConnectionString(),
                null, "Comma separated list of host:port pairs", "mongo.connections" ) );
            mongo.add( new OptionModel( "Use SSL", "ssl", settings.isSsl() ? "Yes" : "No",
                Lists.newArrayList( "Yes", "No" ), "Use SSL to communicate with this database", "mongo.ssl" ) );

            OptionModel name = new OptionModel( "Database name", "databaseName", settings.getDbName(),
                null, "logFaces database name in MongoDB space", "mongo.databaseName" );
            // The database name cannot be edited while storage is partitioned.
            name.setDisabled( settings.isPartitioned() );
            mongo.add( name );

            mongo.add( new OptionModel( "Authentication", "auth", settings.isAuthEnabled() ? "Yes" : "No",
                Lists.newArrayList( "Yes", "No" ), "Database access requires authentication", "mongo.auth" ) );

            OptionModel userName = new OptionModel( "User name", "userName", settings.getUser(), "User name for authentication" );
            // User name, password and user database are visible only when authentication is
            // enabled; the password entry is also flagged as a password field.
            userName.setVisible( settings.isAuthEnabled() );
            mongo.add( userName );

            OptionModel password = new OptionModel( "Password", "password", settings.getPassword(), "Password for authentication" );
            password.setVisible( settings.isAuthEnabled() );
            password.setPassword( true );
            mongo.add( password );

            OptionModel userDb = new OptionModel( "User database", "userDB", settings.getUserDb(),
                "Name of the database where user is defined", "mongo.userDB" );
            userDb.setVisible( settings.isAuthEnabled() );
            mongo.add( userDb );

            mongo.add( new OptionModel( "Write concern", "writeConcern", settings.getWriteConcernName(),
                Lists.newArrayList( "UNACKNOWLEDGED", "ACKNOWLEDGED", "JOURNALED", "MAJORITY", "W1", "W2", "W3" ),
                "Acknowledgment of write operations", "mongo.writeConcern" ) );

            mongo.add( new OptionModel( "Read concern", "readConcern", settings.getReadConcernLevel(),
                Lists.newArrayList( "DEFAULT", "LOCAL", "MAJORITY", "AVAILABLE", "LINEARIZABLE", "SNAPSHOT" ),
                "Read isolation level", "mongo.readConcern" ) );

            mongo.add( new OptionModel( "Read preference", "readPref", settings.getReadPreference().getName(),
                Lists.newArrayList( "primary", "primaryPreferred", "secondary", "secondaryPreferred", "nearest" ),
                "How to propagate queries with replica sets", "mongo.readPref" ) );

            mongo.add( new OptionModel( "Sort queries", "forceSorting", settings.isForceSorting() ? "Yes" : "No",
                Lists.newArrayList( "Yes", "No" ), "Always try to sort query results", "mongo.forceSorting" ) );

            OptionModel cmp = new OptionModel( "Storage type", "collection", settings.getStorageType().toString(),
                CollectionType.getOptions(), "Type of collection for storing log data", "mongo.collection" );
            // The collection type is locked once storage is partitioned or capped.
            cmp.setDisabled( settings.isPartitioned() || settings.isCapped() );
            mongo.add( cmp );

            OptionModel capped = new OptionModel( "Storage size", "cappedSize", settings.getCappedSize() + "",
                "Size of capped collection in MB" );
            // Each size option is visible only for its matching collection type, so at most the
            // relevant one of capped size, TTL days or partition size shows.
            capped.setVisible( settings.isCapped() );
            mongo.add( capped );

            OptionModel ttl = new OptionModel( "Number of days", "ttlSize", settings.getTtlDays() + "",
                "Time to live of log data in days" );
            ttl.setVisible( settings.isTtl() );
            mongo.add( ttl );

            OptionModel partitioned = new OptionModel( "Partition size", "partitionSize", settings.getPartitionDays() + "",
                "Size of partition in days" );
            partitioned.setVisible( settings.isPartitioned() );
            // The partition size is both visible and disabled when partitioned, so it displays as
            // read-only.
            partitioned.setDisabled( settings.isPartitioned() );
            mongo.add( partitioned );

            map.put( "mongo", mongo );
            }

        if( storageType.isBigQuery() )
            {
            List bq = Lists.newArrayList();
            // The cast requires the database to be a BigQueryDatabase whenever the storage type
            // reports BigQuery.
            BigQuerySettings settings = ( (BigQueryDatabase) database ).getConfig();

            OptionModel o = new OptionModel( "State", null, "", "Current connection to BigQuery" );
            o.setValue( database.isConnected() ?
                "<font color='green'>connected</font>" : "<font color='red'>down</font>" );
            bq.add( o );

            OptionModel project = new OptionModel( "Project ID", "project", settings.getProject(),
                "The project ID of your BigQuery account", "bq.project" );
            project.setVisible( true );
            bq.add( project );

            OptionModel dataset = new OptionModel( "Dataset ID", "dataset", settings.getDataset(),
                "The logFaces tables will be created in this namespace", "bq.dataset" );
            dataset.setVisible( true );
            bq.add( dataset );

            OptionModel location = new OptionModel( "Location", "location", settings.getLocation(),
                "Location of the data center where dataset will be created. Use blank for default. " +
                    "Click on the link for details.", "bq.location" );
            location.setVisible( true );
            bq.add( location );

            OptionModel creds = new OptionModel( "Credentials", "credentials", settings.getCredentialsFile(),
                "Credentals file will be stored locally on this server instance", "bq.credentials" );
            creds.setVisible( true );
            bq.add( creds );

            // The boolean writer flag is shown as one of two labels, which are also the two
            // choices offered.
            bq.add( new OptionModel( "Write API", "writeapi",
                settings.isGrpcWriter() ? "gRPC Storage Write API" : "Legacy HTTP REST API",
                Lists.newArrayList( "gRPC Storage Write API", "Legacy HTTP REST API" ),
                "Storage API for write operations to use by this server instance", "bq.writeapi" ) );

            OptionModel pool = new OptionModel( "Thread pool", "pool", settings.getThreadPool() + "",
                "Size of the the thread pool for sending data to the cloud storage", "bq.pool" );
            pool.setVisible( true );
            bq.add( pool );

            map.put( "bq", bq );
            }

        // The perspective's criteria filter is converted to a DBObject, and the repository data is
        // attached to it under the "meta" key.
        LogEventConverter converter = new LogEventConverter();
        DBObject filter = converter.criteriaFilterToDbObject( perspective.getFilter() );
        filter.put( "meta", converter.repositoryEntriesToDbObjects( DatabaseManager.getInstance().getRepositoryService().getRepositoryData() ) );
        // The JSON text is HTML-escaped so its quotes and angle brackets are not taken as markup
        // when the view embeds it in the page.
        map.put( "json", StringEscapeUtils.escapeHtml4( filter.toString() ) );

        return new ModelAndView( "database", "params", map );
        }

    /**
     * Returns the sub-tab index: a stored session value wins over the request parameter. Otherwise
     * "mongo" and "bq" (any case) give 1, and "criteria" gives 1 when storage supports maintenance
     * and 2 otherwise. Anything else, including a missing parameter, gives 0. For example,
     * "Criteria" on storage without maintenance returns 2.
     */
    private int handleSubtab( HttpServletRequest request )
        {
        if( request.getSession().getAttribute( "subtab" ) != null )
            return (int) request.getSession().getAttribute( "subtab" );

        StorageType storageType = ConfigManager.getInstance().getStorageType();
        String tab = request.getParameter( "subtab" );

        if( "mongo".equalsIgnoreCase( tab ) )
            return 1;
        else if( "bq".equalsIgnoreCase( tab ) )
            return 1;
        else if( "criteria".equalsIgnoreCase( tab ) )
            return storageType.supportsMaintenance() ? 1 : 2;
        else
            return 0;
        }
    }
