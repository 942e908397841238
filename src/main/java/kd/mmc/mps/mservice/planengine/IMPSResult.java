/*
 * Holds a single int count of the data a step produced.
 */
package kd.mmc.mps.mservice.planengine;

public interface IMPSResult {

    /**
     * 设置数据结果数量
     */
    void setDataAmount(int dataAmount);

    /**
     * 获取结果数量
     */
    int getDataAmount();
}
