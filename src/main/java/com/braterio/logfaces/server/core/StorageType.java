package com.braterio.logfaces.server.core;

public enum StorageType {
	none, sql, mongodb, bigquery;

	public boolean isMongo() {
		return equals(mongodb);
	}

	public boolean isSql() {
		return equals(sql);
	}
	
	public boolean isBigQuery() {
		return equals(bigquery);
	}

	public boolean isNone() {
		return equals(none);
	}

	/**
	 * No storage behind the server: events live only in its views, and no database page or
	 * database service is offered.
	 */
	public boolean isInternal() {
		return isNone();
	}

	public boolean isExternal() {
		return isNone();
	}

	/**
	 * SQL storage through Hibernate, the one whose criteria and roles may use regular expressions.
	 */
	public boolean isDatabase() {
		return isSql();
	}

	/**
	 * Only document stores cap the message length.
	 */
	public boolean isUnlimited() {
		return !isMongo() && !isBigQuery();
	}

	/**
	 * Schema management, maintenance scripts and counting belong to SQL storage.
	 */
	public boolean supportsMaintenance() {
		return isSql();
	}
}
