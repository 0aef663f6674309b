# Schema for MariaDB and MySQL (dialect MYSQL), one statement per line.
create table lfs_log (id bigint not null auto_increment primary key, loggerTimeStamp bigint not null, sequenceNumber bigint, loggerName varchar(512), loggerLevel int, hostName varchar(256), domainName varchar(256), locLineNumber varchar(16), locFileName varchar(512), locClassName varchar(512), locMethodName varchar(256), message text, threadName varchar(256), ndc varchar(256), throwableInfo text, thrown boolean, mdc1 varchar(100), mdc2 varchar(100), mdc3 varchar(100), mdc4 varchar(100), mdc5 varchar(100), mdc6 varchar(100), mdc7 varchar(100), mdc8 varchar(100), mdc9 varchar(100), mdc10 varchar(100))
create index lfs_log_time on lfs_log(loggerTimeStamp)
create table lfs_repo (id bigint not null auto_increment primary key, domainName varchar(256), hostName varchar(256), loggerName varchar(512))
create index lfs_repo_logger on lfs_repo(loggerName)
