package com.braterio.logfaces.server.database;

/**
 * Counts once off the init thread. countEvents stores the result in preferences so later starts
 * skip this.
 */
class StartupCounter implements Runnable {

	final DerbyDatabaseHandler database;

	StartupCounter(DerbyDatabaseHandler database) {
		this.database = database;
	}

	@Override
	public void run() {
		// count once in the background, the count is kept in the preferences
		try {
			database.countEvents(true);
			database.log.info(String.format("database size is: %d, capacity set: %s", database.recordCount, database.config.getDbCapacity()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
