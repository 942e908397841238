package kd.mmc.mps.mservice.planengine.enums;

/**
 * description: 资源包类型
 */
public enum ResType {
    /**
     * bom 对应 资源bentity
     */
    BOM,
    /**
     * 需求 对应 资源rentity
     */
    REQUIRE,
    /**
     * 供应 对应 资源sentity
     */
    SUPPLY,
    /**
     * 预留 对应 资源bentity
     */
    RESERVE;
}
