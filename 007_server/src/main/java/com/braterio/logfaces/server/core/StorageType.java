package com.braterio.logfaces.server.core;

public enum StorageType {
	none, sql, mongodb, bigquery;

	public boolean isMongodb() {
		return equals(mongodb);
	}

	public boolean isSql() {
		return equals(sql);
	}
	
	public boolean isBigquery() {
		return equals(bigquery);
	}

	public boolean isNone() {
		return equals(none);
	}
}
