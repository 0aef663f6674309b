package com.braterio.logfaces.server.backup;

import com.mongodb.client.MongoCollection;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.database.ConnectionSettings;
import com.braterio.logfaces.server.database.DatedItems;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

class MongoBatchWriter extends ConnectionSettings {

	final MongoMigrate migrate;

	MongoBatchWriter(MongoMigrate migrate) {
		super();
		this.migrate = migrate;
	}

	@Override
	public void writeBatch(List updates) {

		if (updates != null && updates.size() != 0) {

			// group converted events by day, each day goes to its own partition
			DatedItems data = new DatedItems();

			Iterator it = updates.iterator();
			while (it.hasNext()) {
				LogEvent event = (LogEvent)it.next();
				data.add(event.getLoggerTimeStamp(), migrate.entryConverter.toDocument(event));
			}

			for (LocalDate ld : (Set<LocalDate>) data.getDates()) {
				// Each day's partition is looked up by the start of that day in milliseconds.
				MongoCollection collection = getCollection(
					ld.toDate().getTime());

				// Without a partition, that day's events are dropped with a warning and not
				// retried.
				if (collection == null) {
					MongoMigrate.log.warn(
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
					MongoMigrate.log.warn(e.getMessage(), e);
				}
			}
		}
	}
}
