/*
 * Keeps one enum constant as a preference. The constructor or load sets the enum class and the
 * constant, and renderComposite shows every constant of that class in a read-only combo. The
 * no-argument save copies the picked entry back into the value. Persistence writes an "option"
 * child holding the name, the title, the option's own class, the constant's name and the enum
 * class name. The combo is filled from getValues and read back by index against getValues, so both
 * depend on the same declaration order of the constants.
 */
package com.braterio.logfaces.client.options;

import org.springframework.util.StringUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IMemento;

public class EnumOption<T extends Enum<T>> implements Option {

	
	/**
	 * Enum class used to list the constants and to turn a stored name back into a constant; it
	 * comes from the initial value's class or from the memento's "type" key.
	 */
	private Class<T> type;
	private String name="";
	private String title="";
	private T value;
	private Combo combo;
	
	public EnumOption(){}
	
	public EnumOption(String name, String title, T value) {
		super();
		this.name = name;
		this.title = title;
		this.value = value;
		this.type=(Class<T>) value.getClass();
	}

	@Override
	public void load(IMemento memento) {
		name=memento.getString("name");
		title=memento.getString("title");
		try {
			// Any failure in resolving the class or the constant name is caught and ignored, so
			// type and value keep whatever they held before this call.
			type=(Class<T>) Class.forName(memento.getString("type"));
			value=Enum.valueOf(type, memento.getString("value"));
		} catch (Exception e) {
		}
		
	}

	@Override
	public void save(IMemento parent) {
		IMemento m=parent.createChild("option");
		m.putString("name", name);
		m.putString("title", title);
		m.putString("class", getClass().getName());
		if(value!=null) m.putString("value", value.name());
		if(type!=null) m.putString("type", type.getName());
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

		if(StringUtils.hasText(title)) {
			Label label = new Label(content, SWT.WRAP);
			label.setText(title);
			data = new GridData(GridData.VERTICAL_ALIGN_CENTER
					| GridData.HORIZONTAL_ALIGN_FILL
					| GridData.GRAB_HORIZONTAL
					| GridData.GRAB_VERTICAL);
			label.setLayoutData(data);
			label.setFont(parent.getFont());
		}
		
		combo = new Combo(content,SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		for (T entry : getValues()) {
			combo.add(entry.toString());
		}
		
		combo.setText(value.toString());
		return content;
	}

	@Override
	public void save() {
		// There is nothing to read until renderComposite has created the combo.
		if(combo==null) return;
		int sel = combo.getSelectionIndex();
		T[] values = getValues();
		// An index of -1 means nothing is selected, and the value then stays unchanged.
		if(sel>=0 && sel<values.length) {
			value = values[sel];
		}
	}
	
	public T getValue() {
		return value;
	}

	public T[] getValues(){ 
		return type.getEnumConstants();		
	}
	
	public void setValue(T value) {
		this.value = value;
	}

}
