/*
 * Carries supply settings for planning: inventory supply entries and org supply groups keyed by
 * string, sets of stock types and stock statuses, a stock setup string, bodtime and a plan scope
 * id. Collections start empty and the scalars at zero or an empty string, so a fresh instance can
 * be read without null checks. The setters replace whole collections rather than merge into them.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SupplyStruct implements Serializable{


	private static final long serialVersionUID = 1L;
	
	private Map<String,InvSupplyStruct> invSupplys = new HashMap<String,InvSupplyStruct>();
	
	/**
	 * Each value is a SupplyOrgTypeStruct that holds its own map of OrgSupplyStruct, so an org
	 * supply is reached through two levels of string keys.
	 */
	private Map<String,SupplyOrgTypeStruct> orgSupplys = new HashMap<String,SupplyOrgTypeStruct>();
	
	private Set<String> stockTypes = new HashSet<String>();
	
	private Set<String> stockStatus = new HashSet<String>();
	
	private String stockSetUp="";
	
	private int  bodtime=0;
	
	/**
	 * Boxed Long starting at 0L, so setPlanScope can store null, unlike bodtime, which is a
	 * primitive int.
	 */
	private Long planScope=0L;
	
	public Long getPlanScope() {
		return planScope;
	}

	public void setPlanScope(Long planScope) {
		this.planScope = planScope;
	}

	/**
	 * Returns the live map; putting entries into it changes this struct directly, as do the other
	 * collection getters.
	 */
	public Map<String, InvSupplyStruct> getInvSupplys() {
		return invSupplys;
	}

	public void setInvSupplys(Map<String, InvSupplyStruct> invSupplys) {
		this.invSupplys = invSupplys;
	}

	public Map<String, SupplyOrgTypeStruct> getOrgSupplys() {
		return orgSupplys;
	}

	public void setOrgSupplys(Map<String, SupplyOrgTypeStruct> orgSupplys) {
		this.orgSupplys = orgSupplys;
	}

	public Set<String> getStockTypes() {
		return stockTypes;
	}

	public void setStockTypes(Set<String> stockTypes) {
		this.stockTypes = stockTypes;
	}

	public Set<String> getStockStatus() {
		return stockStatus;
	}

	public void setStockStatus(Set<String> stockStatus) {
		this.stockStatus = stockStatus;
	}

	public String getStockSetUp() {
		return stockSetUp;
	}

	public void setStockSetUp(String stockSetUp) {
		this.stockSetUp = stockSetUp;
	}

	public int getBodtime() {
		return bodtime;
	}

	public void setBodtime(int bodtime) {
		this.bodtime = bodtime;
	}
	

}
