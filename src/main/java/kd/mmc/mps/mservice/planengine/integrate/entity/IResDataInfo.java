/*
 * Contract that returns four long resource-type ids; implementers supply the values, and it holds
 * no logic.
 */
package kd.mmc.mps.mservice.planengine.integrate.entity;

public interface IResDataInfo {

    /**
     * 需求类型
     */
    long getRequireResId();

    /**
     * 供应类型
     */
    long getSupplyResId();

    /**
     * 物料清单类型
     */
    long getBomResId();

    /**
     * 需求转供应类型
     */
    long getR2STransId();

}
