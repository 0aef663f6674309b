/*
 * Fills one table item from a log event according to the column's type: level columns set the cell
 * image and row colours, mdc columns set cell text from an event property, and other types leave
 * the item unchanged.
 */
package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.client.model.EventStyle;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.eclipse.swt.widgets.TableItem;

public class Column {

	private ColumnType type;
	private int width;
	private int mdcNumber = -1;
	private int index;

	public Column(String name, ColumnType type, int index, int width) {
		super();
		this.type = type;
		this.width = width;
		this.index = index;
	}

	public void populateTableItem(TableItem item, LogEvent evt, EventStyle style) {
		// Every event passed in must be a LoggingEventVO or the cast fails.
		LoggingEventVO data = (LoggingEventVO)evt;
		
		switch (type) {
		case level:
			item.setImage(index, style.getImage());
			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
			break;
		case mdc:
			String v = data.getProperty(MdcMap.getName(mdcNumber));
			if (v != null) item.setText(index, v);
			break;
		default:
			break;
		}
	}

	public String getName() {
		return "";  
	}

	public int getWidth() {
		return width;
	}

	public boolean isFilterable() {
		return false;
	}

	/**
	 * mdcNumber starts at -1 and the constructor does not set it.
	 */
	public boolean isMDC() {
		if (mdcNumber >= 0) return true;
		return false;
	}

	public int getIndex() {
		return index;
	}

	public ColumnType getType() {
		return type;
	}

}
