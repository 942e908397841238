package kd.mmc.mps.mservice.planengine.step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;
import kd.mmc.mps.mservice.planengine.integrate.entity.MtPlanInfoModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.model.struct.OrgSupplyStruct;
import kd.mmc.mps.mservice.planengine.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.utils.DataMatchUtils;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mmc.mps.mservice.planengine.utils.TXUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;
import kd.mpscmm.msplan.mservice.bitset.IntBitSet;

/**
 * 取进入粒子运算的物料记录
 */
public class MPSGetMPSCalcMaterialRecord extends AbstractMPSStep {
    private Map<String, Object> requireMap;
    private ColumnDatas mCol;
    private ColumnDatas orgCol;
    private Set<String> requireOrgs;
    private int defLLc;

    private Map<String, MPSBOMNode> nodeMap;

    private Set<MPSBOMNode> leafNodes;

    private Set<MPSBOMNode> internalNodes;

    @Override
    protected void innerExecute() {
        // 展开BOM
        List<Set<String>> llc2m = ctx.bomDatas().getLLC();
        Set<String> requireMaterials = new HashSet<>(ctx.bomDatas().getRequireMaterials());
        Set<String> useMaterials = new HashSet<>(16);
        nodeMap = new HashMap<>(16);
        mCol = ctx.bomDatas().getCol(DefaultField.BOMField.MATERIAL.getName());
        orgCol = ctx.bomDatas().getCol(DefaultField.BOMField.PRODUCTORGUNIT.getName());
        requireMap = new HashMap<>(2);
        requireOrgs = ctx.getRequirorgs();
        leafNodes = new HashSet<>(16);
        internalNodes = new HashSet<>(16);

        // ① 根据BOM确定叶子节点 ② 确定叶子节点的父 ③ 确定替代料叶子节点 ④ 确定替代料的父
        for (Set<String> materialIds : llc2m) {
            if (materialIds == null) {
                continue;
            }
            for (String materialId : materialIds) {
                mpsMaterialLinkCalcByExpendBom(materialId, useMaterials, requireMaterials);
            }
        }
        defLLc = llc2m.size();

        for(String requireMaterial : requireMaterials) {
            mpsMaterialLinkCalcByExpendBom(requireMaterial, useMaterials, new HashSet<>(2));
        }

        //② 找叶子节点的父
        Set<MPSBOMNode> calcNodes = getAllMPSCalcNodes();

        // 回填需求组织、物料是否进入粒子调度运算
        recordMPSCalcMaterials(calcNodes);
        try (TXHandle tx = TXUtil.requiresNew("MPSGetMPSCalcMaterialRecord_Save_" + ctx.getPlanId())) {
            try {
                deleteHistoryRecords();
                saveMPSCalcNodes(calcNodes);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }


    private void mpsMaterialLinkCalcByExpendBom(String materialId, Set<String> useMaterials, Set<String> requireMaterials) {
        if (DynamicObjDataUtil.isNullStringOr0Long(materialId)) {
            return;
        }
        requireMaterials.remove(materialId);
        Long mid = Long.parseLong(materialId);
        requireMap.put(DefaultField.RequireField.MATERIAL.getName(), mid);
        IntBitSet bomBits = mCol.getAsBitSet(requireMap, null, mid, null, false,
                idx -> ctx.bomDatas().fetchRow(idx).toMap());
        Map<String, List<Integer>> bomChildrenCache = new HashMap<>(4);
        for (String requireOrg : requireOrgs) {
            if (useMaterials.add(getComboKey(materialId, requireOrg))) {
                expandBom(null, materialId, requireOrg, useMaterials, bomBits, bomChildrenCache);
            }
        }
    }

    private void expandBom(MPSBOMNode parent, String materialId, String requireOrg, Set<String> useMaterials,
                           IntBitSet bomBits, Map<String, List<Integer>> bomChildrenCache) {
        useMaterials.add(getComboKey(materialId, requireOrg));
        Map<String, Object> rawPlanInfo = ctx.getMaterialPlanInfo(materialId, requireOrg);
        Map<String, Object> planInfo = rawPlanInfo != null ? rawPlanInfo : new HashMap<>(0);
        Long orgId = Long.parseLong(requireOrg);
        MPSBOMNode node = nodeMap.get(getComboKey(materialId, requireOrg));
        if (node != null) {
            addParent(node, parent);
            return;
        }
        node = nodeMap.computeIfAbsent(getComboKey(materialId, requireOrg),
                k -> createMPSBOMNode(orgId, Long.parseLong(materialId), planInfo));

        addParent(node, parent);
        if (!node.isExpend()) {
            // 非展开件直接作为叶子
            leafNodes.add(node);
            return;
        }

        // 虚库虚工
        if (node.getSupplyOrgIds() != null && !node.getSupplyOrgIds().isEmpty()) {
            boolean expend = false;
            for (Long supplyOrgId : node.getSupplyOrgIds()) {
                if (!requireOrg.equals(supplyOrgId.toString()) && requireOrgs.contains(supplyOrgId.toString())) {
                    expend = true;
                    expandBom(parent, materialId, supplyOrgId.toString(), useMaterials, bomBits, bomChildrenCache);
                }
            }
            if (!expend) {
                // 虚库虚工的供应组织跟需求组织一致就对于虚库虚工节点作为叶子节点
                leafNodes.add(node);
            }
            return;
        }
        // BOM走起
        requireMap.put(DefaultField.RequireField.SUPPLYORGUNIT.getName(), orgId);

        IntBitSet bom2OrgBits = orgCol.getAsBitSet(requireMap, bomBits, orgId, null, false,
                idx -> ctx.bomDatas().fetchRow(idx).toMap());
        if (bom2OrgBits.cardinate() == 0) {
            for (Iterator<Integer> i = bomBits.iterator(); i.hasNext(); ) {
                int bomIdx = i.next();
                Long bomFid = getBomId(bomIdx);
                if (ctx.bomDatas().isUsableBom(bomFid, orgId)) {
                    bom2OrgBits.set(bomIdx);
                }
            }
        }

        Set<Long> handledBomIds = new HashSet<>(16);

        for (Iterator<Integer> i = bom2OrgBits.iterator(); i.hasNext(); ) {
            int bomIdx = i.next();
            Long bomFid = getBomId(bomIdx);
            if (!handledBomIds.add(bomFid)) {
                continue;
            }
            List<Integer> bomChildren = DataMatchUtils.findBOMChildren(this.ctx, bomChildrenCache, String.valueOf(bomFid));
            if (bomChildren.isEmpty()) {
                leafNodes.add(node);
            }
            Map<Long, List<MPSBOMNode>> replacePlan2Nodes = new HashMap<>(4);

            for (Integer childIdx : bomChildren) {
                String childMaterialId = MPSUtil.convert(ctx.bomDatas()
                        .getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), childIdx), "");
                requireMap.put(DefaultField.RequireField.MATERIAL.getName(), childMaterialId);
                IntBitSet childBomBits = mCol.getAsBitSet(requireMap,
                        null, childMaterialId, null, false,
                        idx -> ctx.bomDatas().fetchRow(idx).toMap());
                expandBom(node, childMaterialId, requireOrg, useMaterials, childBomBits, bomChildrenCache);
                Long replacePlanId = MPSUtil.convert(
                        ctx.bomDatas().getValue(DefaultField.BOMField.REPLACEPLAN.getName(), childIdx), 0L);
                if (replacePlanId != null && replacePlanId > 0) {
                    MPSBOMNode childNode = nodeMap.get(getComboKey(childMaterialId, requireOrg));
                    if (null != childNode) {
                        //如果设置了替代料，需要从已生成树结构中找到替代物料的节点
                        replacePlan2Nodes.computeIfAbsent(replacePlanId,
                                k -> new ArrayList<>(4)).add(childNode);
                    }
                }
            }
            // 同一替代方案下的子项互为替代
            for (List<MPSBOMNode> sameGroup : replacePlan2Nodes.values()) {
                if (sameGroup.size() > 1) {
                    for (MPSBOMNode n1 : sameGroup) {
                        for (MPSBOMNode n2 : sameGroup) {
                            if (n1 != n2) {
                                n1.addReplaceNode(n2);
                            }
                        }
                    }
                }
            }
        }
        if (bom2OrgBits.cardinate() == 0) {
            //没有符合的bom子项,可以作为叶子节点
            leafNodes.add(node);
        }
    }

    private void addParent(MPSBOMNode node, MPSBOMNode parent) {
        if (parent != null && !parent.getMaterialId().equals(node.getMaterialId())) {
            parent.addChild(node);
        }
    }

    private Long getBomId(int bomIdx) {
        Long bomFid = MPSUtil.convert(
                ctx.bomDatas().getValue(DefaultField.BOMField.__SUPER_BOMID__.getName(), bomIdx), 0L);
        if (bomFid <= 0) {
            bomFid = MPSUtil.convert(
                    ctx.bomDatas().getValue(DefaultField.BOMField.BOMID.getName(), bomIdx), 0L);
        }
        return bomFid;
    }

    private MPSBOMNode createMPSBOMNode(Long orgId, Long mId, Map<String, Object> planInfo) {
        MPSBOMNode node = new MPSBOMNode(orgId, mId);
        String materialattr = String.valueOf(planInfo.get("materialattr"));
        String planmode = String.valueOf(planInfo.get("planmode"));
        Long supplynetwork = MPSUtil.convert(planInfo.get("supplynetwork"), 0L);
        boolean isMPSCalc = "C".equals(planmode);
        boolean isMrpCalc = "D".equals(planmode);
        node.setMPSCalc(isMPSCalc);
        if (isMrpCalc || isMPSCalc) {
            if (String.valueOf(MaterialAttribute.STORAGEPART.getValue()).equals(materialattr)) {
                //虚库虚工,取供应网络中的供应组织
                Set<Long> supplyNetworkOrgs = Collections.emptySet();
                PlanModel planModel = ctx.getService(PlanModel.class);
                SupplyOrgTypeStruct defSupplyOrgTypeStruct = planModel.getSupplyOrgTypeStruct(supplynetwork, orgId.toString(), mId.toString());
                if (defSupplyOrgTypeStruct != null) {
                    supplyNetworkOrgs = new HashSet<>(4);
                    for (Map.Entry<String, OrgSupplyStruct> entry : defSupplyOrgTypeStruct.getMap().entrySet()) {
                        supplyNetworkOrgs.add(Long.parseLong(entry.getKey()));
                    }
                    internalNodes.add(node);
                }
                node.setSupplyOrgIds(supplyNetworkOrgs);
            }
            // mrp、粒子运算添加展开的节点
            node.setExpend(true);
        }

        return node;
    }

    private String getComboKey(String key1, String key2) {
        return key1 + '\u0001' + key2;
    }

    private static class MPSBOMNode {
        private long id = 0L;

        private final Long requireOrgId;

        private final Long materialId;

        private boolean isMPSCalc = false;

        private boolean isExpend = false;

        private Set<MPSBOMNode> parents;

        private final Set<MPSBOMNode> children = new HashSet<>(8);

        private Set<Long> supplyOrgIds;

        private Set<MPSBOMNode> replaceNodes;

        public MPSBOMNode(Long requireOrgId, Long materialId) {
            this.requireOrgId = requireOrgId;
            this.materialId = materialId;
        }

        private void addParent(MPSBOMNode parent) {
            if (parents == null) {
                parents = new HashSet<>(8);
            }
            parents.add(parent);
        }

        public Set<MPSBOMNode> getReplaceNodes() {
            return replaceNodes;
        }

        public void addReplaceNode(MPSBOMNode replaceNode) {
            if (replaceNodes == null) {
                replaceNodes = new HashSet<>(4);
            }
            replaceNodes.add(replaceNode);
        }

        public Set<Long> getSupplyOrgIds() {
            return supplyOrgIds;
        }

        public void setSupplyOrgIds(Set<Long> supplyOrgIds) {
            this.supplyOrgIds = supplyOrgIds;
        }

        public Set<MPSBOMNode> getParents() {
            return parents;
        }

        public Long getRequireOrgId() {
            return requireOrgId;
        }

        public Long getMaterialId() {
            return materialId;
        }

        public void addChild(MPSBOMNode child) {
            children.add(child);
            child.addParent(this);
        }

        public Set<MPSBOMNode> getChildren() {
            return children;
        }

        public boolean isMPSCalc() {
            return isMPSCalc;
        }

        public void setMPSCalc(boolean mpsCalc) {
            isMPSCalc = mpsCalc;
        }

        public boolean isExpend() {
            return isExpend;
        }

        public void setExpend(boolean expend) {
            isExpend = expend;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            MPSBOMNode that = (MPSBOMNode) o;
            return Objects.equals(this.requireOrgId, that.requireOrgId)
                    && Objects.equals(this.materialId, that.materialId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(requireOrgId, materialId);
        }
    }

    private Set<MPSBOMNode> getAllMPSCalcNodes() {
        Set<MPSBOMNode> calcNodes = new HashSet<>(16);
        Set<MPSBOMNode> parentNodes = new HashSet<>(16);
        for (MPSBOMNode node : leafNodes) {
            parentNodes.add(node);
            do {
                Set<MPSBOMNode> curNodes = new HashSet<>(parentNodes);
                parentNodes.clear();
                for (MPSBOMNode cur : curNodes) {
                    if (cur.isMPSCalc()) {
                        reverseMarkMPSCalcNodes(calcNodes, cur);
                        Set<MPSBOMNode> replaceNodes = cur.getReplaceNodes();
                        if (replaceNodes != null) {
                            for (MPSBOMNode repNode : replaceNodes) {
                                if (!repNode.isMPSCalc()) {
                                    // 替代料非粒子运算时，连同其父一并标记为粒子运算
                                    reverseMarkMPSCalcNodes(calcNodes, repNode);
                                    parentNodes.add(repNode);
                                }
                            }
                        }
                    } else {
                        if (cur.getParents() != null) {
                            parentNodes.addAll(cur.getParents());
                        }
                    }
                }
            } while (!parentNodes.isEmpty());
        }
        for (MPSBOMNode node : internalNodes) {
            // 其他供应组织下的同一物料节点参与粒子运算时，该节点也参与粒子运算
            for (Long supplyOrgId : node.getSupplyOrgIds()) {
                if (!supplyOrgId.equals(node.getRequireOrgId())) {
                    MPSBOMNode next = nodeMap.get(getComboKey(node.getMaterialId().toString(),
                            supplyOrgId.toString()));
                    if (next != null && next.isMPSCalc()) {
                        calcNodes.add(node);
                        node.setMPSCalc(true);
                    }
                }
            }
        }
        return calcNodes;
    }


    private void reverseMarkMPSCalcNodes(Set<MPSBOMNode> calcNodes, MPSBOMNode node) {
        if (!calcNodes.add(node)) {
            return;
        }
        node.setMPSCalc(true);
        if (node.getParents() != null) {
            for (MPSBOMNode parent : node.getParents()) {
                reverseMarkMPSCalcNodes(calcNodes, parent);
            }
        }
    }

    private void recordMPSCalcMaterials(Set<MPSBOMNode> calcNodes) {
        MtPlanInfoModel mtPlanInfoModel = ctx.getService(MtPlanInfoModel.class);
        for (MPSBOMNode node : calcNodes) {
            mtPlanInfoModel.setMPSCalcMaterial(node.getMaterialId().toString(),
                    node.getRequireOrgId().toString());
        }
    }

    private void saveMPSCalcNodes(Set<MPSBOMNode> calcNodes) {
        long[] ids = ID.genLongIds(calcNodes.size());
        int i = 0;
        for (MPSBOMNode node : calcNodes) {
            node.setId(ids[i++]);
        }
        int batchSize = 500;
        List<DynamicObject> records = new ArrayList<>(Math.min(batchSize, calcNodes.size()));
        Set<Long> savedNodeIds = new HashSet<>(calcNodes.size());
        for (MPSBOMNode node : calcNodes) {
            DynamicObject record = generateMPSCalcMaterialRecord(node, node.getId());
            if (record != null) {
                records.add(record);
                savedNodeIds.add(node.getId());
                batchSave(records, batchSize, false);
            }
        }
        batchSave(records, batchSize, true);
        records.clear();
        for (MPSBOMNode node : calcNodes) {
            if (!savedNodeIds.contains(node.getId())) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.loadSingle(node.getId(), "mps_particlecalcmrecord");
            if (record != null) {
                fillRelationEntries(record, node);
                records.add(record);
                batchSave(records, batchSize, false);
            }
        }
        batchSave(records, batchSize, true);
        dataAmount += calcNodes.size();
    }

    private void deleteHistoryRecords() {
        DeleteServiceHelper.delete("mps_particlecalcmrecord",
                new QFilter[]{new QFilter("mps_program", "=", Long.parseLong(ctx.getPlanId()))});
    }

    private DynamicObject generateMPSCalcMaterialRecord(MPSBOMNode node, long id) {
        Map<String, Object> planInfo = ctx.getMaterialPlanInfo(node.getMaterialId().toString(),
                node.getRequireOrgId().toString());
        if (planInfo == null) {
            return null;
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("mps_particlecalcmrecord");
        record.set("id", id);
        record.set("number", genNumber(node));
        record.set("mps_program", Long.parseLong(ctx.getPlanId()));
        record.set("requireorg", node.getRequireOrgId());
        record.set("material", node.getMaterialId());
        record.set("materialattr", MPSUtil.convert(planInfo.get("materialattr"), ""));
        record.set("planmode", MPSUtil.convert(planInfo.get("planmode"), ""));
        record.set("supplynetwork", MPSUtil.convert(planInfo.get("supplynetwork"), 0L));
        record.set("materialplan", MPSUtil.convert(planInfo.get("id"), 0L));
        record.set("llc", ctx.bomDatas().getMaterialLLc(node.getMaterialId().toString(), this.defLLc));
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        return record;
    }

    private void fillRelationEntries(DynamicObject record, MPSBOMNode node) {
        DynamicObjectCollection parents = record.getDynamicObjectCollection("parents");
        DynamicObjectCollection children = record.getDynamicObjectCollection("children");
        parents.clear();
        children.clear();
        if (node.getParents() != null) {
            for (MPSBOMNode parent : node.getParents()) {
                if (parent.getId() > 0) {
                    DynamicObject parentRecord = parents.addNew();
                    parentRecord.set("fbasedataid", parent.getId());
                }
            }
        }
        if (node.getChildren() != null) {
            for (MPSBOMNode child : node.getChildren()) {
                if (child.getId() > 0) {
                    DynamicObject childRecord = children.addNew();
                    childRecord.set("fbasedataid", child.getId());
                }
            }
        }
    }

    private String genNumber(MPSBOMNode node) {
        String[] material = ctx.getMaterialDataById(node.getMaterialId().toString());
        String[] org = ctx.getOrgById(node.getRequireOrgId().toString());
        return String.format("%s_%s", material[0], org[0]);
    }

    private void batchSave(List<DynamicObject> records, int batchSize, boolean immediateSave) {
        if (records.size() >= batchSize || (immediateSave && !records.isEmpty())) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            records.clear();
        }
    }


    @Override
    protected String getAssociateForm() {
        return "mps_particlecalcmrecord";
    }
}
