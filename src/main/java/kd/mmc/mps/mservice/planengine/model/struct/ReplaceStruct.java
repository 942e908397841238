/*
 * Groups one substitution rule: its strategy, the main material entry, the list of substitute
 * entries, the BOM entry id and rule id, flags for combination, benchmark and virtual
 * substitution, and a set of group material keys. The deprecated replaceMethod is still carried by
 * both constructors and by clone. clone deep-copies the substitute list and the main entry by
 * cloning each ReplaceMaterialStruct and copies the group set, while the strings are shared.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 物料替代实体
 */
public class ReplaceStruct implements Serializable,Cloneable{

	private static final long serialVersionUID = 1L;
	// 替代策略
	private String replaceStra;
	// 替代方式
	@Deprecated
	private String replaceMethod;
	// 替代物料
	private List<ReplaceMaterialStruct> replaceMs;
	// 主原料
	private ReplaceMaterialStruct mainReplaceM;
	// 子件分录id
	private String BOMId;
	// 替换策略id
	private String id;
	private boolean isCombination = false;
	private boolean isBenchMarkReplace = false;
	private boolean isVirReplace = false;
	/**
	 * Starts empty, so addGroupMaterials and getGroupMaterials work on an instance built by the
	 * no-argument or four-argument constructor.
	 */
	private Set<String> groupMaterials = new HashSet<>(0);

	public ReplaceStruct() {
	}

	public boolean isVirReplace() {
		return isVirReplace;
	}

	public void setVirReplace(boolean virReplace) {
		isVirReplace = virReplace;
	}


	public boolean isCombination() {
		return isCombination;
	}

	public void setCombination(boolean combination) {
		isCombination = combination;
	}

	public boolean isBenchMarkReplace() {
		return isBenchMarkReplace;
	}

	public void setBenchMarkReplace(boolean benchMarkReplace) {
		isBenchMarkReplace = benchMarkReplace;
	}

	public String getBOMId() {
		return BOMId;
	}

	public void setBOMId(String BOMId) {
		this.BOMId = BOMId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ReplaceMaterialStruct getMainReplaceM() {
		return mainReplaceM;
	}

	public void setMainReplaceM(ReplaceMaterialStruct mainReplaceM) {
		this.mainReplaceM = mainReplaceM;
	}

	public List<ReplaceMaterialStruct> getReplaceMs() {
		return replaceMs;
	}

	public void setReplaceMs(List<ReplaceMaterialStruct> replaceMs) {
		this.replaceMs = replaceMs;
	}

	public String getReplaceStra() {
		return replaceStra;
	}

	public void setReplaceStra(String replaceStra) {
		this.replaceStra = replaceStra;
	}

	@Deprecated
	public String getReplaceMethod() {
		return replaceMethod;
	}

	@Deprecated
	public void setReplaceMethod(String replaceMethod) {
		this.replaceMethod = replaceMethod;
	}

	/**
	 * Merges rather than replaces: a null argument is ignored, duplicates collapse in the set, and
	 * the held set grows in place, so a caller holding the getGroupMaterials result sees the
	 * additions.
	 */
	public void addGroupMaterials(Set<String> groups) {
		if(groups != null) {
			groupMaterials.addAll(groups);
		}
	}

	/**
	 * Returns the live set, not a copy; callers that add to it change this struct.
	 */
	public Set<String> getGroupMaterials() {
		return groupMaterials;
	}

	/**
	 * Leaves BOMId and id null, every flag false and groupMaterials empty.
	 */
	public ReplaceStruct(String replaceStra, String replaceMethod, List<ReplaceMaterialStruct> replaceMs, ReplaceMaterialStruct mainReplaceM) {
		this.replaceStra = replaceStra;
		this.replaceMethod = replaceMethod;
		this.replaceMs = replaceMs;
		this.mainReplaceM = mainReplaceM;
	}

	/**
	 * Stores the given groupMaterials set as it is; clone passes a fresh HashSet here.
	 */
	public ReplaceStruct(String replaceStra, String replaceMethod, List<ReplaceMaterialStruct> replaceMs,
						 ReplaceMaterialStruct mainReplaceM, String BOMId, String id, boolean isBenchMarkReplace,
						 Set<String> groupMaterials, boolean isVirReplace) {
		this.replaceStra = replaceStra;
		this.replaceMethod = replaceMethod;
		this.replaceMs = replaceMs;
		this.mainReplaceM = mainReplaceM;
		this.BOMId = BOMId;
		this.id = id;
		this.isBenchMarkReplace = isBenchMarkReplace;
		this.groupMaterials = groupMaterials;
		this.isVirReplace = isVirReplace;
	}

	@Override
	public ReplaceStruct clone(){
		// A null substitute list stays null in the copy; otherwise each entry is cloned into a new
		// list of the same size, so reordering or replacing entries in the copy leaves the
		// original list untouched, while the entries still share their demand rows as
		// ReplaceMaterialStruct.clone does.
		List<ReplaceMaterialStruct> cloneReps =  null;
		if(replaceMs != null) {
			cloneReps = new ArrayList<>(replaceMs.size());
			for (ReplaceMaterialStruct replaceMaterialStruct : replaceMs) {
				cloneReps.add(replaceMaterialStruct.clone());
			}
		}
		// mainReplaceM is cloned on its own, so if the original main entry is also an element of
		// replaceMs, the copy ends up with two separate objects where the original had one.
		ReplaceStruct copy = new ReplaceStruct(this.replaceStra,this.replaceMethod,cloneReps,mainReplaceM == null ? null : this.mainReplaceM.clone(), this.BOMId,this.id,this.isBenchMarkReplace
		,new HashSet<>(this.groupMaterials), isVirReplace);
		copy.isCombination = this.isCombination;
		return copy;
	}

}
