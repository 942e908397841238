/*
 * Mutable holder for one replacement case: a strategy string, a method string, a material string,
 * a single requirement row and a list of requirement rows. Every field starts null and is stored
 * as given, so the list is shared with whoever set it.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.util.List;

import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;

public class ReplaceData {

    private String replaceStra;
    private String replaceMethod;
    private String material;
    /**
     * Holds a single row, kept separately from dataList. Nothing here links the two.
     */
    private RequireRowData requireRowData;

    private List<RequireRowData> dataList;

    public String getReplaceStra() {
        return replaceStra;
    }

    public void setReplaceStra(String replaceStra) {
        this.replaceStra = replaceStra;
    }

    public String getReplaceMethod() {
        return replaceMethod;
    }

    public void setReplaceMethod(String replaceMethod) {
        this.replaceMethod = replaceMethod;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public RequireRowData getRequireRowData() {
        return requireRowData;
    }

    public void setRequireRowData(RequireRowData requireRowData) {
        this.requireRowData = requireRowData;
    }

    public List<RequireRowData> getDataList() {
        return dataList;
    }

    public void setDataList(List<RequireRowData> dataList) {
        this.dataList = dataList;
    }
}
