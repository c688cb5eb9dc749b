/*
 * Holds a sheet's list of PropDef entries; setPropDefs stores the given list itself and returns
 * this.
 */
package com.torrotix.release.rest.models.internal;

import java.util.List;

/**
 * A sheet of property definitions.
 */
public class PropSheetDef {

	public List<PropDef> propDefs;

	public PropSheetDef setPropDefs(List<PropDef> propDefs) {
		this.propDefs = propDefs;
		return this;
	}
}
