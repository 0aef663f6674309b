/*
 * Shared singleton that finds files by name in a list of indexed files and caches resolved
 * locations keyed by file name. The index and the cache are independent: init replaces the file
 * list, and clearCache empties only the location map.
 */
package com.braterio.logfaces.client.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("nls")
public class SourceIndexModel {
	private static SourceIndexModel instance;

	private List<File> index = Lists.newArrayList();
	private Map<String, UrlVO> urls = Maps.newHashMap();

	private static Logger log = LogManager.getLogger(SourceIndexModel.class);

	private SourceIndexModel() {
	}

	public static SourceIndexModel getInstance() {
		if (instance == null)
			instance = new SourceIndexModel();
		return instance;
	}

	/**
	 * The list is stored as given, not copied. It must not be null, because getFiles iterates over
	 * it.
	 */
	public void init(List<File> list) {
		this.index = list;
	}

	/**
	 * An indexed file matches when its name equals either the whole argument or the argument's
	 * last path component. For example, "src/a/Foo.java" matches any indexed Foo.java in any
	 * directory. An exception on one file is logged and the search goes on.
	 */
	public List<File> getFiles(final String fileName) {
		List<File> ret = new ArrayList<>();
		if (fileName == null || fileName.length() == 0)
			return ret;
		File theFile = new File(fileName);
		for (File file : index) {
			try {
				if (file.getName().equals(fileName)
						|| file.getName().equals(theFile.getName()))
					ret.add(file);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return ret;
	}
	
	/**
	 * A null name or location is ignored, and caching the same name again replaces the earlier
	 * location.
	 */
	public void cacheLocation( final String fileName, final UrlVO location ) {
		if( fileName == null || location == null )
			return;
		urls.put(fileName, location);
	}
	
	public void clearCache() {
		urls.clear();
	}
	
	public UrlVO getLocation(final String fileName) {
		return urls.get(fileName);
	}
}
