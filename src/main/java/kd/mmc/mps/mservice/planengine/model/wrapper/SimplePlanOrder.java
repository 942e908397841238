/*
 * Lightweight value holder for one plan order while the plan engine works on it. It stores
 * identity (id, number, oldNumber), quantity, adjust and supply dates, an adjustment flag, an
 * exception number and message, and dimension values held as untyped Objects. The accessors only
 * read and write fields. clone() is the one method with behaviour and returns a new instance built
 * from copied field values.
 */
package kd.mmc.mps.mservice.planengine.model.wrapper;

import java.math.BigDecimal;

public class SimplePlanOrder implements Cloneable{
    private String id;
    private String number;
    private String oldNumber;
    private String exceptionNumber;
    private String exceptionMsg;
    /**
     * Quantity, dates and the flag use wrapper types, so each reads as null when never set rather
     * than defaulting to zero.
     */
    private BigDecimal qty;
    private Long adjustDate;
    private Long supplyDate;//供给日期
    private Integer adjustFlag;
    /**
     * Dimension values are typed Object, so the holder neither checks nor converts them; whatever
     * a caller stores comes back unchanged.
     */
    private Object auxProperty;
    private Object productOrgUnit;
    private Object trackNumber;
    private Object project;
    private Object supplier;
    private Object planScope;

    private Object wbs;
    public Object getSupplier() {
        return supplier;
    }

    public void setSupplier(Object supplier) {
        this.supplier = supplier;
    }

    public Object getPlanScope() {
        return planScope;
    }

    public void setPlanScope(Object planScope) {
        this.planScope = planScope;
    }

    public Object getAuxProperty() {
        return auxProperty;
    }

    public void setAuxProperty(Object auxProperty) {
        this.auxProperty = auxProperty;
    }

    public Object getProductOrgUnit() {
        return productOrgUnit;
    }

    public void setProductOrgUnit(Object productOrgUnit) {
        this.productOrgUnit = productOrgUnit;
    }

    public Object getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Object trackNumber) {
        this.trackNumber = trackNumber;
    }

    public Object getProject() {
        return project;
    }

    public void setProject(Object project) {
        this.project = project;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
    public String getExceptionNumber() {
        return exceptionNumber;
    }

    public void setExceptionNumber(String exceptionNumber) {
        this.exceptionNumber = exceptionNumber;
    }
    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getAdjustDate() {
        return adjustDate;
    }

    public void setAdjustDate(Long adjustDate) {
        this.adjustDate = adjustDate;
    }

    public Integer getAdjustFlag() {
        return adjustFlag;
    }

    public void setAdjustFlag(Integer adjustFlag) {
        this.adjustFlag = adjustFlag;
    }

    public String getOldNumber() {
        return oldNumber;
    }

    public void setOldNumber(String oldNumber) {
        this.oldNumber = oldNumber;
    }

    public Long getSupplyDate() {
        return supplyDate;
    }

    public void setSupplyDate(Long supplyDate) {
        this.supplyDate = supplyDate;
    }

    public Object getWbs() {
        return wbs;
    }

    public void setWbs(Object wbs) {
        this.wbs = wbs;
    }

    /**
     * Builds the copy with new and direct field assignment instead of super.clone(), so no
     * CloneNotSupportedException can arise and the return type narrows to SimplePlanOrder. The
     * copy is shallow: the Object-typed dimension fields point at the same instances as the
     * original, so changing such an object shows through both orders. The String, Long and Integer
     * values are immutable, so sharing them is invisible.
     */
    @Override
    public SimplePlanOrder clone() {
        SimplePlanOrder ret=new SimplePlanOrder();
        ret.id=id;
        ret.number=number;
        ret.oldNumber=oldNumber;
        ret.adjustDate=adjustDate;
        ret.adjustFlag=adjustFlag;
        ret.exceptionMsg=exceptionMsg;
        ret.exceptionNumber=exceptionNumber;
        ret.supplyDate=supplyDate;
        ret.qty=qty;
        ret.supplier=supplier;
        ret.planScope=planScope;
        ret.auxProperty=auxProperty;
        ret.productOrgUnit=productOrgUnit;
        ret.trackNumber=trackNumber;
        ret.project=project;
        ret.wbs = wbs;
        return ret;
    }
}
