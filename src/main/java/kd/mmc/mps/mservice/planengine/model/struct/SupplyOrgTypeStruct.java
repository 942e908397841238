/*
 * Holds org supply entries keyed by string together with a default flag; the map starts empty so
 * entries can be put straight away, and setMap replaces it outright.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SupplyOrgTypeStruct implements Serializable {


	private static final long serialVersionUID = -21787747983955060L;
	private Boolean isDefault;

	private Map<String, OrgSupplyStruct> map=new HashMap<String, OrgSupplyStruct>();

	/**
	 * Boxed Boolean, so this returns null, not false, until setIsDefault runs.
	 */
	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	public Map<String, OrgSupplyStruct> getMap() {
		return map;
	}

	public void setMap(Map<String, OrgSupplyStruct> map) {
		this.map = map;
	}

	

}
