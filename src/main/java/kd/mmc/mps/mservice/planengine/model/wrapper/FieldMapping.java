/*
 * Describes how one field maps from a source name (from) to a target name (to) in the plan engine.
 * It carries optional Expr formulas for validity and value, flags that mark metric fields,
 * conversion and formula settings, and two match switches. It holds state only: every value goes
 * through plain accessors, and each boolean stays false until its setter runs.
 */
package kd.mmc.mps.mservice.planengine.model.wrapper;

import kd.mmc.mps.mservice.planengine.fomula.Expr;

public class FieldMapping {
    private String from;
    private String to;
    /**
     * Both formulas are null until their setters run, so readers must allow for a mapping with no
     * formula at all.
     */
    private Expr validFormula;
    private Expr valueFormula;
    private boolean isMetrics;
    private boolean isLLCMetrics;

    /**
     * The boolean accessors follow the bean pattern: the getter keeps the "is" prefix and the
     * setter drops it. For example, setRequireMergeMetrics(true) sets isRequireMergeMetrics, which
     * isRequireMergeMetrics() then returns.
     */
    private boolean isRequireMergeMetrics;
    //转换类型
    private String converttype;
    //公式配置值
    private String formulaValue;
    //柔性物料属性 值
    private String flexMetricValue;

    /** 是否空值匹配,默认空值不判等 **/
    private boolean isNullValueMatch=false;

    /** 是否包含匹配,默认否 **/
    private boolean isIncludeMatch=false;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Expr getValidFormula() {
        return validFormula;
    }

    public void setValidFormula(Expr validFormula) {
        this.validFormula = validFormula;
    }

    public Expr getValueFormula() {
        return valueFormula;
    }

    public void setValueFormula(Expr valueFormula) {
        this.valueFormula = valueFormula;
    }

    public boolean isMetrics() {
        return isMetrics;
    }

    public void setMetrics(boolean metrics) {
        isMetrics = metrics;
    }

    public boolean isLLCMetrics() {
        return isLLCMetrics;
    }

    /**
     * The parameter keeps the field's capitalised suffix, so the assignment to isLLCMetrics needs
     * no this. qualifier.
     */
    public void setLLCMetrics(boolean LLCMetrics) {
        isLLCMetrics = LLCMetrics;
    }

    public boolean isRequireMergeMetrics() {
        return isRequireMergeMetrics;
    }

    public void setRequireMergeMetrics(boolean requireMergeMetrics) {
        isRequireMergeMetrics = requireMergeMetrics;
    }

    public String getConverttype() {
        return converttype;
    }

    public void setConverttype(String converttype) {
        this.converttype = converttype;
    }

    public String getFormulaValue() {
        return formulaValue;
    }

    public String getFlexMetricValue() {
        return flexMetricValue;
    }

    public void setFlexMetricValue(String flexMetricValue) {
        this.flexMetricValue = flexMetricValue;
    }

    public void setFormulaValue(String formulaValue) {
        this.formulaValue = formulaValue;
    }

    public boolean isNullValueMatch() {
        return isNullValueMatch;
    }

    public void setNullValueMatch(boolean nullValueMatch) {
        isNullValueMatch = nullValueMatch;
    }

    public boolean isIncludeMatch() {
        return isIncludeMatch;
    }

    public void setIncludeMatch(boolean includeMatch) {
        isIncludeMatch = includeMatch;
    }
}
