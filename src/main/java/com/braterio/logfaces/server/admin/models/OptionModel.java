/*
 * Holds one option row for a settings form: label, field name, value, description, optional choice
 * list and help id, plus flags for how the field is drawn. The constructors HTML-escape the
 * display, name, value and description text. Among the setters only setDescription escapes, while
 * setName, setValue, setDisplay and appendValue store text as given. The constructors chain, each
 * longer form adding helpID and then visibility to a shorter one.
 */
package com.braterio.logfaces.server.admin.models;

import java.io.File;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Misc option setting
 */
public class OptionModel {
    private String display;
    private String name;
    private String value;
    private String description;
    /**
     * Raw List, left null by the constructors that take no choices argument.
     */
    private List choices;
    private String helpID;
    private boolean password;
    private boolean textbox;
    private boolean file;
    /**
     * Options start visible unless a constructor or setVisible says otherwise.
     */
    private boolean visible = true;
    private boolean disabled;

    /**
     * A null string stays null, since StringEscapeUtils returns null for null input.
     */
    public OptionModel(String display, String name, String value, List choices, String description) {
        this.display = StringEscapeUtils.escapeHtml4(display);
        this.name = StringEscapeUtils.escapeHtml4(name);
        this.value = StringEscapeUtils.escapeHtml4(value);
        this.choices = choices;
        this.description = StringEscapeUtils.escapeHtml4(description);
    }

    public OptionModel(String display, String name, String value, List choices, String description, String helpID) {
        this(display, name, value, choices, description);
        this.helpID = helpID;
    }

    public OptionModel(String display, String name, String value, List choices, String description, String helpID, boolean visible) {
        this(display, name, value, choices, description, helpID);
        this.visible = visible;
    }

    /**
     * Choice-less form, so choices stays null.
     */
    public OptionModel(String display, String name, String value, String description) {
        this.display = StringEscapeUtils.escapeHtml4(display);
        this.name = StringEscapeUtils.escapeHtml4(name);
        this.value = StringEscapeUtils.escapeHtml4(value);
        this.description = StringEscapeUtils.escapeHtml4(description);
    }

    public OptionModel(String display, String name, String value, String description, String helpID) {
        this(display, name, value, description);
        this.helpID = helpID;
    }

    /**
     * Chains straight to the four-argument constructor rather than through the helpID one, then
     * sets helpID and visibility itself.
     */
    public OptionModel(String display, String name, String value, String description, String helpID, boolean visible) {
        this(display, name, value, description);
        this.helpID = helpID;
        this.visible = visible;
    }

    /**
     * Only the file's last path component, from File.getName(), becomes the value, e.g.
     * /etc/app/keys.jks shows as keys.jks. The file flag marks the option as a file field.
     */
    public OptionModel(String display, String name, File file, String description, String helpID) {
        this(display, name, file.getName(), description);
        this.helpID = helpID;
        this.file = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Appends to the already escaped value without escaping the suffix. A null value gives "null"
     * followed by the suffix.
     */
    public void appendValue(String suffix)
    {
        value = value + suffix;
    }


    public List getChoices() {
        return choices;
    }

    public void setChoices(List choices) {
        this.choices = choices;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Unlike the other setters, this one escapes, matching what the constructors do.
     */
    public void setDescription(String description) {
        this.description = StringEscapeUtils.escapeHtml4(description);
    }

    public String getHelpID() {
        return helpID;
    }

    public void setHelpID(String helpID) {
        this.helpID = helpID;
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isTextbox() {
        return textbox;
    }

    public void setTextbox(boolean textbox) {
        this.textbox = textbox;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isFile() {
        return file;
    }

}
