/*
 * Holds the ordered table columns and fills a table row by letting each column write its part of
 * the item.
 */
package com.braterio.logfaces.client.model.data;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.model.EventStyle;
import com.braterio.logfaces.server.core.LogEvent;

import java.util.List;

import org.eclipse.swt.widgets.TableItem;

public class ColumnsModel {
	
	private List<Column>columns = Lists.newArrayList();
	
	/**
	 * Defaults are a level column at index 0 with width 30 and a time column at index 1 with width
	 * 100.
	 */
	public ColumnsModel() {
		super();
		//--- initialize with default values
		columns.add(new Column("", ColumnType.level, 0, 30));
		columns.add(new Column("Time", ColumnType.time, 1, 100));
	}
	
	public void populateTableItem(TableItem item, LogEvent event, EventStyle style) {
		for (Column column : columns) {
			column.populateTableItem(item, event, style);
		}
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}
	
	/**
	 * Returns the first column of that type, or null if none matches.
	 */
	public Column getColumn(ColumnType type) {
		for (Column column : columns) {
			if (type.equals(column.getType())) return column;
		}
		return null;
	}
	
}
