/*
 * Describes one material-info query: the entity to read, the comma-separated fields to select, the
 * organization and material id sets, a key string, and whether the data is plan info. The
 * constructor splits and trims the field string into a list once. setSelectFields changes only the
 * raw string, so getFieldList keeps returning the constructor's split.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class MaterialInfoStruct {

    private String selectFields;
    private String materialInfoEntity;
    private Set<Long> orgIds;
    private Set<String> materialIds;
    private String redisMpKey;
    private boolean isPlanInfo = false;
    private List<String> fieldList;

    public MaterialInfoStruct(String materialInfoEntity, String redisMpKey, String selectFields, Set<Long> orgIds, Set<String> materialIds) {
        this.materialInfoEntity = materialInfoEntity;
        this.redisMpKey = redisMpKey;
        this.selectFields = selectFields;
        // The sets are stored as given, so later changes by the caller show up here.
        this.orgIds = orgIds;
        this.materialIds = materialIds;
        // For example, "id, name ,number" becomes [id, name, number], and an empty string gives a
        // list holding one empty string. selectFields must not be null.
        this.fieldList = Arrays.stream(selectFields.split(",")).map(String::trim).collect(Collectors.toList());
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }


    public String getMaterialInfoEntity() {
        return materialInfoEntity;
    }

    public void setMaterialInfoEntity(String materialInfoEntity) {
        this.materialInfoEntity = materialInfoEntity;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<String> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(Set<String> materialIds) {
        this.materialIds = materialIds;
    }

    public String getRedisMpKey() {
        return redisMpKey;
    }

    public void setRedisMpKey(String redisMpKey) {
        this.redisMpKey = redisMpKey;
    }

    public boolean isPlanInfo() {
        return isPlanInfo;
    }

    public void setPlanInfo(boolean planInfo) {
        isPlanInfo = planInfo;
    }

    public List<String> getFieldList() {
        return fieldList;
    }
}
