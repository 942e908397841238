/*
 * Builds string cache keys for MPS plan data by joining a context id with a fixed suffix, and for
 * resource-list keys also a data source id, a data type and a cache type. Every builder shares one
 * StringBuilder per thread. Each call clears it before use and then turns it into a new String, so
 * threads never share a buffer and repeated calls on one thread reuse the same buffer.
 */
package kd.mmc.mps.mservice.plan;

import kd.bos.util.ThreadLocals;

public class MpsPlanCacheKeys {
    /**
     * 字符串分隔符
     */
    private static final String SEPARATOR = "_";

    /**
     * 线程空间StringBuilder
     */
    private static final ThreadLocal<StringBuilder> THREAD_LOCAL = ThreadLocals.create(() -> {
                // Initial capacity is 16 characters. The buffer grows when needed, and because
                // setLength(0) does not shrink it, later calls on the same thread keep the larger
                // capacity.
                return new StringBuilder(16);
            }
    );

    /**
     * 需求、计划订单数据缓存Key
     *
     * @param contextId 上下文ID
     * @return String cacheKey
     */
    public static String detailDemandDataCacheKey(Long contextId) {
        // For contextId 42 this gives "42_demand". A null contextId is appended as the text
        // "null", giving "null_demand".
        return buildCacheKey(contextId, "demand");
    }

    /**
     * 非排程计划订单数据缓存key
     *
     * @param contextId 上下文ID
     * @return String cacheKey
     */
    public static String unscheduDataChacheKey(Long contextId) {
        return buildCacheKey(contextId, "unschedu");
    }

    /**
     * 物流计划-汇总-统计缓存Key
     *
     * @param contextId 上下文ID
     * @return String cacheKey
     */
    public static String detailCountCacheKey(Long contextId) {
        return buildCacheKey(contextId, "count");
    }

    /**
     * 公共消耗数据缓存Key
     *
     * @param contextId 上下文ID
     * @return String cacheKey
     */
    public static String commonConsumptionDataCacheKey(Long contextId) {
        return buildCacheKey(contextId, "commonConsumpationData");
    }

    /**
     * 公共消耗统计缓存Key
     *
     * @param contextId 上下文ID
     * @return String cacheKey
     */
    public static String commonConsumptionCountCacheKey(Long contextId) {
        return buildCacheKey(contextId, "commonConsumpationCount");
    }

    /**
     * 返回计划资源列表发现率BOS缓存Key
     *
     * @param contextId    上下文ID
     * @param dataSourceId 数据源ID
     * @param dataType     数据源类型
     * @return String cacheKey
     */
    public static String resourceDataCacheKey(Long contextId, Long dataSourceId, String dataType) {
        // The data, count and time variants differ only in the last segment, so all three keys for
        // one context, source and type share the same prefix.
        return buildResourceDataCacheKey(contextId, dataSourceId, dataType, "data");
    }

    /**
     * 返回计划资源列表统计信息BOS缓存Key
     *
     * @param contextId    上下文ID
     * @param dataSourceId 数据源ID
     * @param dataType     数据源类型
     * @return String cacheKey
     */
    public static String resourceDataCountCacheKey(Long contextId, Long dataSourceId, String dataType) {
        return buildResourceDataCacheKey(contextId, dataSourceId, dataType, "count");
    }

    /**
     * 物流计划求解时间Key
     *
     * @param contextId    上下文ID
     * @param dataSourceId 数据源ID
     * @param dataType     数据源类型
     * @return String cacheKey
     */
    public static String resourceDataTimeCacheKey(Long contextId, Long dataSourceId, String dataType) {
        return buildResourceDataCacheKey(contextId, dataSourceId, dataType, "time");
    }

    private static String buildResourceDataCacheKey(Long contextId, Long dataSourceId, String dataType,
                                                    String cacheType) {
        StringBuilder sb = THREAD_LOCAL.get();
        // Clearing is required because the buffer still holds the last key built on this thread;
        // without it the new key would be appended to the old one.
        sb.setLength(0);
        // No separator is placed between dataSourceId and dataType. For example, contextId 7,
        // dataSourceId 3, dataType "S" and cacheType "data" give "7_3S_data".
        sb.append(contextId).append(SEPARATOR)
                .append(dataSourceId)
                .append(dataType).append(SEPARATOR)
                .append(cacheType);
        // toString copies the characters, so the returned key stays intact after the next call on
        // this thread reuses the buffer.
        return sb.toString();
    }

    private static String buildCacheKey(Long contextId, String... keys) {
        StringBuilder sb = THREAD_LOCAL.get();
        sb.setLength(0);
        sb.append(contextId);
        // A null or empty keys array yields only the context id, such as "42". Otherwise each key
        // is preceded by "_", so (42, "a", "b") gives "42_a_b".
        if (keys != null) {
            for (String key : keys) {
                sb.append(SEPARATOR).append(key);
            }
        }
        return sb.toString();
    }
}
