# Drops the tables of lfs.sql before the schema is created again, one statement per line.
drop table lfs_log
drop table lfs_repo
