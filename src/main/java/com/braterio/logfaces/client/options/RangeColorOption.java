/*
 * Maps an integer to a color through a list of threshold and color pairs. Each pair is shown as a
 * row with a threshold text field and a color swatch. Clicking the swatch opens a color dialog
 * that replaces the pair's color at once, while the no-argument save copies the typed thresholds
 * and swatch colors back into the pairs. Persistence writes one "range" child per pair, with the
 * color stored as "r,g,b" text. getColor sorts this list in place by threshold and returns the
 * color of the highest threshold the value exceeds.
 */
package com.braterio.logfaces.client.options;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.model.EventStyles;
import org.springframework.util.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;

public class RangeColorOption implements Option{
	
	
	private String title;
	private String name;
	/**
	 * Each pair holds references to its own widgets, so save still reads the right fields after
	 * getColor has reordered the list.
	 */
	private List<RangeColor> ranges;
	private static Logger log = LogManager.getLogger(RangeColorOption.class);
	
	public RangeColorOption() {	}
	
	/**
	 * Creates size pairs, each with threshold 0 and the default foreground color.
	 */
	public RangeColorOption(String name,String title,int size) {
		this.name=name;
		this.title=title;
		ranges=Lists.newArrayList();
		for (int i = 0; i < size; i++) {
			ranges.add(new RangeColor());
		}
	}

	@Override
	public void load(IMemento memento) {
		this.name = memento.getString("name");
		this.title = memento.getString("title");
		this.ranges=Lists.newArrayList();
		
		for(IMemento m:memento.getChildren("range")) {
			RangeColor rc = new RangeColor();
			rc.threshold = m.getInteger("threshold");
			// The color text is split on commas into red, green and blue, so "10,20,30" gives red
			// 10, green 20 and blue 30.
			String[] split = StringUtils.tokenizeToStringArray(m.getString("color"), ",");
			Color color = new Color(null,Integer.parseInt(split[0]),Integer.parseInt(split[1]),Integer.parseInt(split[2]));
			rc.color=color;
			ranges.add(rc);
		}
		 
	}

	@Override
	public void save(IMemento parent) {
		IMemento m = parent.createChild("option");
		m.putString("class", getClass().getName());
		m.putString("name", name);
		m.putString("title", title);
		for(RangeColor rc:ranges) {
			IMemento rm = m.createChild("range");
			rm.putInteger("threshold", rc.threshold);
			rm.putString("color",String.format("%d,%d,%d", rc.color.getRed(),rc.color.getGreen(),rc.color.getBlue()));
		}
				
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Composite renderComposite(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.horizontalSpacing = 5;
		gridLayout.verticalSpacing = 0;
		content.setLayout(gridLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		content.setLayoutData(data);
		
		Label title = new Label(content, SWT.WRAP);
		title.setText(this.title);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER
				| GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		title.setLayoutData(data);
		title.setFont(parent.getFont());
		
		for(final RangeColor rc:ranges){ 
			final Composite composite = new Composite(content,SWT.NONE);
			composite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
			GridLayout layout = new GridLayout();
			layout.numColumns=3;
			composite.setLayout(layout);
			Label label = new Label(composite,SWT.WRAP);
			label.setText("Higher than:");
			label.setLayoutData(new GridData(SWT.BEGINNING,SWT.FILL,false,false,1,1));
			label.setFont(parent.getFont());
			
			rc.input = new Text(composite,SWT.BORDER);
			rc.input.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,1,1));
			rc.input.setText(""+rc.threshold);
			GridData gd = new GridData(GridData.END,GridData.CENTER,false,false,1,1);
			gd.widthHint=24;
			gd.heightHint=24;
			rc.colorPicker = new Label(composite,SWT.NONE);
			rc.colorPicker.setToolTipText("click to change the foreground color");
			rc.colorPicker.setLayoutData(gd);
			rc.colorPicker.setBackground(rc.color);
			final RangeColor frc=rc;
			rc.colorPicker.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					handleColor(parent,frc);
				}
			});
		}
		
		
		
		return content;
	}

	@Override
	public void save() {
		// A threshold that does not parse is logged. Because the color is read after the
		// threshold, that pair keeps both its old threshold and its old color.
		for(RangeColor rc:ranges) {
			try {
				rc.threshold=Integer.parseInt(rc.input.getText());
				rc.color=rc.colorPicker.getBackground();
			} catch (Exception e) {
				log.error(e.getMessage(),e);
			}
		}
	}
	private void handleColor(Composite parent,RangeColor rc) {
		ColorDialog dlg = new ColorDialog(parent.getShell());
		dlg.setRGB(rc.color.getRGB());
		RGB rgb = dlg.open();
		if(rgb==null) return;
		Color old = rc.color;
		rc.color=new Color(null,rgb);
		rc.colorPicker.setBackground(rc.color);
		// The replaced color is disposed unless it is the shared EventStyles.FG_LFS instance that
		// every new pair starts with.
		if(old!=EventStyles.FG_LFS && !old.isDisposed()) old.dispose();
	}
	
	/**
	 * @return the color matching the value
	 */
	public Color getColor(int value) {
		// A value that is not above any threshold gets this default foreground color.
		Color color = EventStyles.FG_LFS;
		//need to sort first...
		Collections.sort(ranges, new Comparator<RangeColor>() {

			@Override
			public int compare(RangeColor rc1, RangeColor rc2) {
				return rc1.threshold-rc2.threshold;
			}
			
		});
		// With thresholds 10 and 50, a value of 60 passes both and ends with the color of 50. A
		// value of 50 passes only 10, since the test is strictly greater. A value of 5 passes none
		// and keeps the default.
		for(RangeColor rc:ranges) {
			if(value>rc.threshold) {
				color=rc.color;
			}
		}
		return color;
	}
	
	/**
	 * Holds one threshold and color pair, plus the input field and swatch label that
	 * renderComposite creates for it; the widgets stay null until then.
	 */
	class RangeColor {
		int threshold;
		Text input;
		Label colorPicker;
		Color color=EventStyles.FG_LFS;
	}
	
}
