package com.braterio.logfaces.client.utils;

import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.Columns;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Writes log view events as CSV, with the columns in the table's display order.
 */
public class LogViewWriter {

	private LogView view;

	private List<Integer> order;

	private Writer writer;

	private ComponentsModel components = ComponentsModel.getInstance();

	/**
	 * Matches any character outside letters, marks, numbers, punctuation, separators, format,
	 * surrogates and whitespace. This removes emoji and also symbols such as + = $ < > | ~, so
	 * "a+b=c" is exported as "abc".
	 */
	private String emoji  = "[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]";

	/**
	 * Each writer has its own formatters. Both use the view's time zone, so the exported times
	 * match what the table shows.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

	/**
	 * Creates the thing, write a file
	 */
	public LogViewWriter(LogView view, String fileName) throws Exception {
		Table table = view.getTableViewer().getTable();

		this.view = view;

		// For the log view, must be in the same time zone
		//
		timeFormat.setTimeZone(view.getTimeZone());
		dateFormat.setTimeZone(view.getTimeZone());

		// We need this to know about the column order
		//
		this.order = Utils.toList(table.getColumnOrder());

		writer = new OutputStreamWriter(new FileOutputStream(new File(fileName)), StandardCharsets.UTF_8);
	}

	/**
	 * Creates the thing, write to the given stream
	 */
	public LogViewWriter(LogView view, Writer writer) {
		Table table = view.getTableViewer().getTable();

		this.view = view;

		// For the log view, must be in the same time zone
		//
		timeFormat.setTimeZone(view.getTimeZone());
		dateFormat.setTimeZone(view.getTimeZone());

		// We need this to know about the column order
		//
		this.order = Utils.toList(table.getColumnOrder());

		this.writer = writer;
	}

	public void write() throws Exception {
		// U+FEFF is always the first character, ahead of the header, so readers using a Unicode
		// encoding see a byte order mark.
		try {
			writer.write('\ufeff');
			header();
			for (LogEvent event : view.getModel().getViewData()) {
				write(event);
			}
		} finally {
			// Closes the writer, including one passed to the constructor, so each instance writes only
			// once.
			writer.close();
		}
	}

	/**
	 * Writes the selected table items
	 */
	public void write(TableItem[] selection) throws Exception {
		try {
			writer.write('\ufeff');
			header();
			for (TableItem item : selection) {
				// Each item's data must be a LoggingEventVO or the cast fails.
				write((LoggingEventVO) item.getData());
			}
		} finally {
			writer.close();
		}
	}

	private void header() throws Exception {
		for (int i = 0; i < order.size(); i++) {
			if (i > 0) {
				writer.write(",");
			}
			int col = view.getColumnType(order.get(i));
			writer.write(Columns.column2string(col));
		}
		writer.write(Utils.LINE_SEPARATOR);
	}

	private void write(LogEvent e) throws Exception {
		if (e == null) {
			return;
		}

		LoggingEventVO event = (LoggingEventVO) e;
		for (int i = 0; i < order.size(); i++) {
			if (i > 0) {
				writer.write(",");
			}

			String value = "";
			int columnType = view.getColumnType(order.get(i));
			// Types 0 to 12 are the fixed columns. Anything else is an MDC column, or is left
			// empty.
			switch (columnType) {
			case Columns.COL_SEVERITY: // level
				value = LfsLevel.toLevel(event.getLoggerLevel()).toString();
				break;
			case Columns.COL_TAG: // tags
				value = event.getProperties().get("tags");
				break;
			case Columns.COL_DATE: // date
				value = dateFormat.format(new Date(event.getLoggerTimeStamp()));
				break;
			case Columns.COL_TIME: // time
				value = timeFormat.format(new Date(event.getLoggerTimeStamp()));
				break;
			case Columns.COL_HOST: // host
				value = event.getHostName();
				break;
			case Columns.COL_DOMAIN: // domain
				value = event.getDomainName();
				break;
			case Columns.COL_COMPONENT: // component
				value = components.getComponent(event);
				break;
			case Columns.COL_LOGGER: // logger name
				value = event.getLoggerName();
				break;
			case Columns.COL_THREAD: // thread
				value = event.getThreadName();
				break;
			case Columns.COL_LOCATION: // location
				value = event.getLocationInformation();
				break;
			case Columns.COL_THROWN: // exception
				if (event.isThrown()) {
					value = event.getExceptionClass();
				}
				break;
			case Columns.COL_NDC: // ndc
				value = event.getNdc();
				break;
			case Columns.COL_MESSAGE: // message
				value = event.getMessage();
				break;
			default:
				if (Columns.isMdcColumn(columnType)) {
					String property = Columns.column2mdc(columnType);
					value = event.getProperty(property);
				}
				break;
			}

			// Tidy up the remaining value string a bit
			//
			value = value != null ? value : "";
			value = StringUtils.replace(value, "\r", "");
			value = StringUtils.replace(value, "\n", " ");
			value = value.replaceAll(emoji, "");

			// escapeCsv quotes values containing a comma, quote, CR or LF and doubles inner
			// quotes: he said "hi" becomes "he said ""hi""".
			writer.write(String.format("%s", StringEscapeUtils.escapeCsv(value)));

		}

		// Next please
		//
		writer.write(Utils.LINE_SEPARATOR);
	}

	public Writer getWriter() {
		return writer;
	}

	public void setWriter(Writer writer) {
		this.writer = writer;
	}

}
