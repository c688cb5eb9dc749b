/*
 * Plain holder for one property definition, with public fields and void setters and no server path
 * or calls; PropSheetDef groups a list of these.
 */
package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.models.PropDefAllowedValue;

import java.util.List;

/**
 * The definition of one property: its name, type, label, default value and allowed values.
 */
public class PropDef {

	public String name;
	public String type;
	public String label;
	public String value;
	public String pattern;
	/**
	 * These are primitive booleans, so required and hidden default to false when they are never
	 * set.
	 */
	public boolean required;
	public boolean hidden;
	/**
	 * This field holds the list passed to setAllowedValues without copying it, and it stays null
	 * until that setter is called.
	 */
	public List<PropDefAllowedValue> allowedValues;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setAllowedValues(List<PropDefAllowedValue> allowedValues) {
		this.allowedValues = allowedValues;
	}
}
