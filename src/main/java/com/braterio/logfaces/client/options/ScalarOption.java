/*
 * Keeps one preference value as a string and shows it under its title in a single text field. The
 * no-argument save copies the field's text back, but only after renderComposite has created the
 * field. Typed setters and getters convert numbers to and from that string. Persistence stores the
 * name, title, value and the option's class in an "option" child.
 */
package com.braterio.logfaces.client.options;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;

/**
 * a scalar option to save and restore a value
 *
 */
public class ScalarOption implements Option{

	
	private String name="";
	private String title="";
	private String value="";
	private Text input;
	
	public ScalarOption(){}
	
	/**
	 * Stores value.toString() with an empty title, so an Integer 5 is held as "5".
	 */
	public ScalarOption(String name,Object value) {
		super();
		this.name = name;
		this.title="";
		this.value = value.toString();
	}
	
	public ScalarOption(String name, String title, String value) {
		super();
		this.name = name;
		this.title = title;
		this.value = value;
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
	public void load(IMemento memento) {
		name = memento.getString("name");
		title = memento.getString("title");
		value = memento.getString("value");
	}

	@Override
	public void save(IMemento parent) {
		IMemento m = parent.createChild("option");
		m.putString("class", getClass().getName());
		m.putString("name",name);
		m.putString("title",title);
		m.putString("value",value);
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

		Label label = new Label(content, SWT.WRAP);
		label.setText(title);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER
				| GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		label.setLayoutData(data);
		label.setFont(parent.getFont());

		this.input = new Text(content, SWT.BORDER);
		this.input.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.input.setText(value);
		return content;
	}

	@Override
	public void save() {
		// Before renderComposite runs there is no field, and the current value is kept.
		if(input==null) return;
		this.value=input.getText();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * sets the integer value for this scalar
	 */
	public void setValue(int ivalue) {
		// Stores the decimal text, for example 7 becomes "7", which getInt reads back unchanged.
		this.value = Integer.toString(ivalue);
	}
	
	/**
	 * sets the double value for this scalar
	 */
	public void setValue(double dvalue) {
		this.value = Double.toString(dvalue);
	}
	

	/**
	 * Returns def when the stored text is not a whole number: "42" gives 42, while "4.2" or a null
	 * value give def.
	 */
	public int getInt(int def) {
		try {
			return Integer.parseInt(value);	
		} catch (Exception e) {
		}
		return def;
	}

	/**
	 * Uses the same fallback as getInt, but "4.2" parses here to 4.2 and "42" to 42.0.
	 */
	public double getDouble(double def) {
		try {
			return Double.parseDouble(value);	
		} catch (Exception e) {
		}
		return def;
	}
}
