/*
 * Holds one material in a substitution set: the material id with its auxiliary property, its
 * priority, its demand row and a map of substitute demand rows keyed by string, plus the
 * substitution mode, ratio split flag, in-group class and ratio. Callers fill it through the
 * five-argument or empty constructor and the setters, and any setting they skip keeps its field
 * default. clone copies every field through the private full constructor, and hashCode is built
 * from material, auxiliary property and priority.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Objects;

import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;

/**
 * 替代物料
 */
public class ReplaceMaterialStruct implements Serializable,Cloneable{

	private static final long serialVersionUID = 1L;
	//优先级
	private Integer priority;
	// 主原料Id
	private String material;
	// 正常辅助属性Id
	private Long materialAuxproperty = 0L;
	// 主原料需求信息
	private RequireRowData requireRowData;
	// 替代方式
	private String replaceMethod = "B";
	// 是否分比例替换
	private boolean isRatioSplit = false;
    // 组内替代等级
	private String groupRepClass = "A";
	// 替代比例
	private BigDecimal replaceRatio = BigDecimal.ZERO;
	// 替代物料集
	private HashMap<String,RequireRowData> repMaterials;
	// 默认标记主原料
   private boolean isMarkMainMaterial = true;

	public boolean isMarkMainMaterial() {
		return isMarkMainMaterial;
	}

	public void setMarkMainMaterial(boolean markMainMaterial) {
		isMarkMainMaterial = markMainMaterial;
	}

	public String getReplaceMethod() {
		return replaceMethod;
	}

	public void setReplaceMethod(String replaceMethod) {
		this.replaceMethod = replaceMethod;
	}

	public RequireRowData getRequireRowData() {
		return requireRowData;
	}

	public void setRequireRowData(RequireRowData requireRowData) {
		this.requireRowData = requireRowData;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public String getMaterial() {
		return material;
	}

	public void setMaterial(String material) {
		this.material = material;
	}

	public HashMap<String, RequireRowData> getRepMaterials() {
		return repMaterials;
	}

	public void setRepMaterials(HashMap<String, RequireRowData> repMaterials) {
		this.repMaterials = repMaterials;
	}


	public Long getMaterialAuxproperty() {
		return materialAuxproperty;
	}

	public void setMaterialAuxproperty(Long materialAuxproperty) {
		this.materialAuxproperty = materialAuxproperty;
	}

	public boolean isRatioSplit() {
		return isRatioSplit;
	}

	public void setRatioSplit(boolean ratioSplit) {
		isRatioSplit = ratioSplit;
	}

	public BigDecimal getReplaceRatio() {
		return replaceRatio;
	}

	public void setReplaceRatio(BigDecimal replaceRatio) {
		this.replaceRatio = replaceRatio;
	}

	public String getGroupRepClass() {
		return groupRepClass;
	}

	public void setGroupRepClass(String groupRepClass) {
		this.groupRepClass = groupRepClass;
	}

	/**
	 * Sets only the identity and demand fields, so replaceMethod stays "B", groupRepClass "A",
	 * replaceRatio zero, isRatioSplit false and isMarkMainMaterial true; a null
	 * materialAuxproperty replaces the 0L default.
	 */
	public ReplaceMaterialStruct(Integer priority, String material, Long materialAuxproperty, RequireRowData requireRowData,
								 HashMap<String, RequireRowData> repMaterials) {
		this.priority = priority;
		this.material = material;
		this.materialAuxproperty = materialAuxproperty;
		this.requireRowData = requireRowData;
		this.repMaterials = repMaterials;
	}

	/**
	 * Private and called only by clone, so that settings the public constructor leaves at their
	 * defaults also carry over to the copy.
	 */
	private ReplaceMaterialStruct(Integer priority, String material, Long materialAuxproperty, RequireRowData requireRowData,
								  String replaceMethod, boolean isRatioSplit, BigDecimal replaceRatio, HashMap<String, RequireRowData> repMaterials,
								  boolean isMarkMainMaterial, String groupRepClass) {
		this.priority = priority;
		this.material = material;
		this.materialAuxproperty = materialAuxproperty;
		this.requireRowData = requireRowData;
		this.replaceMethod = replaceMethod;
		this.isRatioSplit = isRatioSplit;
		this.replaceRatio = replaceRatio;
		this.repMaterials = repMaterials;
		this.isMarkMainMaterial = isMarkMainMaterial;
		this.groupRepClass = groupRepClass;
	}

	/**
	 * Leaves priority, material, requireRowData and repMaterials null until their setters run;
	 * materialAuxproperty starts at 0L.
	 */
	public ReplaceMaterialStruct() {
	}

	@Override
	public ReplaceMaterialStruct clone(){
		// The copy shares the same RequireRowData and repMaterials map objects with the original,
		// so changing a demand row or adding to the map through either instance shows in both;
		// only the field references themselves are independent.
		ReplaceMaterialStruct copy = new ReplaceMaterialStruct(this.priority,this.material,this.materialAuxproperty,
				this.requireRowData,this.replaceMethod,this.isRatioSplit,this.replaceRatio,this.repMaterials,
				this.isMarkMainMaterial,this.groupRepClass);
		return copy;
	}

	/**
	 * Objects.hash accepts null fields, so an instance with no priority or material set still
	 * hashes, and two instances with the same material, auxiliary property and priority hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(material, materialAuxproperty, priority);
	}

	/**
	 * Delegates to Object.equals, so equality is reference identity and a clone never equals its
	 * source even though both give the same hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
}
