/*
 * Keeps two lists of source locations, local directories and URLs, shared through getInstance and
 * persisted in a memento under a "sources" child. When that child is missing, load falls back to
 * two semicolon-separated preference values. The URL entries also supply credentials for any URL
 * they prefix. The setters raise a dirty flag when the new list differs from the current one, and
 * only setDirty lowers it again.
 */
package com.braterio.logfaces.client.model;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Persistent;
import org.springframework.util.StringUtils;

import java.net.PasswordAuthentication;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ui.IMemento;

public class SourceMappingModel implements Persistent {
	private static SourceMappingModel instance;

	private List<UrlVO> dirs = Lists.newArrayList();
	private List<UrlVO> urls = Lists.newArrayList();
	private boolean dirty;
	
	private static Logger log = LogManager.getLogger(SourceMappingModel.class);

	private SourceMappingModel() {
	}

	public static SourceMappingModel getInstance() {
		if (instance == null)
			instance = new SourceMappingModel();
		return instance;
	}

	/**
	 * Clears both lists first, so a memento without "sources" yields only what the preference
	 * fallback finds. Each stored source is sorted back into dirs or urls by isFile.
	 */
	public void load(IMemento memento) {
		this.removeAll();
		IMemento root = memento.getChild("sources"); //$NON-NLS-1$
		if (root == null) {
			// fall back to the older preference-based settings
			convert();
			return;
		}
		for (IMemento m : root.getChildren("source")) { //$NON-NLS-1$
			UrlVO vo = new UrlVO(m);
			if (vo.isFile())
				dirs.add(vo);
			else
				urls.add(vo);
		}
	}

	/**
	 * Dirs and urls are written into one "sources" child; load separates them again by isFile.
	 */
	public void save(IMemento memento) {
		IMemento root = memento.createChild("sources"); //$NON-NLS-1$
		for (UrlVO vo : dirs) {
			vo.save(root);
		}
		for (UrlVO vo : urls) {
			vo.save(root);
		}
	}

	public void removeAll() {
		dirs.clear();
		urls.clear();
	}

	public PasswordAuthentication findAuthentication(String url) {
		for (UrlVO vo : urls) {
			if (url.startsWith(vo.getUrl())) {
				if (!vo.getUserName().isEmpty() && !vo.getPassword().isEmpty()) {
					return new PasswordAuthentication(vo.getUserName(), vo.getPassword().toCharArray());
				}
			}
		}
		return null;
	}
	
	private void convert() {
		try {
			final IEclipsePreferences prefs = Application.getPrefs();
			String temp = prefs.get("lfs_source_dirs", null); //$NON-NLS-1$
			if (temp != null) {
				// tokenizeToStringArray trims each token and drops empty ones, so "a;;b" yields
				// two entries.
				String[] split = StringUtils.tokenizeToStringArray(temp, ";"); //$NON-NLS-1$
				for (String part : split) {
					dirs.add(new UrlVO(part));
				}
			}
			temp = prefs.get("lfs_source_urls", null); //$NON-NLS-1$
			if (temp != null) {
				String[] split = StringUtils.tokenizeToStringArray(temp, ";"); //$NON-NLS-1$
				for (String part : split) {
					urls.add(new UrlVO(part));
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Getters return copies, while the setters store the caller's list itself.
	 */
	public List<UrlVO> getDirs() {
		return Lists.newArrayList(dirs);
	}
	public void setDirs(List<UrlVO> list) {
		checkDirty(dirs, list);
		this.dirs = list;
	}
	public List<UrlVO> getUrls() {
		return Lists.newArrayList(urls);
	}
	public void setUrls(List<UrlVO> list) {
		checkDirty(urls, list);
		this.urls = list;
	}
	/**
	 * Compares position by position with equals, so the same elements in a different order still
	 * count as a change. It only ever sets dirty to true.
	 */
	private void checkDirty( List<UrlVO> list1, List<UrlVO> list2 ) {
		if ( list1.size() != list2.size() ) {
			dirty = true;
			return;
		}
		if( list1.isEmpty() )
			return;
		for( int i = 0; i < list1.size() ; i++ ) {
			if( !list1.get(i).equals(list2.get(i)) ) {
				dirty = true;
				return;
			}
		}
	}
	public boolean isDirty() {
		return dirty;
	}
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
