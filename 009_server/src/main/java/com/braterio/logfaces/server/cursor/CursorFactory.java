package com.braterio.logfaces.server.cursor;

/**
 * Utility class returning cursor implementation based on database dialect. For
 * Oracle, Derby or DB2 database, {@link ScrollingEventCursor} is returned. For all
 * other databases {@link InMemoryEventCursor} is created.
 */
public class CursorFactory {
	
	
	public static LogCursor createCursor(String cursorLabel){
		// Only these exact dialect class names get a scrolling cursor. Any other name, including
		// subclasses, gets the in-memory cursor.
		String dialect = LogDatabase.getInstance().getDialect();
		if(dialect.equals("org.hibernate.dialect.OracleDialect") || 
				dialect.equals("org.hibernate.dialect.DerbyDialect") || 
				dialect.equals("org.hibernate.dialect.DB2Dialect")){
			return new ScrollingEventCursor(cursorLabel);
		
		}else{
			return new InMemoryEventCursor(cursorLabel);
		}
	}
}
