package com.braterio.logfaces.server.conf;

import java.text.SimpleDateFormat;

/**
 * @brief Interface for defining configuration key names.
 *
 */
public interface ConfigKeys {

    /** lfs copyright notice */
    public static final String copyright = "Copyright 2009-2026 Example Vendor Ltd. All Rights Reserved.";

    /** root env variable */
    public static final String homeEnv = "LFS_HOME";

    /** root system property */
    public static final String homeProp = "lfs.home";

    /** install system property */
    public static final String installProp = "lfs.inst";

    /** product name */
    public static final String productName = "lfs";

    /** appliance dir */
    public static final String appliancesDir = "appliances";

    /** unknown value */
    public static final String unknownValue = "unknown";

    /** derby driver */
    public static final String derbyDriver = "org.apache.derby.jdbc.EmbeddedDriver";

    /** prefix for definition of managed files */
    public static final String mfName = "MF";

    /** name of default data dir */
    public static final String adminDir = "admin";
    /** name of default database dir */
    public static final String dbDir = "db";
    /** name of default configuration dir */
    public static final String confDir = "conf";
    /** name of default log dir */
    public static final String logDir = "log";
    /** name of default overflow dir */
    public static final String overflowDir = "overflow";
    /** name of default temp dir */
    public static final String tempDir = "temp";
    /** name of default bin dir */
    public static final String binDir = "bin";
    /** name of default lib dir */
    public static final String libDir = "lib";
    /** name of default doc dir */
    public static final String docDir = "doc";
    /** name of default jre dir */
    public static final String jreDir = "jre";
    /** name of default update dir */
    public static final String updateDir = "update";
    /** name of default installer dir */
    public static final String installerDir = "installer";
    /** name of default workspaces dir */
    public static final String workspacesDir = "workspaces";
    /** name of default pins dir */
    public static final String pinsDir = "pins";
    /** dropzone dir */
    public static final String dropzoneDir = "dropzone";
    /** plugins dir */
    public static final String pluginsDir = "plugins";

    /** AI prompt templates directory */
    public static final String aiPromptsDir = "ai/prompts";

    /** AI prompt cache directory */
    public static final String aiCacheDir = "ai/cache";

    /** environement properties file name */
    public static final String environmentFile = "environment.properties";
    /** xml configuration file name */
    public static final String lfsXmlFile = "lfs.xml";
    /** deprecated log4j properties file */
    public static final String log4jPropsFile = "log4j.properties";
    /** new log4j xml configuration file */
    public static final String log4j2XmlFile = "log4j2.xml";
    /** lfs cache xml configuration file name */
    public static final String lfsCacheXmlFile = "lfs-cache.xml";
    /** mongodb properties file name */
    public static final String mongodbPropsFile = "mongodb.properties";
    /** hub properties file name */
    public static final String hubPropsFile = "hub.properties";
    /** jobs configuration file name */
    public static final String jobsXmlFile = "jobs.xml";
    /** keystore file name */
    public static final String keyStoreName = "lfs-key-store";
    /** truststore file name */
    public static final String trustStoreName = "lfs-trust-store";
    /** id sequence file name */
    public static final String sequenceName = "sequence";
    /** import realm properties file name */
    public static final String realmPropsFile = "realm.properties";
    /** patterns properties file name */
    public static final String patternsPropsFile = "patterns.properties";
    /** hosts properties file name */
    public static final String hostsPropsFile = "hosts.properties";
    /** license file name */
    public static final String licenseFile = "lfs.lic";
    /** deprecated server log name */
    public static final String serverLogFile = "lfs_server.log";
    /** bq properties file name */
    public static final String bqPropsFile = "bq.properties";
    /** bq credentials file name */
    public static final String bqCredentialsFile = "bq.credentials.json";

    /** name of the installer jar */
    public static final String installerJar = "lfsinstaller.jar";
    /** name of update archive zip */
    public static final String windowsUpdateZip = "lfs-update-windows.zip";
    /** name of update archive tar.gz */
    public static final String linuxUpdateTarGz = "lfs-update-linux.tar.gz";
    /** server configuration file name */
    public static final String lfsConfFile = "lfs.conf";
    /** update configuration file name */
    public static final String updatesConfFile = "lfs-updates.conf";

    /** name of deprecated dir */
    public static final String deprecatedDir = "depricated";

    /** default address - means any */
    public static final String anyAddress = "any-address";
    /** localhost name */
    public static final String localhostName = "localhost";

    /** default port */
    public static final int defaultPort = 8050;
    /** retry limit */
    public static final long retryLimit = 2;
    /** default log retention period */
    public static final int defaultRetention = 7;
    /** default page size */
    public static final int pageSize = 50;

    /** max retries for files moving */
    public static final int maxRetries = 3;
    /** min thread pool size */
    public static final int minThreads = 1;
    /** maximum encrypt failures */
    public static final int maxFailures = 3;
    /** 5 minutes in millis */
    public static final int fiveMinutesMillis = 5 * 60 * 1000;
    /** standard buffer size */
    public static final int bufferSize = 128;

    /** hibernate properties file name */
    public static final String hibernatePropsFile = "hibernate.properties";
    /** full-text sql script file name */
    public static final String lfsSqlFile = "lfs.sql";
    /** sql maintenance script file name */
    public static final String maintenanceSqlFile = "maintenance.sql";
    /** derby drop script file name */
    public static final String dropSqlFile = "lfs-drop.sql";

    /** gmail smtp host */
    public static final String gmailSmtpHost = "smtp.gmail.com";
    /** default email account */
    public static final String defaultEmailAccount = "myaccount@gmail.com";
    /** no-reply email address */
    public static final String noReplyAddress = "no-reply@me.com";
    /** starttls mode */
    public static final String starttlsMode = "STARTTLS";
    /** starttls port */
    public static final int starttlsPort = 587;
    /** default log pattern */
    public static final String logPattern = "%-5p | %d{dd-MMM-yyyy HH:mm:ss} | %-10X{hostname} | %-15X{application} | %-30C{1} | %m%n";
    /** support url */
    public static final String supportUrl = "https://support.example/servicedesk/customer/portals";
    /** release notes url */
    public static final String releaseNotesUrl = "http://www.vendor.example/logfaces/downloads/release-notes.txt";
    /** default event capacity in client */
    public static final int eventCapacity = 500000;
    /** chunk size in live tail */
    public static final int chunkSize = 1024 * 10;

    /** parent relative path */
    public static final String parentDirName = "..";
    /** application key */
    public static final String applicationKey = "application";
    /** log4j application name key */
    public static final String log4jAppKey = "log4japp";
    /** hostname key */
    public static final String hostnameKey = "hostname";
    /** log4j machine name key */
    public static final String log4jMachineNameKey = "log4jmachinename";
    /** log4j remote source info key */
    public static final String remoteSourceInfoKey = "log4j.remoteSourceInfo";
    /** syslog data key */
    public static final String syslogDataKey = "syslog.data";
    /** java keystore parameter name */
    public static final String keyStoreProp = "com.braterio.logfaces.security.keyStore";
    /** java truststore parameter name */
    public static final String trustStoreProp = "com.braterio.logfaces.security.trustStore";
    /** java keystore password parameter name */
    public static final String keyPassProp = "com.braterio.logfaces.security.keyPass";
    /** java truststore password parameter name */
    public static final String trustPassProp = "com.braterio.logfaces.security.trustPass";
    /** sni param name */
    public static final String sniProp = "com.braterio.logfaces.security.sni";
    /** socket secret */
    public static final String secretProp = "com.braterio.logfaces.security.secret";
    /** mongodb Date type property name */
    public static final String mongoDatesProp = "com.logfaces.mongo.dates";

    /** launcher properties configuration prefix */
    public static final String jobsConfigProp = "com.braterio.logfaces.config.jobs";
    /** storage properties configuration prefix */
    public static final String storageConfigProp = "com.braterio.logfaces.config.storage";
    /** mongodb properties configuration prefix */
    public static final String mongodbConfigProp = "com.braterio.logfaces.config.mongodb";
    /** mongo client properties configuration prefix */
    public static final String mongoPropsConfigProp = "com.braterio.logfaces.config.mongoprops";
    /** ro configuration property name */
    public static final String roConfigProp = "com.braterio.logfaces.config.ro";

    /** crc cache size property name */
    public static final String crcCacheSizeProp = "com.braterio.logfaces.dzone.crcCacheSize";
    /** polling rate property name */
    public static final String pollingRateProp = "com.braterio.logfaces.dzone.pollingRate";
    /** socket rcv buf size */
    public static final String rcvBufProp = "com.braterio.logfaces.so.rcvbuf";
    /** socket timeout property name */
    public static final String soTimeoutProp = "com.braterio.logfaces.so.timeout";
    /** socket custom message max size */
    public static final String soMaxSizeProp = "com.braterio.logfaces.so.maxSize";

    /** hibernate properties configuration prefix */
    public static final String hibernateConfigProp = "com.braterio.logfaces.config.hibernate";
    /** hibernate password property name */
    public static final String hibernatePasswordProp = "hibernate.connection.password";
    /** schema properties configuration prefix */
    public static final String schemaConfigProp = "com.braterio.logfaces.config.schema";
    /** vm system property */
    public static final String vmProp = "com.braterio.logfaces.vm";
    /** http host (bind) */
    public static final String httpHostProp = "com.braterio.logfaces.http.host";
    /** test system property */
    public static final String testProp = "com.logfaces.test";

    /** lfs logs database name */
    public static final String lfsLogDb = "lfs_log";
    /** lfs repository database name */
    public static final String lfsRepoDb = "lfs_repo";
    /** lfs database name */
    public static final String lfsDbName = "lfsdb";

    /** PostgreSQL hibernate dialect */
    public static final String postgresDialect = "org.hibernate.dialect.PostgreSQLDialect";
    /** Derby hibernate dialect */
    public static final String derbyDialect = "org.hibernate.dialect.DerbyDialect";
    /** HSQLDB hibernate dialect */
    public static final String hsqlDialect = "org.hibernate.dialect.HSQLDialect";
    /** Oracle hibernate dialect */
    public static final String oracleDialect = "org.hibernate.dialect.OracleDialect";
    /** MySQL hibernate dialect */
    public static final String mysqlDialect = "org.hibernate.dialect.MySQLDialect";
    /** MS SQL Server hibernate dialect */
    public static final String sqlServerDialect = "org.hibernate.dialect.SQLServerDialect";
    /** DB2 back end hibernate dialect */
    public static final String db2Dialect = "org.hibernate.dialect.DB2Dialect";

    /** mongodb type */
    public static final String mongodbType = "mongodb";
    /** BQ type */
    public static final String bqType = "bq";

    /** event mapping resource name */
    public static final String eventMappingResource = "com.braterio.logfaces.resources.eventMapping";
    /** repository mapping resource name */
    public static final String repoMappingResource = "com.braterio.logfaces.resources.repoMapping";
    /** mongo mappings resources */
    public static final String mongoIdGeneratorResource = "com.braterio.logfaces.resources.mongoIdGenerator";
    /** event mapping resource location */
    public static final String eventHbmPath = "classpath:/com/braterio/logfaces/server/database/Event.hbm.xml";
    /** repository mapping resource location */
    public static final String repositoryHbmPath = "classpath:/com/braterio/logfaces/server/database/Repository.hbm.xml";

    /** date time format */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /** time format */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /** derby sid name */
    public static final String sidName = "sid";

    /** lfs keyword */
    public static final String lfsKeyword = "lfs";

    /** reports dir */
    public static final String reportsDir = "reports";

    //job classes keys
    /** jobs */
    public static final String dbMaintenanceJob = "DatabaseMaintenance";
    /** jobs */
    public static final String memoryMonitorJob = "MemoryMonitor";
    /** jobs */
    public static final String sessionMonitorJob = "SessionMonitor";
    /** jobs */
    public static final String dbCommitJob = "DatabaseCommit";
    /** jobs */
    public static final String dbRecoveryJob = "DatabaseRecovery";
    /** jobs */
    public static final String deleteFileJob = "DeleteFile";
    /** jobs */
    public static final String notificationMailJob = "NotificationMail";
    /** jobs */
    public static final String partitionsRefreshJob = "PartitionsRefresh";
    /** jobs */
    public static final String overflowMonitorJob = "OverflowMonitor";
    /** jobs */
    public static final String heartBeatJob = "HeartBeat";

    /** ldap server host property name */
    public static final String ldapServerHostProp = "com.logfaces.ldap.serverHost";
    /** ldap encryption property name */
    public static final String ldapEncryptionProp = "com.logfaces.ldap.encryption";
    /** ldap protocol property name */
    public static final String ldapProtocolProp = "com.logfaces.ldap.protocol";
    /** ldap server port property name */
    public static final String ldapServerPortProp = "com.logfaces.ldap.serverPort";
    /** ldap manager dn property name */
    public static final String ldapManagerDnProp = "com.logfaces.ldap.managerDn";
    /** ldap manager password property name */
    public static final String ldapManagerPwProp = "com.logfaces.ldap.managerPw";
    /** ldap user base property name */
    public static final String ldapUserSearchBaseProp = "com.logfaces.ldap.userSearchBase";
    /** ldap user search property name */
    public static final String ldapUserSearchFilterProp = "com.logfaces.ldap.userSearchFilter";
    /** ldap group base property name */
    public static final String ldapGroupSearchBaseProp = "com.logfaces.ldap.groupSearchBase";
    /** ldap group search property name */
    public static final String ldapGroupSearchFilterProp = "com.logfaces.ldap.groupSearchFilter";
    /** ldap group attribute property name */
    public static final String ldapGroupRoleAttrProp = "com.logfaces.ldap.groupRoleAttribute";

    /** mongodb connection string property name */
    public static final String mongoConnectionProp = "com.braterio.logfaces.config.mongodb.connection";
    /** mongodb host property name */
    public static final String mongoHostProp = "com.braterio.logfaces.config.mongodb.host";
    /** mongodb port property name */
    public static final String mongoPortProp = "com.braterio.logfaces.config.mongodb.port";
    /** mongodb db name property name */
    public static final String mongoDbNameProp = "com.braterio.logfaces.config.mongodb.dbname";
    /** indexes property name */
    public static final String mongoIndexesProp = "com.braterio.logfaces.config.mongodb.indexes";
    /** maintenance indexes property name */
    public static final String mongoMaintIndexesProp = "com.braterio.logfaces.config.mongodb.maint.indexes";
    /** maintenance repair property name */
    public static final String mongoMaintRepairProp = "com.braterio.logfaces.config.mongodb.maint.repair";
    /** write concern property name */
    public static final String mongoWriteConcernProp = "com.braterio.logfaces.config.mongodb.writeConcern";
    /** read concern property name */
    public static final String mongoReadConcernProp = "com.braterio.logfaces.config.mongodb.readConcern";
    /** read preference property name */
    public static final String mongoReadPrefProp = "com.braterio.logfaces.config.mongodb.readPref";
    /** get last error rate property name */
    public static final String mongoLastErrorRateProp = "com.braterio.logfaces.config.mongodb.getLastErrorRate";
    /** slave ok property name */
    public static final String mongoSlaveOkProp = "com.braterio.logfaces.config.mongodb.slaveOK";
    /** capped property name */
    public static final String mongoCappedProp = "com.braterio.logfaces.config.mongodb.capped";
    /** capped size property name */
    public static final String mongoCappedSizeProp = "com.braterio.logfaces.config.mongodb.cappedSize";
    /** ttl property name */
    public static final String mongoTtlProp = "com.braterio.logfaces.config.mongodb.ttl";
    /** ttl days property name */
    public static final String mongoTtlDaysProp = "com.braterio.logfaces.config.mongodb.ttlDays";
    /** partitions property name */
    public static final String mongoPartitionedProp = "com.braterio.logfaces.config.mongodb.partitioned";
    /** partitions days property name */
    public static final String mongoPdaysProp = "com.braterio.logfaces.config.mongodb.pdays";
    /** mongodb user name property name */
    public static final String mongoUserProp = "com.braterio.logfaces.config.mongodb.user";
    /** mongodb user db name property name */
    public static final String mongoUserDbProp = "com.braterio.logfaces.config.mongodb.userdb";
    /** mongodb password property name */
    public static final String mongoPasswordProp = "com.braterio.logfaces.config.mongodb.password";
    /** mongodb ssl enable property name */
    public static final String mongoSslProp = "com.braterio.logfaces.config.mongodb.ssl";
    /** invalid host allowed property name */
    public static final String mongoInvalidHostProp = "com.braterio.logfaces.config.mongodb.invalidHostAllowed";
    /** auto manage indexes property name */
    public static final String mongoManageIndexesProp = "com.braterio.logfaces.config.mongodb.manageIndexes";
    /** force sorting property name */
    public static final String mongoForceSortingProp = "com.braterio.logfaces.config.mongodb.forceSorting";

    /** BQ project property name */
    public static final String bqProjectProp = "com.braterio.logfaces.config.bq.project";
    /** BQ dataset property name */
    public static final String bqDatasetProp = "com.braterio.logfaces.config.bq.dataset";
    /** BQ location property name */
    public static final String bqLocationProp = "com.braterio.logfaces.config.bq.location";
    /** BQ credentials property name */
    public static final String bqCredentialsProp = "com.braterio.logfaces.config.bq.credentials";
    /** BQ writer property name */
    public static final String bqWriterProp = "com.braterio.logfaces.config.bq.writer";
    /** BQ thread pool property name */
    public static final String bqThreadPoolProp = "com.braterio.logfaces.config.bq.threadPool";
    /** BQ max request size property name */
    public static final String bqMaxRequestSizeProp = "com.braterio.logfaces.config.bq.maxRequestSize";

    /** low memory threshold property name */
    public static final String lowMemoryThresholdProp = "com.braterio.logfaces.monitoring.lowMemoryThreshold";
    /** low memory count property name */
    public static final String lowMemoryCountProp = "com.braterio.logfaces.monitoring.lowMemoryCount";
    /** high threads property name */
    public static final String highThreadCountProp = "com.braterio.logfaces.monitoring.highThreadCount";
    /** server overload threshold property name */
    public static final String overloadThresholdProp = "com.braterio.logfaces.monitoring.overloadThreshold";
    /** overflow size limit property name */
    public static final String overflowSizeProp = "com.braterio.logfaces.monitoring.overflowSize";
    /** overflow disk occupation property name */
    public static final String overflowDiskProp = "com.braterio.logfaces.monitoring.overflowDisk";
    /** overflow idle timeout  property name */
    public static final String overflowIdleTimeoutProp = "com.braterio.logfaces.monitoring.overflowIdleTimeout";

    /** downloads url property name */
    public static final String downloadsUrlProp = "com.braterio.logfaces.url.downloads";
    /** updates url property name */
    public static final String updatesUrlProp = "com.braterio.logfaces.url.updates";
    /** notes url property name */
    public static final String notesUrlProp = "com.braterio.logfaces.url.notes";
    /** support url property name */
    public static final String supportUrlProp = "com.braterio.logfaces.url.support";

    /** remoting port key */
    public static final String remotingPortKey = "remotingPort";
    /** external binding key */
    public static final String externalBindingKey = "externalBinding";
    /** external SSL binding key */
    public static final String externalSslKey = "externalSsl";
    /** session timeout key */
    public static final String sessionTimeoutKey = "lfsSessionTimeout";
    /** db capacity key */
    public static final String dbCapacityKey = "dbCapacity";
    /** db commit buffer key */
    public static final String dbCommitBufferKey = "dbCommitBuffer";
    /** max failures key */
    public static final String dbMaxFailuresKey = "dbMaxNofFailures";
    /** recovery rate in millis key */
    public static final String dbRecoveryRateKey = "dbRecoveryRate";
    /** max attempts key */
    public static final String dbRecoveryAttemptsKey = "dbNofRecoveryAttempts";
    /** maintenance cron key */
    public static final String dbMaintCronKey = "dbMaintCron";
    /** count mode key */
    public static final String dbCountKey = "dbCount";
    /** managed schema key */
    public static final String dbSchemaManagedKey = "dbSchemaManaged";
    /** db repo hosts key */
    public static final String dbRepoHostsKey = "dbRepoHosts";
    /** db repo cap key */
    public static final String dbRepoCapKey = "dbRepoCap";
    /** db message cap key */
    public static final String dbMessageCapKey = "dbMessageCap";
    /** hide internal domain flag */
    public static final String hideInternalDomainKey = "hideInternalDomain";

    /** outgoing smtp server */
    public static final String emailServerKey = "emailServer";
    /** notification email account */
    public static final String emailAccountKey = "emailAccount";
    /** from address */
    public static final String emailFromKey = "emailFrom";
    /** notification email password */
    public static final String emailPasswordKey = "emailPassword";
    /** email security */
    public static final String emailSecurityKey = "emailSecurity";
    /** tls/ssl port */
    public static final String emailPortKey = "emailPort";
    /** send as html */
    public static final String emailHtmlKey = "emailHtml";

    /** ldap settings key */
    public static final String ldapSettingsKey = "ldapSettings";
    /** authentication key */
    public static final String authenticationKey = "authentication";
    /** user name property name */
    public static final String authUserProp = "com.logfaces.auth.user";
    /** user password property name */
    public static final String authPwdProp = "com.logfaces.auth.pwd";
    /** authorization key */
    public static final String authorizationKey = "authorization";
    /** admin delegate key */
    public static final String adminDelegateKey = "adminDelegate";

    /** class key */
    public static final String classKey = "class";
    /** enabled key */
    public static final String enabledKey = "enabled";
    /** location key */
    public static final String locationKey = "location";
    /** path key */
    public static final String pathKey = "path";
    /** description key */
    public static final String descriptionKey = "description";
    /** host key */
    public static final String hostKey = "host";
    /** reverse lookup key */
    public static final String lookupKey = "lookup";
    /** port key */
    public static final String portKey = "port";
    /** protocol key */
    public static final String protocolKey = "protocol";
    /** ssl key */
    public static final String sslKey = "ssl";
    /** type key */
    public static final String typeKey = "type";
    /** attach file key */
    public static final String fileKey = "file";
    /** layout format key */
    public static final String formatKey = "format";
    /** layout pattern key */
    public static final String patternKey = "pattern";
    /** layout time key */
    public static final String timeKey = "time";
    /** layout xpattern key */
    public static final String xpatternKey = "xpattern";
    /** layout dtf key */
    public static final String dtfKey = "dtf";
    /** udf appender debug */
    public static final String debugKey = "debug";
    /** udf appender crc len key */
    public static final String crcLenKey = "crcLen";
}
