package kd.mmc.mps.mservice.planengine;

import kd.mmc.mps.common.enums.EnvCfgItem;

/**
 * 系统配置项提供者接口
 */
public interface IMPSSysConfigProvider {

    /**
     * 加载模型各项配置信息
     */
    void load();

    /**
     * 获取配置项
     *
     * @param item 缓存配置项
     * @return T
     */
    <T> T getCfgValue(EnvCfgItem item);
}
