# Statements run by the database maintenance job after compression, one per line.
# Embedded Derby: refresh the index statistics of the event table (schema = hibernate.connection.username).
# PostgreSQL: analyze lfs_log
# MariaDB, MySQL: InnoDB keeps its statistics itself, leave no statement here.
CALL SYSCS_UTIL.SYSCS_UPDATE_STATISTICS('LFS', 'LFS_LOG', NULL)
