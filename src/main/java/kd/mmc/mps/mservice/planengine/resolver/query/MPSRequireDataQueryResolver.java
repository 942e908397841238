/*
 * Collects summary data from the requirement query rows and writes it to the MPS cache. prepare
 * finds the needed column positions, then visitRow is called once for each row. Each row can add a
 * configured-code/org pair, a track number and, for independent requirements, a product under its
 * material. finish writes these sets and the row count under sub keys built from the event message
 * id and model id. Products are grouped only across consecutive rows of the same material. A
 * material that shows up again later starts a new set and is flushed again under the same key.
 */
package kd.mmc.mps.mservice.planengine.resolver.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashSet;
import java.util.Set;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * 需求数据查询.<br>
 */
public class MPSRequireDataQueryResolver extends AbstractMPSResDataQueryResolver {

    public MPSRequireDataQueryResolver() {
        prefix = "require-";
    }

    /**
     * Built on the first call and then returned unchanged, so the ctx argument never affects the
     * result; only the material column is declared as a key column.
     */
    private Set<String> cols;

    @Override
    protected Set<String> getMetaKeyCols(IMPSEnvProvider ctx) {
        if (cols == null) {
            cols = new HashSet<>();
            cols.add("entryentity.material");
            return cols;
        } else {
            return cols;
        }
    }

    @Override
    protected String getMetricsScene() {
        return "require_data_query";
    }

    /**
     * Counts every visited row, including rows that none of the collectors keep.
     */
    private int rowCount = 0;
    /**
     * Column positions filled by prepare; every collector checks for a negative index and skips
     * its work when a column it needs is absent.
     */
    private int configIdx;
    private int trackIdx;
    private int orgIdx;
    private int dependIdx;
    private int productIdx;
    private int supBillIdIdx;
    private int materialIdx;
    /**
     * Entries look like "configuredCode-org", for example code 1001 with org 7 gives "1001-7";
     * being a set, repeated pairs are stored once.
     */
    private final Set<String> configs = new HashSet<>(16);
    private final Set<Long> tracks = new HashSet<>(16);
    /**
     * Material whose products are currently held in products; null until the first usable
     * independent row.
     */
    private String lastMaterial = null;
    // 此缓存中仅记录独立需求的物料.
    private final Set<String> allRowKeys = new HashSet<>(4);
    /**
     * Products of lastMaterial only; cleared whenever the material changes.
     */
    private final Set<String> products = new HashSet<>(4);

    /**
     * Must run before any visitRow, because until then every index is 0 and would point at the
     * first column.
     */
    @Override
    protected void prepare(String[] metas) {
        configIdx = getRowIndex(metas, DefaultField.RequireField.CONFIGUREDCODE.getName());
        trackIdx = getRowIndex(metas, DefaultField.RequireField.TRACKNUMBER.getName());
        orgIdx = getRowIndex(metas, DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        dependIdx = getRowIndex(metas, DefaultField.RequireField.ISDEPENDENT.getName());
        productIdx = getRowIndex(metas, DefaultField.RequireField.PRODUCT.getName());
        supBillIdIdx = getRowIndex(metas, DefaultField.RequireField.SUPPLYBILLID.getName());
        materialIdx = getRowIndex(metas, DefaultField.RequireField.MATERIAL.getName());
    }

    @Override
    protected void visitRow(Object[] r) {
        rowCount++;
        collectConfig(r);
        collectTrack(r);
        collectIndependentRequire(r);
    }

    private void collectConfig(Object[] r) {
        // Both the configured code and the org column are required; a row is kept only when both
        // convert to values above zero.
        if (configIdx < 0 || orgIdx < 0) {
            return;
        }

        // Values that are absent or cannot be converted fall back to 0L and are then rejected by
        // the positive check.
        Long v = MPSUtil.convert(r[configIdx], 0L);
        Long org = MPSUtil.convert(r[orgIdx], 0L);
        if (v > 0 && org > 0) {
            configs.add(v.toString() + '-' + org);
        }
    }

    private void collectTrack(Object[] r) {
        if (trackIdx < 0) {
            return;
        }

        // The same 0L fallback applies here, so only positive track numbers are collected.
        Long v = MPSUtil.convert(r[trackIdx], 0L);
        if (v > 0) {
            tracks.add(v);
        }
    }

    private void collectIndependentRequire(Object[] r) {
        // All four columns must exist; otherwise no product grouping happens at all.
        if (dependIdx < 0 || productIdx < 0 || supBillIdIdx < 0 || materialIdx < 0) {
            return;
        }

        // 非独立需求，直接返回.
        if (MPSUtil.convert(r[dependIdx], false) == false) {
            return;
        }
        // Read as strings with "0" as fallback, so a missing material or product is rejected by
        // the null-or-zero test below.
        String material = MPSUtil.convert(r[materialIdx], "0");
        String product = MPSUtil.convert(r[productIdx], "0");
        if (DynamicObjDataUtil.isNullStringOr0Long(material) || DynamicObjDataUtil.isNullStringOr0Long(product)) {
            return;
        }

        // For materials arriving as A, A, B, the switch to B flushes A's products {p1, p2}, clears
        // the set and makes B current.
        if (lastMaterial == null || !lastMaterial.equals(material)) {
            // Must come before the clear and before lastMaterial changes, because the flush writes
            // the current products under the old material's key.
            flushProductCache();
            products.clear();
            lastMaterial = material;
        }
        products.add(product);
    }

    private void flushProductCache() {
        // Nothing is written for an empty set or before the first material has been seen.
        if (products.isEmpty() || lastMaterial == null) {
            return;
        }
        MPSCacheManager.getInst().putSubData(this.ctx, "independ_to_require" + lastMaterial, MPSRuntimeConsts.getDataKey(event.getMessageId(), modelId, ""),
                JSON.toJSONString(products, SerializerFeature.DisableCircularReferenceDetect));
        // Records every material that was flushed, so finish can publish the full list of
        // per-material keys.
        allRowKeys.add(lastMaterial);
    }

    @Override
    protected void finish() {
        // Config and track sets are written even when they are empty; the row count goes through
        // putData keyed by message id and model id.
        MPSCacheManager.getInst().putSubData(ctx, MPSRuntimeConsts.getRequireConfigKey(ctx.getMPSContextId()), MPSRuntimeConsts.getDataKey(event.getMessageId(), modelId, ""),
                JSON.toJSONString(configs));
        MPSCacheManager.getInst().putSubData(ctx, MPSRuntimeConsts.getRequireTrackKey(ctx.getMPSContextId()), MPSRuntimeConsts.getDataKey(event.getMessageId(), modelId, ""), JSON.toJSONString(tracks));
        MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getRowCountKey(event.getMessageId(), modelId), JSON.toJSONString(rowCount));
        // 按物料收集所有行key.
        flushProductCache();
        // The list of material keys is written only when at least one material was flushed.
        if (!allRowKeys.isEmpty()) {
            MPSCacheManager.getInst().putSubData(this.ctx, "independ_to_require_allrowkeys", MPSRuntimeConsts.getDataKey(event.getMessageId(), modelId, ""),
                    JSON.toJSONString(allRowKeys, SerializerFeature.DisableCircularReferenceDetect));
        }
    }
}
