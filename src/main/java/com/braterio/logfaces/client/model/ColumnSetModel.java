/*
 * Shared list of named column sets, read from and written to a memento under a "columns" child
 * holding one "set" child per entry. load replaces the list, and when that child is absent or
 * holds no sets, convert fills in four built-in sets. Callers fetch sets by position, so load
 * order decides indices.
 */
package com.braterio.logfaces.client.model;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.utils.Utils;

import java.util.BitSet;
import java.util.List;

import org.eclipse.ui.IMemento;

/**
 * Column sets model.
 */
public class ColumnSetModel implements Persistent {

	private static ColumnSetModel instance;

	private List<ColumnSetVO> model;

	/**
	 * Get instance.
	 *
	 * @return the instance
	 */
	public static ColumnSetModel getInstance() {
		if (instance == null) {
			instance = new ColumnSetModel();
		}
		return instance;
	}

	private ColumnSetModel() {
		model = Lists.newArrayList();
	}

	/**
	 * @see com.braterio.logfaces.client.Persistent#load(org.eclipse.ui.IMemento)
	 */
	public void load(IMemento memento) {
		// Clearing first makes a repeated load replace the list rather than append to it.
		model.clear();
		IMemento root = memento.getChild("columns");
		if (root == null) {
			convert();
			return;
		}
		for (IMemento m : root.getChildren("set")) {
			model.add(new ColumnSetVO(m));
		}
		if (model.isEmpty()) {
			convert();
		}
	}

	/**
	 * @see com.braterio.logfaces.client.Persistent#save(org.eclipse.ui.IMemento)
	 */
	public void save(IMemento memento) {
		IMemento root = memento.createChild("columns");
		for (ColumnSetVO vo : model) {
			vo.save(root);
		}
	}

	/**
	 * Get the column set at the index.
	 *
	 * @param index
	 *            index
	 * @return the set
	 */
	public ColumnSetVO getColumnSet(int index) {
		return model.get(index);
	}

	/**
	 * Builds the defaults as bit sets turned into longs by Utils.unmask, clearing the bits between
	 * sets; the last one sets bits 0 through 63 on top of the Normal bits.
	 */
	private void convert() {
		BitSet mask = new BitSet();
		mask.set(0);
		mask.set(3);
		mask.set(12);
		model.add(new ColumnSetVO("Brief", Utils.unmask(mask)));
		mask.clear();
		mask.set(0);
		mask.set(3);
		mask.set(4);
		mask.set(10);
		mask.set(12);
		model.add(new ColumnSetVO("Compact", Utils.unmask(mask)));
		mask.clear();
		mask.set(0);
		mask.set(1);
		mask.set(3);
		mask.set(4);
		mask.set(5);
		mask.set(10);
		mask.set(7);
		mask.set(12);
		model.add(new ColumnSetVO("Normal", Utils.unmask(mask)));
		mask.set(0, 64);
		model.add(new ColumnSetVO("Verbose", Utils.unmask(mask)));
	}

}
