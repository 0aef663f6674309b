/*
 * Sizes the columns of a table from column layout data, either fixed pixel widths or weights with
 * minimums. Layout data is matched to columns by position through addColumnData. computeSize
 * reports a width wide enough for every fixed column and weight minimum. layout assigns widths
 * only on its first successful pass; setFirstTime re-arms it.
 */
package com.braterio.logfaces.client.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Custom table layout
 */
public class LfsTableLayout extends Layout {

	/**
	 * Width trim added to pixel columns, larger on carbon
	 */
	private static int COLUMN_TRIM = "carbon".equals( SWT.getPlatform() ) ? 24 : 3;

	/**
	 * Column layout data capture from user
	 */
	private List columns = new ArrayList();

	/**
	 * Only ever do this layout once on entry, reset from outside via
	 * setFirstTime
	 */
	private boolean firstTime = true;

	/**
	 * Add column data
	 * 
	 * @param column
	 *            data
	 */
	public void addColumnData(ColumnLayoutData data) {
		// Order matters: the n-th entry applies to the n-th table column.
		columns.add( data );
	}

	public Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		// When both hints are given, they are returned unchanged.
		if( wHint != SWT.DEFAULT && hHint != SWT.DEFAULT ) {
			return new Point( wHint, hHint );
		}

		Table table = (Table) composite;
		// The layout is detached while asking the table for its natural size, so the call does not
		// come back into this layout, and is then reattached.
		table.setLayout( null );
		Point result = table.computeSize( wHint, hHint, flushCache );
		table.setLayout( this );

		int count = columns.size();

		int width = 0;
		for( int i = 0; i < count; i++ ) {
			ColumnLayoutData layoutData = (ColumnLayoutData) columns.get( i );

			if( layoutData instanceof ColumnPixelData ) {
				ColumnPixelData pixelData = (ColumnPixelData) layoutData;
				// Pixel columns add their width plus trim, and weight columns add their minimum.
				// e.g. one 100-pixel column with trim (non-carbon) and a weight column with
				// minimum 50 give 153, which replaces result.x if larger.
				width = width + pixelData.width;
				if( pixelData.addTrim ) {
					width = width + COLUMN_TRIM;
				}
			}
			else {
				if( layoutData instanceof ColumnWeightData ) {
					ColumnWeightData weightData = (ColumnWeightData) layoutData;
					width = width + weightData.minimumWidth;
				}
				else {
					// Any other layout data type fails the assertion and throws.
					Assert.isTrue( false, "Unknown column layout data" );
				}
			}
		}

		if( width > result.x ) {
			result.x = width;
		}
		return result;
	}

	public void layout(Composite composite, boolean flushCache) {
		if( !firstTime ) {
			return;
		}
		Table table = (Table) composite;

		Rectangle area = table.getClientArea();
		int width = area.width;
		if( width <= 1 ) {
			// A client area of one pixel or less returns early without clearing firstTime, so a
			// later call tries again.
			return;
		}
		
		TableColumn[] tc = table.getColumns();

		// Only columns that have both layout data and a table column are sized.
		int columnCount = Math.min( columns.size(), tc.length );
		int[] widths = new int[columnCount];

		int fixedWidth = 0;
		int numberOfWeightColumns = 0;
		int totalWeight = 0;

		// First calc space occupied by fixed columns.
		for( int i = 0; i < columnCount; i++ ) {
			ColumnLayoutData layoutData = (ColumnLayoutData) columns.get( i );
			if( layoutData instanceof ColumnPixelData ) {
				ColumnPixelData colPixData = (ColumnPixelData) layoutData;
				int pixels = colPixData.width;
				if( colPixData.addTrim ) {
					pixels = pixels + COLUMN_TRIM;
				}
				widths[i] = pixels;
				fixedWidth += pixels;
			}
			else {
				if( layoutData instanceof ColumnWeightData ) {
					ColumnWeightData colWeightData = (ColumnWeightData) layoutData;
					numberOfWeightColumns++;
					totalWeight += colWeightData.weight;
				}
				else {
					Assert.isTrue( false, "Unknown column layout data" );
				}
			}
		}

		// Do we have columns that have a weighted with?

		if( numberOfWeightColumns > 0 ) {

			// Now, distribute the rest to the weighted columns.
			int rest = width - fixedWidth;
			int totalWidth = 0;
			for( int i = 0; i < columnCount; i++ ) {
				ColumnLayoutData layoutData = (ColumnLayoutData) columns.get( i );
				if( layoutData instanceof ColumnWeightData ) {
					ColumnWeightData colWeightData = (ColumnWeightData) layoutData;

					int weight = colWeightData.weight;
					// Each weight column takes its share of the space left after fixed columns,
					// floored, and is raised to its minimum if needed. e.g. width 500, a 100-pixel
					// column with trim (103) and weights 1 and 2 leave 397, which gives 132 and
					// 264.
					int pixels = totalWeight == 0 ? 0 : weight * rest / totalWeight;
					if( pixels < colWeightData.minimumWidth ) {
						pixels = colWeightData.minimumWidth;
					}
					totalWidth = totalWidth + pixels;
					widths[i] = pixels;
				}
			}

			// Distribute any remaining pixels to columns.
			int diff = rest - totalWidth;
			int col = 0;
			while( diff > 0 ) {
				if( col == columnCount ) {
					col = 0;
				}
				ColumnLayoutData layoutData = (ColumnLayoutData) columns.get( col );
				if( layoutData instanceof ColumnWeightData ) {
					widths[col]++;
					diff--;
				}
				col++;
			}
		}
		// Cleared before widths are applied, so later layout calls leave the user's column widths
		// alone until setFirstTime.
		firstTime = false;
		for( int i = 0; i < widths.length; i++ ) {
			tc[i].setWidth( widths[i] );
		}
	}

	/**
	 * Lets the next layout call recompute and reapply all column widths.
	 */
	public void setFirstTime() {
		firstTime = true;
	}

}
