/*
 * Keeps the map view state and turns IP addresses or log events into map locations through a
 * plugin looked up by name in PluginsDelegate. One shared instance holds the last latitude,
 * longitude and zoom, which load and save move to and from an IMemento child named gis.
 * getDefaultLocation and both resolve methods first call getPlugin, which installs the bundled
 * script when the plugin is absent. When no plugin can be had, they return an empty set or the
 * default location.
 */
package com.braterio.logfaces.client.gis;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.model.PluginsDelegate;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogFacesPlugin;

import java.io.File;
import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IMemento;
import org.jxmapviewer.OSMTileFactoryInfo;
import org.jxmapviewer.viewer.TileFactoryInfo;

public class GIS implements Persistent {
    public static final String PLUGIN_NAME="IP2Geolocation converter";
    private static GIS self;
    private Logger log = LogManager.getLogger(this.getClass());
    private Gson gson = new GsonBuilder().setPrettyPrinting().create();

    //Berlin
    private double lastLat = 52.52168137088466d;
    private double lastLon = 13.409518136365868d;
    private int lastZoom = 15;
    
    
    private GIS() {}

    public static GIS getInstance() {
	if (self==null)
	    self=new GIS();
	return self;
    }
    
    @Override
    public void load(IMemento parent) {
	IMemento memento = parent.getChild("gis");
	if (memento!=null){
	    this.lastZoom = memento.getInteger("zoom");
	    // Coordinates are stored as float, so a reloaded position has float precision rather than
	    // the full double held in memory.
	    this.lastLat = memento.getFloat("lat");
	    this.lastLon = memento.getFloat("lon");
	}
	// Called here so the plugin is looked up, and installed if needed, while state loads rather
	// than on first map use.
	getPlugin();
    }
    
    
    @Override
    public void save(IMemento parent) {
	IMemento memento = parent.createChild("gis");
	memento.putInteger("zoom", lastZoom);
	memento.putFloat("lat", (float)lastLat);
	memento.putFloat("lon", (float)lastLon);
    }

    public void savePosition(double lat, double lon, int zoom) {
	this.lastLat=lat;
	this.lastLon=lon;
	this.lastZoom=zoom;
    }

    /**
     * Goes through getPlugin, so asking whether GIS is enabled may install the plugin as a side
     * effect.
     */
    public boolean isEnabled() {
	if (getPlugin()!=null)
	    return true;
	return false;
    }

    public TileFactoryInfo getTileFactoryInfo() {
	// The tile server comes from the lfs_tiles_url preference and falls back to the public
	// OpenStreetMap tile server.
	String url = Application.getPrefs().get("lfs_tiles_url", "https://tile.openstreetmap.org");
	return new OSMTileFactoryInfo("lfs", url);
    }

    /**
     * Returns the registered plugin. If none is found, it writes the bundled IpApi.groovy resource
     * into temp under the platform configuration location, registers it, deletes the copy and
     * looks the name up again. Null means both lookups failed or the install threw, which is
     * logged.
     */
    public LogFacesPlugin getPlugin() {
	LogFacesPlugin plugin = PluginsDelegate.getInstance().getPlugin(PLUGIN_NAME);
	if (plugin==null){
	    try {
		//try upload 
		File pfile = new File(String.format("%s/temp/IpApi.groovy", Platform.getConfigurationLocation().getURL().getPath()));
		FileUtils.copyInputStreamToFile(GIS.class.getResourceAsStream("IpApi.groovy"), pfile);
		List<File> files = Lists.newArrayList();
		files.add(pfile);
		PluginsDelegate.getInstance().addPlugin(files);
		FileUtils.deleteQuietly(pfile);
		plugin = PluginsDelegate.getInstance().getPlugin(PLUGIN_NAME);
	    } catch(Exception e) {
		log.error("failed adding gis plugin", e);
	    }
	}
	return plugin;
    }

    public GisLocation getDefaultLocation() {
	LogFacesPlugin plugin = getPlugin();
	if (plugin==null)
	    return new GisLocation();
	try {
	    // Called with no events and no arguments. The response's string form must be a JSON object
	    // with lat and lon, or the catch falls back to the default location.
	    Object response = plugin.handleEvents(null, null);
	    Map<String, Object> data = gson.fromJson(response.toString(), Map.class);
	    return new GisLocation(data);
	} catch(Exception e) {
	    return new GisLocation();
	}
    }

    /**
     * Mutates the passed collection: local addresses are removed from ips itself, so callers see
     * the filtered collection afterwards.
     */
    public Set<GisLocation> resolve(Collection<String> ips, boolean refresh) {
	Set<GisLocation> locations = Sets.newHashSet();
	LogFacesPlugin plugin = getPlugin();
	if (plugin==null)
	    return locations;
	// Iterates over a copy so entries can be removed from ips inside the loop without a
	// ConcurrentModificationException.
	for (String ip : Lists.newArrayList(ips)){
	    //drop local addresses before lookup
	    try {
		InetAddress address = InetAddress.getByName(ip);
		if (address.isSiteLocalAddress() || address.isLoopbackAddress() ||
			address.isAnyLocalAddress() || address.isLinkLocalAddress())
		    ips.remove(ip);
	    }catch(Exception e) {}
	}
	try {
	    Map<String, String> args = Maps.newHashMap();
	    if (refresh)
		args.put("refresh", "true");
	    args.put("ips", StringUtils.join(ips, ","));
	    // The reply is cast to a list of JSON object strings, one per location. A wrong type or a
	    // parse error is logged, and the locations collected so far are returned.
	    List<String> list = (List<String>) plugin.handleEvents(null, args);
	    for (String string : list){
		Map<String, Object> data = gson.fromJson(string, Map.class);
		locations.add(new GisLocation(data));
	    }
	    return locations;
	} catch (Exception e) {
	    log.error(e.getMessage(), e);
	}
	return locations;
    }
    
    /**
     * Runs the plugin on the whole event list first, then reads each event's gis.location
     * property. Locations found in several events merge, because GisLocation compares by position.
     */
    public Set<GisLocation> resolve(List<LogEvent> model, boolean refresh) {
	Set<GisLocation> locations = Sets.newHashSet();
	LogFacesPlugin plugin = getPlugin();
	if (plugin==null)
	    return locations;
	try {
	    Map<String, String> args = Maps.newHashMap();
	    if (refresh)
		args.put("refresh", "true");
	    plugin.handleEvents(model, args);
	    for (LogEvent event : model){
		List<GisLocation> list = event2locations(event);
		locations.addAll(list);
	    }
	    return locations;
	} catch (Exception e) {
	    log.error(e.getMessage(), e);
	}
	return locations;
    }
    
    /**
     * Parses the gis.location property as a JSON array of objects. A missing property gives an
     * empty list. A parse error, or an entry lacking lat or lon, ends the loop and returns the
     * entries read before it.
     */
    public List<GisLocation> event2locations(LogEvent event) {
	List<GisLocation> locations = Lists.newArrayList();
	try {
	    String string = event.getProperties().get("gis.location");
	    if (string!=null){
		List<Map<String, Object>> data = gson.fromJson(string, List.class);
		for (Map<String, Object> location : data)
		    locations.add(new GisLocation(location));
		return locations;
	    }
	} catch(Exception e) {}
	return locations;
    }

    
    public double getLastLat() {
	return lastLat;
    }

    public void setLastLat(double lastLat) {
	this.lastLat = lastLat;
    }

    public double getLastLon() {
	return lastLon;
    }

    public void setLastLon(double lastLon) {
	this.lastLon = lastLon;
    }

    public int getLastZoom() {
	return lastZoom;
    }

    public void setLastZoom(int lastZoom) {
	this.lastZoom = lastZoom;
    }
}
