/*
 * A named column set whose column choice is held as one long and handed out as a BitSet through
 * Utils. It reads and writes a "set" memento child with "name" and "mask" string attributes.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.utils.Utils;

import java.util.BitSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.ui.IMemento;

/**
 * Column set VO.
 */
public class ColumnSetVO implements Persistent {

	private String		name	= "";

	private long		mask;

	private static Logger log	= LogManager.getLogger(ColumnSetVO.class);

	/**
	 * Constructor.
	 *
	 * @param name
	 *            name
	 * @param mask
	 *            mask
	 */
	public ColumnSetVO(String name, long mask) {
		this.name = name;
		this.mask = mask;
	}

	/**
	 * Constructor.
	 *
	 * @param memento
	 *            memento
	 */
	public ColumnSetVO(IMemento memento) {
		load(memento);
	}

	/**
	 * @see com.braterio.logfaces.client.Persistent#load(org.eclipse.ui.IMemento)
	 */
	public void load(IMemento memento) {
		try {
			name = memento.getString("name");
			// If the mask is missing or not a number, the error is logged and the object keeps the
			// name just read and its earlier mask, which is zero for one built from a memento.
			mask = Long.parseLong(memento.getString("mask"));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * @see com.braterio.logfaces.client.Persistent#save(org.eclipse.ui.IMemento)
	 */
	public void save(IMemento memento) {
		try {
			// The mask is written as decimal text so load can parse it back with Long.parseLong.
			IMemento root = memento.createChild("set");
			root.putString("name", name);
			root.putString("mask", "" + mask);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BitSet getMask() {
		return Utils.mask(mask);
	}

	public void setMask(BitSet mask) {
		this.mask = Utils.unmask(mask);
	}

}
