/*
 * Keeps one dashboard widget's settings (name, chart type, slice, filter criteria, bounds and
 * options) and coordinates its view, model and background jobs. open() builds the view that
 * matches the type and calls refresh(), which shows a wait note and schedules a WidgetJob; the
 * model later reports back through update() or failed(). fetch() and drill() instead schedule
 * query jobs built from the dashboard's time range and a copy of the criteria. save() and load()
 * write and read the same memento layout, and setType() keeps the options map in step with the
 * type.
 */
package com.braterio.logfaces.client.dashboard;

import com.google.common.collect.Maps;
import com.braterio.logfaces.client.gis.GIS;
import com.braterio.logfaces.client.jobs.FetchQueryJob;
import com.braterio.logfaces.client.jobs.QueryDataFetcher;
import com.braterio.logfaces.client.jobs.WidgetJob;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.RegexModel;
import com.braterio.logfaces.client.model.RegexVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.options.EnumOption;
import com.braterio.logfaces.client.options.Option;
import com.braterio.logfaces.client.options.RangeColorOption;
import com.braterio.logfaces.client.options.ScalarOption;
import com.braterio.logfaces.client.types.MaxContributors;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.stats.StatCategory;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.jfree.data.time.TimePeriod;

/**
 * Holds one view at a time; view stays null until open(), and refresh() does nothing while it is
 * null.
 */
public class WidgetImpl implements Widget {

	private Dashboard dashboard;
	private String name = "";
	private CriteriaFilter criteria;
	private WidgetType type;
	private SliceInfo sliceInfo;
	private WidgetModel model;
	private Rectangle bounds;
	private WidgetView view;
	/**
	 * Keyed by each option's own name; which keys are present depends on the type (see
	 * ensureOptions).
	 */
	private Map<String, Option> options;

	private static final Logger log = LogManager.getLogger(WidgetImpl.class);

	/**
	 * A new widget starts as a pie chart of logger levels, with empty criteria, 450x350 bounds at
	 * (10,10) and no options.
	 */
	public WidgetImpl(Dashboard dashboard) {

		this.dashboard = dashboard;

		name = "";
		type = WidgetType.slice;
		sliceInfo = new SliceInfo(StatCategory.attributes, EventAttribute.loggerLevel, "Levels");
		criteria = new JexlCriteria();

		bounds = new Rectangle(10, 10, 450, 350);
		model = new WidgetModelImpl(this);
		options = Maps.newHashMap();
		
	}

	@Override
	public WidgetView getView() {
		return view;
	}

	@Override
	public WidgetModel getModel() {
		return model;
	}

	@Override
	public Widget clone() {

		// The copy gets its own model and has no view until it is opened.
		WidgetImpl other = new WidgetImpl(dashboard);
		other.name = name;
		other.criteria = criteria.clone();
		other.sliceInfo = new SliceInfo(sliceInfo);
		other.bounds = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
		other.type = type;
		// Options are copied through a memento, so editing the clone's options leaves these alone.
		XMLMemento copy = XMLMemento.createWriteRoot("widget");
		for (Option option : options.values()) {
			option.save(copy);
		}
		// Each saved option carries its class name, so it is rebuilt through that class's
		// no-argument constructor; an option that fails is logged and left out of the copy.
		for (IMemento m : copy.getChildren("option")) {
			try {
				Option option = (Option) Class.forName(m.getString("class")).getDeclaredConstructor().newInstance();
				option.load(m);
				other.options.put(option.getName(), option);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		return other;
	}

	@Override
	public void open() {

		// Any type without its own case falls back to the pie view.
		switch (type) {

		case slice:

			view = new WidgetViewPie(this);
			break;

		case distribution:

			view = new WidgetViewTimeline(this);
			break;

		case list:

			view = new WidgetViewList(this);
			break;

		case counter:

			view = new WidgetViewCounter(this);
			break;

		case gis:

			view = new WidgetViewGis(this);
			break;
		
		default:
			view = new WidgetViewPie(this);
			break;
		}

		// The view is opened before refresh() so the wait note has a shell to draw into.
		view.open();
		refresh();
	}

	@Override
	public void close() {

		if (view == null)
			return;

		// Bounds are only remembered when not maximized, so a maximized size is never saved as the
		// widget's normal size.
		if (!view.isMaximized())
			bounds = view.getBounds();

		// Passing false closes the view without the remove confirmation.
		view.close(false);
	}

	@Override
	public void remove() {

		close();
		dashboard.remove(this);
	}

	@Override
	public void refresh() {

		if (view == null)
			return;

		view.note("getting data, please stand by", true, true);

		WidgetJob job = new WidgetJob(this);
		job.setUser(true);
		job.schedule();
	}

	@Override
	public void update() {

		// Data is shown only when the model has a list and its counts sum above zero, so an empty
		// result gets the "no data" note instead.
		if (model.hasData() && model.getTotalCounts() > 0) 
			view.display();
		else
			view.note("no data", false, true);
	}

	@Override
	public void failed() {
		view.note("failed getting data from server", false, false);
	}

	/**
	 * Opens the events behind one chart element as a query; a null period means the whole
	 * dashboard range.
	 */
	@Override
	public void drill(TimePeriod period, String series) {

		if (period == null)
			period = dashboard.getRange().toTimePeriod();

		QueryVO query = new QueryVO();

		query.setName(String.format("%s (%s)", name, series));
		query.setTimeRange(TimeRange.CUSTOM_RANGE, period.getStart().getTime(), period.getEnd().getTime());
		query.setLimit(-1);
		// Stores the series in the shared slice info, so it stays set on this widget after the
		// drill.
		sliceInfo.setSeries(series);
		// The criteria are cloned so the drill conditions added here do not end up in the widget's
		// own filter.
		query.setCriteria(Utils.makeDrillcriteria(sliceInfo, criteria.clone()));

		Job job = new FetchQueryJob(new QueryDataFetcher(query, true));
		job.setUser(true);
		job.schedule();
	}

	@Override
	public void fetch() {

		QueryVO query = new QueryVO();

		query.setName(name);

		// Both ends come from the dashboard range, evaluated against the current clock.
		long from = dashboard.getRange().getTime(true, System.currentTimeMillis());
		long until = dashboard.getRange().getTime(false, System.currentTimeMillis());

		query.setTimeRange(TimeRange.CUSTOM_RANGE, from, until);
		// A limit of -1 is also sent by drill() and, as size, by buildQuery().
		query.setLimit(-1);
		query.setCriteria(criteria.clone());

		Job job = new FetchQueryJob(new QueryDataFetcher(query, true));
		job.setUser(true);
		job.schedule();
	}

	@Override
	public void load(IMemento memento) {

		this.name = memento.getString("name");
		// The type is stored by ordinal, so reordering WidgetType constants would load saved
		// widgets with the wrong type.
		this.type = WidgetType.values()[memento.getInteger("type")];
		// Default bounds are kept if the memento has no "view" child.
		this.bounds = new Rectangle(10, 10, 450, 350);
		this.sliceInfo = new SliceInfo();

		sliceInfo.load(memento);

		criteria = Utils.unserializeCriteria(memento);

		for (IMemento m : memento.getChildren("option")) {

			try {
				String cname = m.getString("class");
				// Children without a class attribute are skipped; a class that cannot be created
				// or loaded is logged and the rest still load.
				if (cname != null) {

					Class<?> cls = Class.forName(cname);
					Option option = (Option) cls.getDeclaredConstructor().newInstance();
					option.load(m);
					
					options.put(option.getName(), option);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		IMemento m = memento.getChild("view");
		if (m != null) {
			bounds.x = m.getInteger("x");
			bounds.y = m.getInteger("y");
			bounds.width = m.getInteger("w");
			bounds.height = m.getInteger("h");
		}
	}

	@Override
	public void save(IMemento parent) {

		// Writes one "widget" child holding the name, the type ordinal, option children, slice
		// info, criteria and a "view" child with the bounds, which is the layout load() reads
		// back.
		IMemento memento = parent.createChild("widget");

		memento.putString("name", name);
		memento.putInteger("type", type.ordinal());

		for (Option option : options.values()) {
			option.save(memento);
		}
		
		sliceInfo.save(memento);
		Utils.serializeCriteria(memento, criteria);

		IMemento m = memento.createChild("view");
		m.putInteger("x", bounds.x);
		m.putInteger("y", bounds.y);
		m.putInteger("w", bounds.width);
		m.putInteger("h", bounds.height);
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setType(WidgetType type) {
		
		this.type = type;
		
		// Changing the type adds, drops or resets options to suit the new type.
		ensureOptions();
	}

	@Override
	public WidgetType getType() {
		return this.type;
	}

	@Override
	public void setup() {

		WidgetDialog dialog = new WidgetDialog(view.getShell(), this);
		// On OK the view is closed and reopened, so a changed type gets a view of the new kind and
		// the data is fetched again.
		if (dialog.open() == Window.OK) {

			close();
			open();
		}
	}

	@Override
	public Map<String, Object> buildQuery() {

		Map<String, Object> params = Maps.newHashMap();
		
		TimeRange range = dashboard.getRange();
		long from = range.getTime(true, System.currentTimeMillis());
		long until = range.getTime(false, System.currentTimeMillis());

		params.put("fromTime", from);
		params.put("toTime", until);
		params.put("size", -1);
		params.put("criteria", criteria);
		params.put("statcategory", sliceInfo.getType());
		params.put("attribute", sliceInfo.getAttribute());
		// Timeline widgets ask for about 90 buckets across the range: a one-hour range of
		// 3,600,000 ms gives a 40,000 ms rate; every other type sends 0.
		params.put("statrate", type == WidgetType.distribution ? ((until - from) / 90) : 0);		

		// Geolocation widgets send a fixed regex and return early, so none of the slice-specific
		// keys below are added.
		if (type == WidgetType.gis) {
		
			params.put("regex", "%{IP:ip}");
			return params;
		}
		
		if (sliceInfo.isOfComponents())
			params.put("components", ComponentsModel.getInstance().toMap());
		else if (sliceInfo.isOfTags())
			params.put("tags", TagsModel.getInstance().toCriteriaMap());
		else if (sliceInfo.isOfMdc()) 
			params.put("mdc", sliceInfo.getName());

		else if (sliceInfo.isOfRegex() || sliceInfo.isOfIntegral()) {
			RegexVO rxvo = RegexModel.getInstance().get(sliceInfo.getName());
			params.put("regex", rxvo.getExpression());
			params.put("regexGroup", rxvo.getGroup());
			params.put("regexName", rxvo.getName());
		}

		return params;
	}

	@Override
	public Rectangle getBounds() {
		return bounds;
	}

	@Override
	public CriteriaFilter getCriteria() {
		return criteria;
	}

	@Override
	public void setCriteria(CriteriaFilter criteria) {
		this.criteria = criteria;
	}

	@Override
	public SliceInfo getSliceInfo() {
		return sliceInfo;
	}

	@Override
	public void setSliceInfo(SliceInfo sliceInfo) {
		// A geolocation widget ignores the given slice and always gets a regex slice over the
		// message named "GIS".
		this.sliceInfo = type == WidgetType.gis ? new SliceInfo(StatCategory.regex, EventAttribute.message, "GIS") : sliceInfo;
	}

	@Override
	public Dashboard getDashboard() {
		return dashboard;
	}

	@Override
	public void setDashboard(Dashboard dashboard) {
		this.dashboard = dashboard;
	}

	@Override
	public Map<String, Option> getOptions() {
		return options;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Option> T getOption(String name, Class<T> type) {
		
		Option option = options.get(name);
		if (option == null)
			return null;
		
		// The class must match exactly; a subclass of the requested type returns null, the same as
		// a missing option.
		if (option.getClass().equals(type))
			return (T) option;
		
		return null;
	}
	
	/**
	 * Keeps the options map in step with the type: slice gets maxContributors, counter gets
	 * rangeColors, gis is reset to zoom, lat and lon, and any other type is left with none.
	 */
	protected void ensureOptions() {
		
		switch (type) {
		case slice: {
			
			options.remove("rangeColors");
			// An existing option is kept, so a user's earlier setting survives switching back to
			// this type.
			if (!options.containsKey("maxContributors")) {

				Option option = new EnumOption<MaxContributors>("maxContributors", "", MaxContributors.ALL);
				options.put(option.getName(), option);				
			}
			break;
		}
		
		case counter: {
			
			options.remove("maxContributors");
			if (!options.containsKey("rangeColors")) {

				// The new option starts with 3 thresholds.
				Option option = new RangeColorOption("rangeColors", "Foreground colors based on counter thresholds:", 3);
				options.put(option.getName(), option);				
			}
			break;
		}
		
		case gis: {
			
			// Geolocation options are rebuilt on every call from the last map position GIS
			// recorded.
			options.clear();
			options.put("zoom", new ScalarOption("zoom", Integer.valueOf(GIS.getInstance().getLastZoom())));
			options.put("lat",  new ScalarOption("lat",  Double.valueOf(GIS.getInstance().getLastLat())));
			options.put("lon",  new ScalarOption("lon",  Double.valueOf(GIS.getInstance().getLastLon())));
			break;
		}
		
		default:
			options.clear();
			break;
		}		
	}
}
