/*
 * A RepositoryService that stores nothing: lifecycle calls and submissions do nothing, list
 * lookups return new empty lists and openStream returns null.
 */
package com.braterio.logfaces.server.perspective;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.core.LogEvent;

import java.io.InputStream;
import java.util.List;

public class NullRepository implements RepositoryService {

	@Override
	public void start() {}

	@Override
	public void stop() {}

	@Override
	public void restart() {}

	@Override
	public void startRecovery() {}

	@Override
	public void finishRecovery(boolean success) {}

	@Override
	public List getRepositoryData() {
		return Lists.newArrayList();
	}

	@Override
	public InputStream openStream(AccessFilter accessFilter) {
		// Callers must already handle a null stream, since BigQueryRepository also returns null
		// when it is not ready.
		return null;
	}

	@Override
	public List getDomainNames() {
		return Lists.newArrayList();
	}

	@Override
	public List getHostNames() {
		return Lists.newArrayList();
	}

	@Override
	public List getLoggerNames() {
		return Lists.newArrayList();
	}

	@Override
	public List getExceptionLoggerNames() {
		return Lists.newArrayList();
	}

	@Override
	public void submitEvent(LogEvent e) {}

	@Override
	public void clearRepository(boolean recreate) {}

}
