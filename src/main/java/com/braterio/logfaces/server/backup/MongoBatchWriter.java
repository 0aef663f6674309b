/*
 * Writes a batch of log events into per-day partitions. Each event is converted by the migrate
 * object's converter and grouped by the date of its logger timestamp. Each day's documents then go
 * to that day's collection in one insertMany. A null or empty list writes nothing.
 */
package com.braterio.logfaces.server.backup;

import com.mongodb.client.MongoCollection;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.database.DatedItems;
import com.braterio.logfaces.server.database.MongoDatabaseHandler;

import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

class MongoBatchWriter extends MongoDatabaseHandler {

	final MongoMigrate migrate;

	MongoBatchWriter(MongoMigrate migrate) {
		super();
		this.migrate = migrate;
	}

	@Override
	public void importEvents(List updates) {

		if (updates != null && updates.size() != 0) {

			// group converted events by day, each day goes to its own partition
			DatedItems data = new DatedItems();

			Iterator it = updates.iterator();
			while (it.hasNext()) {
				LogEvent event = (LogEvent)it.next();
				data.add(event.getLoggerTimeStamp(), migrate.converter.toDbObject(event));
			}

			for (LocalDate ld : data.getDates()) {
				MongoCollection collection = getCollectionAt(
					ld.toDate().getTime());

				// A day with no partition is logged and its items are dropped, so the other days
				// still go in.
				if (collection == null) {
					MongoMigrate.logger.warn(
						String.format(
							"no partition to commit %s",
							ld));
					data.clearDate(ld);
					continue;
				}

				try {
					collection.insertMany(data.getItems(ld));
				}
				catch (Exception e) {
					MongoMigrate.logger.error(e.getMessage(), e);
					throw e;
				}
			}
		}
	}
}
