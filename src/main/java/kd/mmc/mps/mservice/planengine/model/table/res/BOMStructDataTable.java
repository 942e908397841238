package kd.mmc.mps.mservice.planengine.model.table.res;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.enums.CopTypeEnum;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.enums.MaterialAttrEnum;
import kd.mmc.mps.common.util.MPSORGUtil;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheStore;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.ResType;
import kd.mmc.mps.mservice.planengine.enums.replace.ReplaceStrategy;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.integrate.entity.BomDataModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.CacheDatas;
import kd.mmc.mps.mservice.planengine.integrate.entity.MtPlanInfoModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceMaterialStruct;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceStruct;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.model.table.GridData;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.step.algo.GenOrderBomService;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * BOM结构缓存数据
 *
 * <p>
 * parent 与低阶码度量key字段建立索引。
 * </p>
 */
@SuppressWarnings("unchecked")
public class BOMStructDataTable extends AbstractResModelDataTable implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int MAX_LLC_LEVEL = 1000;
    private static final int ZIP_ROW_MIN_COLUMNS = 30;
    private static final int EXCEPTION_BATCH_SIZE = 5000;
    private static final String[] ZIP_ROW_FIELDS = {
        DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName(),
        DefaultField.BOMField.CHILDNUMERATOR.getName(),
        DefaultField.BOMField.CHILDDENOMINATOR.getName(),
        DefaultField.BOMField.CHILDQTY.getName(),
        DefaultField.BOMField.CHILDMATERIAL.getName(),
        DefaultField.BOMField.CHILDTYPE.getName(),
        DefaultField.BOMField.__SUPER_BOMID__.getName(),
        DefaultField.BOMField.BOMID.getName(),
        DefaultField.BOMField.CONFIGUREDCODE.getName(),
        DefaultField.BOMField.MATERIAL.getName(),
        DefaultField.BOMField.ENTRYID.getName()
    };
    /** BOMID,适用组织PK **/
    private Map<Long, Set<Long>> shareCache = new HashMap<>();
    private Map<String, Map<Long, Set<Long>>> ctrlStrategyCache = new HashMap<>(2);
    private Set<Long> requireOrgs;
    private Set<String> llcMetricsCols;
    /** 按低阶码分层的物料 */
    private List<Set<String>> llc = new ArrayList<>();
    //需求物料
    private Set<String> requireMaterials = new HashSet<>();
    // 物料 -> 所在的替代组
    private Map<String, Set<String>> mergeGroups = new HashMap<>();
    /** 替代物料组对应的最低层级 **/
    private Map<Set<String>, Integer> materialGroup2LLC = new HashMap<>();
    //物料 -> 低阶码
    private Map<String, Integer> material2LLC = new HashMap<>();
    //物料 -> 原始低阶码
    private Map<String, Integer> material2OrigLLC = new HashMap<>();
    //合并物料弹性替代定义前的替代组
    private Map<String, Set<String>> origMergeGroups = new HashMap<>();
    //由物料弹性替代定义得到的替代组信息
    private Map<String, Set<String>> dependMergeGroups = new HashMap<>();
    private Set<String> sended = new HashSet<>();
    private Map<String, ReplaceStruct> mainMaterialGroup = new HashMap<>(0);
    private MPSORGUtil orgUtil = new MPSORGUtil();
    private final Set<String> alreadyDynamicRestoreBOMMaterial = new HashSet<>(16);
    private Map<Integer, Map<String, Object>> tinyRowUpdates = new HashMap<Integer, Map<String, Object>>();
    private MPSCacheStore cache;

    private GridData superBomDatas;
    /** 超级BOM分录ID -> superBomDatas中的行号 **/
    private Map<Long, Integer> entryId2SuperBom = new HashMap<>();

    public BOMStructDataTable(IMPSEnvProvider runParam, Set<String> indexCols, Set<String> llcMetricsCols) {
        super(runParam, indexCols);
        this.index.put(DefaultField.BOMField.PARENT.name(), new ColumnDatas());
        this.index.put(DefaultField.BOMField.__METRICS_KEY__.name(), new ColumnDatas());
        this.llcMetricsCols = llcMetricsCols;
        this.cache = MPSCacheManager.getDStore(runParam.getMPSContextId());
        boolean isEnable = (Boolean) runParam.getCfgValue(EnvCfgItem.ENABLE_BOM_COMPRESS_STORAGE);
        if (isEnable) {
            this.srcDatas = new GridData("MEM-COMPRESS", runParam);
            this.superBomDatas = new GridData("MEM-COMPRESS", runParam);
        } else {
            this.superBomDatas = new GridData(runParam);
        }
    }

    public GridData getSuperBomDatas() {
        return superBomDatas;
    }

    @Override
    public String getLogo(Object[] row) {
        MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
        Object value = row[this.getColIdx().get(DefaultField.BOMField.BOMNUMBER.getName())];
        Object seq = row[this.getColIdx().get(DefaultField.BOMField.BOMENTRYSEQ.getName())];
        Object material = row[this.getColIdx().get(DefaultField.BOMField.CHILDMATERIAL.getName())];
        String name = value == null ? null : String.format(ResManager.loadKDString("", "BOMStructDataTable_0", "", new Object[0]), value.toString(), seq == null ? 0 : seq);
        if (name == null) {
            value = row[this.getColIdx().get(DefaultField.BOMField.BOMID.getName())];
            name = value == null ? null : String.format("BOMID(%s)-", value.toString());
        }

        if (material != null) {
            String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
            String number = mData[0];
            name = name + String.format(ResManager.loadKDString("", "BOMStructDataTable_1", "", new Object[0]), number);
        }

        return name;
    }

    @Override
    public String getAlias4Name(String name) {
        String alias = DefaultField.BOMField.getAlias4Name(name);
        if (alias == null) {
            alias = name;
        }

        return alias;
    }

    public void setLLCMetrics(Set<String> llcMetricsCols) {
        this.llcMetricsCols = llcMetricsCols;
    }

    public Set<String> getLLCMetrics() {
        return this.llcMetricsCols;
    }

    public Set<String> getRequireMaterials() {
        return this.requireMaterials;
    }

    public void setRequireMaterials(Set<String> requireMaterials) {
        this.requireMaterials = requireMaterials;
    }

    public Map<Long, Set<Long>> getShareCache() {
        return this.shareCache;
    }

    public void setShareCache(Map<Long, Set<Long>> shareCache) {
        this.shareCache = shareCache;
    }

    public Map<String, ReplaceStruct> getMainMaterialGroup() {
        return this.mainMaterialGroup;
    }

    public void setMainMaterialGroup(HashMap<String, ReplaceStruct> mainMaterialGroup) {
        this.mainMaterialGroup = mainMaterialGroup;
    }

    public Map<String, Integer> getMaterial2LLC() {
        return material2LLC;
    }

    public void setMaterial2LLC(Map<String, Integer> material2LLC) {
        this.material2LLC = material2LLC;
    }

    public Map<String, Integer> getMaterial2OrigLLC() {
        return material2OrigLLC;
    }

    public void setMaterial2OrigLLC(Map<String, Integer> material2OrigLLC) {
        this.material2OrigLLC = material2OrigLLC;
    }

    public Set<String> getAlreadyDynamicRestoreBOMMaterial() {
        return alreadyDynamicRestoreBOMMaterial;
    }

    public List<Set<String>> getLLC() {
        return this.llc;
    }

    // 恢复数据并重建索引
    public void restoreDatas(List<Object[]> datas) {
        this.restoreDatas(datas.iterator());
    }

    public void restoreDatas(Iterator<Object[]> datas) {
        boolean isDynamicBOM = (Boolean) this.runParam.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);
        int j = this.srcDatas.getDatas().size() - 1;

        while(datas.hasNext()) {
            ++j;
            Object[] row = datas.next();
            this.srcDatas.getDatas().add(row);
            Object[] expandRow = row;
            boolean zipRow = this.isZipRow(row);
            if (zipRow) {
                if (isDynamicBOM) {
                    int idx = this.getZipRowColIdx(DefaultField.BOMField.ENTRYID.getName());
                    row[0] = this.getCol(DefaultField.BOMField.ENTRYID.getName()).getFirstNoCheck(row[idx]);
                }

                expandRow = this.fetchRow(j).getValues();
            }

            Iterator indexIter = this.index.entrySet().iterator();

            while(indexIter.hasNext()) {
                Entry<String, ColumnDatas> entry = (Entry)indexIter.next();
                Integer idx = this.colIdx.get(entry.getKey());
                if (idx != null) {
                    this.index.get(entry.getKey()).put((Comparable)expandRow[idx], j);
                }
            }

            if (!zipRow) {
                this.refreshShareSettings(expandRow);
            }
        }

        this.batchRefreshShareSettings();
    }

    @Override
    public void applyColValues(Map<Integer, Map<String, Object>> colVals) {
        for(int i = 0; i < this.size(); ++i) {
            Map<String, Object> ext = colVals.get(i);
            if (ext != null) {
                Object[] row = this.srcDatas.getDatas().get(i);
                if (!this.isZipRow(row)) {
                    Iterator extIter = ext.entrySet().iterator();

                    while(extIter.hasNext()) {
                        Entry<String, Object> entry = (Entry)extIter.next();
                        Integer col = this.colIdx.get(entry.getKey());
                        if (col != null) {
                            ColumnDatas cd = this.index.get(entry.getKey());
                            Object attr = ext.get(entry.getKey());
                            if (col != null) {
                                Object oldVal = row[col];
                                if (oldVal == null || oldVal instanceof Number && ((Number)oldVal).intValue() == 0) {
                                    if (attr != null) {
                                        row[col] = attr;
                                    }

                                    if (cd != null) {
                                        cd.put((Comparable)attr, i);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {
        if (resDataId != null) {
            row[this.getColIdx().get(DefaultField.CommonField.__MODEL_ID__.name())] = resDataId;
        }

        if (resDataName != null) {
            row[this.getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = resDataName;
        }

        row[this.getColIdx().get(DefaultField.BOMField.__METRICS_KEY__.name())] = this.getMetricsKey(row);
        if (modelId != null) {
            row[this.getColIdx().get(DefaultField.BOMField.__BILL_ENTITY__.name())] = modelId;
        }
        //转换数字类型字段
        this.convertNumericFields(row);
        if (row[this.getColIdx().get(DefaultField.BOMField.CONFIGUREDCODE.getName())] == null) {
            row[this.getColIdx().get(DefaultField.BOMField.CONFIGUREDCODE.getName())] = 0L;
        }

        if (row[this.getColIdx().get(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName())] == null) {
            row[this.getColIdx().get(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName())] = 0;
        }

        String purpose = String.valueOf(row[this.getColIdx().get(DefaultField.BOMField.PURPOSE.getName())]);
        if ("".equals(purpose)) {
            row[this.getColIdx().get(DefaultField.BOMField.ISSUPERBOM.getName())] = true;
        }

    }

    private void convertNumericFields(Object[] row) {
        String[] numericFields = new String[]{
            DefaultField.BOMField.CHILDQTY.getName(),
            DefaultField.BOMField.CHILDNUMERATOR.getName(),
            DefaultField.BOMField.CHILDDENOMINATOR.getName(),
            DefaultField.BOMField.CHILDFIXEDSCRAP.getName(),
            DefaultField.BOMField.CHILDSCRAPRATE.getName()
        };
        for (String field : numericFields) {
            int idx = this.getColIdx().get(field);
            row[idx] = MPSUtil.toBigDecimal(row[idx]);
        }
    }

    private String getMetricsKey(Object[] row) {
        StringBuilder keyBuf = new StringBuilder();
        Iterator colIter = this.llcMetricsCols.iterator();

        while(colIter.hasNext()) {
            String col = (String)colIter.next();
            keyBuf.append(String.valueOf(row[this.getColIdx().get(col)]));
        }

        return keyBuf.toString();
    }

    //超级BOM
    public void genOrderBomByConfig() {
        Map<Long, Set<Long>> org2configs = new HashMap<>(8);
        Map<String, String> valMap = MPSCacheManager.getInst().getSubDataMap(this.runParam, MPSRuntimeConsts.getRequireConfigKey(this.runParam.getMPSContextId()));
        if (valMap != null) {
            Iterator cfgIter = valMap.entrySet().iterator();

            while(cfgIter.hasNext()) {
                Entry<String, String> entry = (Entry)cfgIter.next();
                Iterator valueIter = JSON.parseArray(entry.getValue(), String.class).iterator();

                while(valueIter.hasNext()) {
                    String value = (String)valueIter.next();
                    String[] str = value.split("-");
                    Set<Long> configs = org2configs.computeIfAbsent(Long.parseLong(str[1]), (k) -> {
                        return new HashSet(16);
                    });
                    configs.add(Long.parseLong(str[0]));
                }
            }
        }

        Set<Long> entryId2Use = new HashSet(entryId2SuperBom.size());
        GenOrderBomService.genOrderBomByConfigCode(this.runParam, org2configs, superBomDatas.getDatas(), entryId2SuperBom, entryId2Use, this, colIdx);

        for (Entry<Long,Integer> entry : entryId2SuperBom.entrySet()){
            //未被使用的超级BOM行，作为普通数据填充
            if (!entryId2Use.contains(entry.getKey())){
                Object[] bomData= this.superBomDatas.getDatas().get(entry.getValue());
                this.fill(bomData);
            }
        }
        //释放空间
        this.superBomDatas.getDatas().clear();
        this.superBomDatas = null;
        entryId2SuperBom.clear();
        entryId2SuperBom = null;
    }

    @Override
    protected Object[][] splitRow(Object[] row) {
        this.refreshShareSettings(row);
        Integer idx = this.getColIdx().get(DefaultField.BOMField.ISSUPERBOM.getName());
        Boolean isSuperBom = MPSUtil.convert(row[idx], Boolean.FALSE);
        if (isSuperBom != null && isSuperBom) {
            idx = this.getColIdx().get(DefaultField.BOMField.ENTRYID.getName());
            entryId2SuperBom.put(MPSUtil.convert(row[idx], 0L),this.getSuperBomDatas().getDatas().size());
            this.getSuperBomDatas().getDatas().add(row);
            return new Object[0][];
        } else {
            return new Object[][]{row};
        }
    }

    public boolean isUsableBom(Long bomFid, Long orgId) {
        Set<Long> value = this.shareCache.get(bomFid);
        return value != null && value.contains(orgId);
    }

    private void refreshShareSettings(Object[] row) {
        Long superBomId = MPSUtil.convert(row[this.getColIdx().get(DefaultField.BOMField.__SUPER_BOMID__.getName())], 0L);
        Long bomId = superBomId > 0 ? superBomId : MPSUtil.convert(row[this.getColIdx().get(DefaultField.BOMField.BOMID.getName())], 0L);
        Long orgId = Long.valueOf(String.valueOf(row[this.getColIdx().get(DefaultField.BOMField.PRODUCTORGUNIT.getName())]));
        row[this.getColIdx().get(DefaultField.BOMField.PRODUCTORGUNIT.getName())] = orgId;
        String bt = MPSUtil.convert(row[this.getColIdx().get(DefaultField.BOMField.__BILL_ENTITY__.getName())], "");
        String ctrlstrategy = MPSUtil.convert(row[this.getColIdx().get(DefaultField.BOMField.CTRLSTRATEGY.getName())], "");
        this.initRequireOrgs();
        if (bt != null && ctrlstrategy != null && this.requireOrgs != null && !this.requireOrgs.isEmpty()) {
            if (!this.shareCache.containsKey(bomId)) {
                if (!"1".equals(ctrlstrategy) && !"2".equals(ctrlstrategy) && !"6".equals(ctrlstrategy)) {
                    this.shareCache.put(bomId, this.orgUtil.getRelationOrg(orgId, bomId, bt, ctrlstrategy, this.requireOrgs));
                } else {
                    String key = bt + '\u0001' + ctrlstrategy;
                    Map<Long, Set<Long>> createOrg2Pks = this.ctrlStrategyCache.computeIfAbsent(key, (k) -> {
                        return new HashMap(2);
                    });
                    Set<Long> pks = createOrg2Pks.computeIfAbsent(orgId, (k) -> {
                        return new HashSet(16);
                    });
                    pks.add(bomId);
                }
            }
        }
    }

    private void initRequireOrgs() {
        if (this.runParam != null && this.requireOrgs == null) {
            PlanModel planModel = this.runParam.getService(PlanModel.class);
            this.requireOrgs = new HashSet(planModel.getRequirorgs().size());
            Iterator orgIter = planModel.getRequirorgs().iterator();

            while(orgIter.hasNext()) {
                String rOrgId = (String)orgIter.next();
                this.requireOrgs.add(Long.valueOf(rOrgId));
            }

        }
    }

    public void batchRefreshShareSettings() {
        if (!this.ctrlStrategyCache.isEmpty()) {
            this.initRequireOrgs();
            Iterator cacheIter = this.ctrlStrategyCache.entrySet().iterator();

            while(cacheIter.hasNext()) {
                Entry<String, Map<Long, Set<Long>>> entry = (Entry)cacheIter.next();
                String[] strs = entry.getKey().split("");
                Map<Long, Set<Long>> result = this.orgUtil.batchGetRelationOrg(entry.getValue(), strs[0], strs[1], this.requireOrgs);
                Iterator resIter = result.entrySet().iterator();

                while(resIter.hasNext()) {
                    Entry<Long, Set<Long>> entryRes = (Entry)resIter.next();
                    this.shareCache.put(entryRes.getKey(), entryRes.getValue());
                }
            }

            this.ctrlStrategyCache.clear();
        }

    }

    /** 刷新低阶码 */
    public void refreshLLC(boolean isRefreshReplaceGroup, Collection<String> selectMids) {
        ColumnDatas keyCol = this.getCol(DefaultField.BOMField.__METRICS_KEY__.name());
        HashMap<String, TNode> nodes = new HashMap<>();
        Map<String, Set<String>> mGroups = new HashMap<>(16);
        List<Set<String>> groups = new ArrayList<>(10);
        if (isRefreshReplaceGroup) {
            for (int rowIdx = 0; rowIdx < this.getSrcDatas().getDatas().size(); ++rowIdx) {
                String cId = String.valueOf(this.getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
                Long replaceId = MPSUtil.convert(this.getValue(DefaultField.BOMField.REPLACEPLAN.getName(), rowIdx), 0L);
                if (replaceId != null && replaceId > 0) {
                    Set<String> group = mGroups.computeIfAbsent(String.valueOf(replaceId), (k) -> {
                        return new HashSet(5);
                    });
                    group.add(cId);
                }
            }

            groups = mergeGroupList(mGroups.values());
            Iterator groupIter = groups.iterator();

            while(groupIter.hasNext()) {
                Set<String> group = (Set)groupIter.next();
                Iterator midIter = group.iterator();

                while(midIter.hasNext()) {
                    String mId = (String)midIter.next();
                    this.mergeGroups.put(mId, group);
                }
            }
        }

        CacheDatas cacheDatas = this.runParam.getService(CacheDatas.class);
        List<Integer> copLists = this.buildBomStructTree(keyCol, nodes, cacheDatas);
        Iterator copIter = copLists.iterator();

        while(copIter.hasNext()) {
            Integer rowIdx = (Integer)copIter.next();
            String pId = String.valueOf(this.getValue(DefaultField.BOMField.MATERIAL.getName(), rowIdx));
            String cId = String.valueOf(this.getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
            this.buildStruct(nodes, pId, cId, rowIdx);
        }
       //添加独立需求与需求之间的补偿关系，用于计算层级
        this.reCalcToDependRequireLlc(nodes);
        this.validateReplaceGroupSameLevel(groups, nodes);
        //调整替代物料至同一层级
        this.calcLlc(groups, selectMids, nodes);
    }

    private List<Integer> buildBomStructTree(ColumnDatas keyCol, HashMap<String, TNode> nodes, CacheDatas cacheDatas) {
        List<Integer> copLists = new ArrayList(16);
        Iterator keyIter = keyCol.iterator(); // 遍历低阶码度量key
        while(keyIter.hasNext()) {
            String key = (String)keyIter.next();
            Iterator rowIter = keyCol.get(key).iterator();
            while(rowIter.hasNext()) {
                Integer rowIdx = (Integer)rowIter.next(); // 该key对应的行
                String pId = String.valueOf(this.getValue(DefaultField.BOMField.MATERIAL.getName(), rowIdx));
                String cId = String.valueOf(this.getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
                // 父子物料相同时不加入树
                if (pId.equals(cId)) {
                    continue;
                }
                if (this.isCoproduct(rowIdx)) {
                    copLists.add(rowIdx); // 联产品，最后处理
                } else if (DynamicObjDataUtil.isNullStringOr0Long(cId)) {
                    Long featuretype = MPSUtil.convert(this.getValue(DefaultField.BOMField.FEATURETYPE.getName(), rowIdx), 0L);
                    if (featuretype > 0) {
                        Set<Long> childs = cacheDatas.getChildByFeatureType(featuretype);
                        Iterator childIter = childs.iterator();
                        //如果BOM没有指定子件,且特征类型>0,
                        while(childIter.hasNext()) {
                            Long cid = (Long)childIter.next();
                            if (!pId.equals(cid.toString())) {
                                this.buildStruct(nodes, pId, cid.toString(), rowIdx);
                            }
                        }
                    }
                } else {
                    this.buildStruct(nodes, pId, cId, rowIdx);
                }
            }
        }
        return copLists;
    }

    /**
     * 校验同一替代组内的物料不存在上下级关系，异常信息批量写入
     * @param groups
     * @param nodes
     */
    private void validateReplaceGroupSameLevel(List<Set<String>> groups, HashMap<String, TNode> nodes) {
        Set<String> check = new HashSet(16);
        List<TNode> cycleChecker = new ArrayList();
        BomDataModel bomDataModel = this.runParam.getService(BomDataModel.class);
        List<String> msgList = new ArrayList<>(10);
        Iterator groupIter = groups.iterator();

        while(true) {
            while(groupIter.hasNext()) {
                Set<String> group = (Set)groupIter.next();
                check.clear();
                cycleChecker.clear();
                Iterator m1Iter = group.iterator();

                while(m1Iter.hasNext()) {
                    String m1 = (String)m1Iter.next();
                    Iterator m2Iter = group.iterator();

                    while(m2Iter.hasNext()) {
                        String m2 = (String)m2Iter.next();
                        if (!StringUtils.equals(m1, m2)) {
                            TNode n1 = nodes.get(m1);
                            TNode n2 = nodes.get(m2);
                            if (n1 != null && n2 != null) {
                                String key1 = String.format("", m1, m2);
                                String key2 = String.format("", m2, m1);
                                if (!check.contains(key1) && !check.contains(key2)) {
                                    MPSBizException bizException = null;
                                    String msg;
                                    if (TNode.isAncestor(n1, n2, cycleChecker)) {
                                        cycleChecker.add(n1);
                                        msg = this.appendReplaceErrorMsg(cycleChecker, group, m2);
                                        bizException = new MPSBizException(Errors.getMaterialReplaceError(), msg);
                                    } else if (TNode.isAncestor(n2, n1, cycleChecker)) {
                                        cycleChecker.add(n2);
                                        msg = this.appendReplaceErrorMsg(cycleChecker, group, m1);
                                        bizException = new MPSBizException(Errors.getMaterialReplaceError(), msg);
                                    }

                                    check.add(key1);
                                    check.add(key2);
                                    if (bizException != null) {
                                        msgList.add(bizException.getMessage());
                                    }

                                    if (msgList.size() >= EXCEPTION_BATCH_SIZE) {
                                        bomDataModel.writeMRPExceptionInfoBatch(msgList);
                                        msgList.clear();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (!cycleChecker.isEmpty()) {
                        break;
                    }
                }
            }

            if (!msgList.isEmpty()) {
                bomDataModel.writeMRPExceptionInfoBatch(msgList);
                msgList.clear();
            }
            return;
        }
    }

    private void afterHandleReplaceGroupLLC(List<Set<String>> groups, HashMap<String, TNode> nodes) {
        Iterator groupIter = groups.iterator();

        while(true) {
            Set group;
            do {
                if (!groupIter.hasNext()) {
                    return;
                }

                group = (Set)groupIter.next();
            }
            while(this.isBenchMarkMaterialReplaceGroup(group));

            Integer lowLLc = this.getGroupLowLLc(nodes, group);
            if (lowLLc != null) {
                Iterator midIter = group.iterator();

                while(midIter.hasNext()) {
                    String mid = (String)midIter.next();
                    TNode n1 = nodes.get(mid);
                    if (n1 != null && n1.getLevel() < lowLLc) {
                        TNode.sink(lowLLc - n1.getLevel(), n1);
                    }
                }
            }
        }
    }

    public boolean isBenchMarkMaterialReplaceGroup(Set<String> group) {
        return false;
    }

    private Integer getGroupLowLLc(HashMap<String, TNode> nodes, Set<String> group) {
        Integer lowLLc = null;

        for (String mid : group) {
            TNode n1 = nodes.get(mid);
            if (n1 != null) {
                lowLLc = lowLLc == null ? n1.getLevel() : Math.max(lowLLc, n1.getLevel());
            }
        }
        return lowLLc;
    }
    //把独立需求与需求之间的补偿关系加入结构树，参与低阶码计算
    private void reCalcToDependRequireLlc(HashMap<String, TNode> nodes) {
        Map<String, String> map = MPSCacheManager.getInst().getSubDataMap(this.runParam, "independ_to_require_allrowkeys");
        Set<String> cIds = new HashSet(2);
        Iterator iter = map.values().iterator();
        while(iter.hasNext()) {
            String value = (String)iter.next();
            cIds.addAll(JSON.parseArray(value, String.class));
        }
        iter = cIds.iterator();
        while(iter.hasNext()) {
            String cId = (String)iter.next();
            map = MPSCacheManager.getInst().getSubDataMap(this.runParam, "independ_to_require" + cId);
            Set<String> pIds = new HashSet(2);
            Iterator innerIter = map.values().iterator();
            while(innerIter.hasNext()) {
                String value = (String)innerIter.next();
                pIds.addAll(JSON.parseArray(value, String.class));
            }
            innerIter = pIds.iterator();
            while(innerIter.hasNext()) {
                String pId = (String)innerIter.next();
                this.addVirtBomStruct(nodes, pId, cId);
            }
        }
    }

    private void addVirtBomStruct(HashMap<String, TNode> nodes, String pId, String cId) {
        Set<String> rg = this.mergeGroups.get(cId);
        if (rg == null || !rg.contains(pId)) {
            this.buildStruct(nodes, pId, cId, -1, false);
        }
    }

    private void calcLlc(List<Set<String>> groups, Collection<String> selectMids, HashMap<String, TNode> nodes) {
        afterHandleReplaceGroupLLC(groups, nodes);
        Set<String>[] bitmap = this.getLLcBitMap(selectMids, nodes);
        this.llc = new ArrayList<>();
        this.material2LLC.clear();
        for(int level = 0; level < bitmap.length; ++level) {
            Set<String> s = bitmap[level];
            if (s != null) {
                Iterator midIter = s.iterator();
                while(midIter.hasNext()) {
                    String mid = (String)midIter.next();
                    this.material2LLC.put(mid, this.llc.size());
                }

                this.llc.add(s);
            }
        }

    }

    private Set<String>[] getLLcBitMap(Collection<String> selectMids, HashMap<String, TNode> nodes) {
        Set<String>[] bitmap = new Set[MAX_LLC_LEVEL];
        Iterator iter;
        Entry entry;
        if (selectMids != null && !selectMids.isEmpty()) {
            iter = selectMids.iterator();
            while(iter.hasNext()) {
                String mid = (String)iter.next();
                this.addLlcByMid(nodes, bitmap, mid);
            }
        } else {
            iter = nodes.entrySet().iterator();
            while(iter.hasNext()) {
                entry = (Entry)iter.next();
                this.addLlc((TNode)entry.getValue(), bitmap, (String)entry.getKey());
            }
        }
        return bitmap;
    }

    private void addLlc(TNode node, Set<String>[] bitmap, String mid) {
        int level = node.getLevel();
        if (level >= MAX_LLC_LEVEL) {
            throw new MPSBizException(Errors.getOverflowMaxLlc());
        } else {
            Set<String> ids = bitmap[level];
            if (ids == null) {
                ids = new HashSet();
                bitmap[level] = ids;
            }

            ids.add(mid);
        }
    }

    private void addLlcByMid(HashMap<String, TNode> nodes, Set<String>[] bitmap, String mid) {
        TNode node = nodes.get(mid);
        if (node != null) {
            this.addLlc(node, bitmap, mid);
            Iterator<TNode> childIter = node.getChildren().iterator();
            while(childIter.hasNext()) {
                TNode child = childIter.next();
                this.addLlcByMid(nodes, bitmap, child.toString());
            }

        }
    }

    private void buildStruct(HashMap<String, TNode> nodes, String pId, String cId, int rowIdx) {
        this.buildStruct(nodes, pId, cId, rowIdx, true);
    }

    private void buildStruct(HashMap<String, TNode> nodes, String pId, String cId, int rowIdx, boolean throwException) {
        if (!pId.equals(cId)) {
            TNode cn;
            TNode pn = nodes.get(pId);
            if (pn != null) {
                if (nodes.containsKey(cId)) {
                    cn = nodes.get(cId);
                    int cLevel = cn.getLevel();
                    int pLevel = pn.getLevel();
                    if (pLevel > cLevel) {
                        List<TNode> cycleChecker = new ArrayList();
                        // 校验BOM不存在循环
                        if (TNode.isAncestor(pn, cn, cycleChecker)) {
                            List<String> mIds = new ArrayList();
                            Iterator checkerIter = cycleChecker.iterator();

                            while(checkerIter.hasNext()) {
                                TNode n = (TNode)checkerIter.next();
                                mIds.add(n.toString());
                            }
                            List<String> all = new ArrayList<>(2);
                            all.add(pId);
                            all.add(cId);
                            String msg = String.format("", appendMaterialMsg(all), appendErrorMsg(cId, rowIdx, mIds));
                            MPSBizException bizException = new MPSBizException(Errors.getBomCycleError(), msg);
                            BomDataModel bomDataModel = this.runParam.getService(BomDataModel.class);
                            if (!throwException || rowIdx >= 0 && this.isCoproduct(rowIdx)) {
                                bomDataModel.writeMRPExceptionInfo(bizException.getMessage());
                                return;
                            }
                            throw bizException;
                        }
                    }
                } else {
                    cn = new TNode(cId);
                }
            } else {
                pn = new TNode(pId);
                if (nodes.containsKey(cId)) {
                    cn = nodes.get(cId);
                } else {
                    cn = new TNode(cId);
                }
            }
            pn.addChild(cn);
            nodes.put(cId, cn);
            nodes.put(pId, pn);
        }
    }

    private boolean isCoproduct(Integer rowIdx) {
        CopTypeEnum copTypeEnum = rowIdx >= 0 ? CopTypeEnum.fromValue(String.valueOf(this.getValue(DefaultField.BOMField.COPTYPE.getName(), rowIdx))) : null;
        return copTypeEnum != null;
    }

    /**
     * 根据替代组进行数据合并，如果A-B在组1里，B-C在组2里，则认为ABC都在同一个组里
     */
    public <T> List<Set<T>> mergeGroupList(Collection<Set<T>> mGroups) {
        List<Set<T>> groups = new ArrayList(mGroups.size());
        Iterator groupIter = mGroups.iterator();

        while(true) {
            while(groupIter.hasNext()) {
                Set<T> group = new HashSet((Set)groupIter.next());
                if (groups.isEmpty()) {
                    groups.add(group);
                } else {
                    Set<T> merge = new HashSet(group);
                    List<Set<T>> copyGroups = new ArrayList(10);

                    for(int i = 0; i < groups.size(); ++i) {
                        Set<T> old = groups.get(i);
                        boolean isInteracted = false;
                        Iterator midIter = group.iterator();

                        while(midIter.hasNext()) {
                            T mId = (T)midIter.next();
                            if (old.contains(mId)) {
                                isInteracted = true;
                                break;
                            }
                        }

                        if (isInteracted) {
                            merge.addAll(old);
                        } else {
                            copyGroups.add(old);
                        }
                    }

                    if (copyGroups.size() != groups.size()) {
                        copyGroups.add(merge);
                        groups = copyGroups;
                    } else {
                        groups.add(group);
                    }
                }
            }

            return groups;
        }
    }

    public String appendReplaceErrorMsg(List<TNode> cycleChecker, Set<String> group, String cId) {
        List<String> mIds = new ArrayList(cycleChecker.size());
        Iterator nodeIter = cycleChecker.iterator();

        while(nodeIter.hasNext()) {
            TNode n = (TNode)nodeIter.next();
            mIds.add(n.toString());
        }

        return String.format("", this.appendMaterialMsg(new ArrayList(group)), this.appendErrorMsg(cId, -1, mIds));
    }

    public String appendMaterialMsg(List<String> mids) {
        int one = 1;
        int zero = 0;
        MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
        StringBuilder error = new StringBuilder();
        Iterator idIter = mids.iterator();
        while(idIter.hasNext()) {
            String id = (String)idIter.next();
            if (error.length() > 0) {
                error.append(" -> ");
            }

            String[] pm = planInfoModel.getMaterialDataById(id);
            error.append(ResManager.loadKDString("", "BOMStructDataTable_2", "", new Object[0])).append(pm[one]).append('（').append(pm[zero]).append('）');
        }
        return error.toString();
    }

    public String appendErrorMsg(String cId, int rowIdx, List<String> mIds) {
        CacheDatas cacheDatas = this.runParam.getService(CacheDatas.class);
        int one = 1;
        int zero = 0;
        StringBuilder error = new StringBuilder();
        String p = cId;
        Iterator childIter = mIds.iterator();
        while(childIter.hasNext()) {
            String c = (String)childIter.next();
            List<Integer> rows = this.getCol(DefaultField.BOMField.MATERIAL.getName()).get(new BigDecimal(p));
            ColumnDatas col = this.getCol(DefaultField.BOMField.CHILDMATERIAL.getName());
            col.setFilter(MPSUtil.array2Set(rows));
            rows = col.get(new BigDecimal(c));
            error.append("");
            Iterator rowIter = rows.iterator();

            while(rowIter.hasNext()) {
                Integer idx = (Integer)rowIter.next();
                String[] org = cacheDatas.getOrgById(String.valueOf(this.getValue(DefaultField.BOMField.PRODUCTORGUNIT.getName(), idx)));
                String msg = String.format(ResManager.loadKDString("", "BOMStructDataTable_3", "", new Object[0]), this.getValue(DefaultField.BOMField.BOMNUMBER.getName(), idx), org[one], org[zero]);
                error.append(msg).append('，');
            }

            error.deleteCharAt(error.length() - 1);
            error.append("");
            p = c;
        }

        if (rowIdx >= 0) {
            error.append("");
            String[] org = cacheDatas.getOrgById(String.valueOf(this.getValue(DefaultField.BOMField.PRODUCTORGUNIT.getName(), rowIdx)));
            String msg = String.format(ResManager.loadKDString("", "BOMStructDataTable_3", "", new Object[0]), this.getValue(DefaultField.BOMField.BOMNUMBER.getName(), rowIdx), org[one], org[zero]);
            error.append(msg);
            error.append("");
        } else {
            error.setLength(error.length() - 3);
        }
        return error.toString();
    }

    public void initDependentReqStruct(IMPSEnvProvider ctx) {
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        Set<String> billNos = requireDataModel.getMaterialFlexNos();
        if (billNos != null && !billNos.isEmpty()) {
            this.origMergeGroups = new HashMap<>(this.mergeGroups);
            Set<Long> idSet = this.queryMaterialFlexMetricIds(billNos);
            if (!idSet.isEmpty()) {
                this.processMaterialFlexMetrics(idSet);
            }
        }
    }

    private Set<Long> queryMaterialFlexMetricIds(Set<String> billNos) {
        QFilter qFilter = new QFilter("number", "", billNos);
        Set<Long> idSet = new HashSet(16);
        String queryStr = "id,sourceentity,targetentity";

        DataSet dataSet = QueryServiceHelper.queryDataSet(BOMStructDataTable.class.getName(), "msplan_flexmetricdefine", queryStr, new QFilter[]{qFilter}, null);
        Throwable error = null;

        try {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                String sourceentity = row.getString("sourceentity");
                String targetentity = row.getString("targetentity");
                if (!"bd_material".equals(sourceentity) || !"bd_material".equals(targetentity)) {
                    continue;
                }
                Long id = row.getLong("");
                idSet.add(id);
            }
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (dataSet != null) {
                if (error != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return idSet;
    }

    private void processMaterialFlexMetrics(Set<Long> idSet) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("msplan_flexmetricdefine");
        for (DynamicObject dynamicObject : BusinessDataServiceHelper.load(idSet.toArray(new Long[0]), mainEntityType)) {
            DynamicObjectCollection materialColl = dynamicObject.getDynamicObjectCollection("entryentity");
            Iterator materialIter = materialColl.iterator();

            while(materialIter.hasNext()) {
                DynamicObject material = (DynamicObject)materialIter.next();
                if (material.getLong("source_bd_id") != 0L) {
                    Long materialId = material.getLong("source_bd_id");
                    Set<String> currentReplaceId = new HashSet(materialColl.size());
                    currentReplaceId.add(materialId.toString());
                    DynamicObjectCollection replaceColl = material.getDynamicObjectCollection("subentryentity");
                    Iterator replaceIter = replaceColl.iterator();
                    while(replaceIter.hasNext()) {
                        DynamicObject replace = (DynamicObject)replaceIter.next();
                        if (replace.getLong("target_bd_id") != 0L) {
                            Long replaceId = replace.getLong("target_bd_id");
                            currentReplaceId.add(replaceId.toString());
                        }
                    }

                    replaceIter = currentReplaceId.iterator();

                    while(replaceIter.hasNext()) {
                        String replaceMid = (String)replaceIter.next();
                        this.mergeGroup(this.mergeGroups, replaceMid, currentReplaceId);
                        this.mergeGroup(this.dependMergeGroups, replaceMid, currentReplaceId);
                    }
                }
            }
        }

    }

    private void mergeGroup(Map<String, Set<String>> mergeGroups, String replaceMid, Set<String> currentReplaceId) {
        if (mergeGroups.get(replaceMid) == null) {
            mergeGroups.put(replaceMid, currentReplaceId);
        } else {
            Set<String> mSets = new HashSet(currentReplaceId);
            mSets.addAll(mergeGroups.get(replaceMid));
            mergeGroups.put(replaceMid, mSets);
        }

    }

    public void initReplaceInfo(boolean isFlexPropMatch) {
        PlanModel planModel = this.runParam.getService(PlanModel.class);
        if (!planModel.isReplace()) {
            return;
        }
        ReplaceInfoCollector collector = this.collectReplaceInfo(isFlexPropMatch);
        this.buildReplaceStructures(collector);
    }

    private static class ReplaceInfoCollector {
        final HashMap<String, List<String>> idxs = new HashMap(); // 分组
        final HashMap<String, Integer> mainIdxs = new HashMap(); // 分组主替代物料行
        final HashMap<String, Integer> defIdxs = new HashMap(); // 分组中的第一行
        final Map<String, Integer> rep2minPriority = new HashMap();
    }

    private ReplaceInfoCollector collectReplaceInfo(boolean isFlexPropMatch) {
        ReplaceInfoCollector collector = new ReplaceInfoCollector();
        StringBuilder materialFlex = new StringBuilder();

        for(int i = 0; i < this.getSrcDatas().getDatas().size(); ++i) {
            // 边界处理，数据缺失筛选
            String replacePlan = String.valueOf(this.getValue(DefaultField.BOMField.REPLACEPLAN.getName(), i));
            String bomId = String.valueOf(this.getValue(DefaultField.BOMField.__SUPER_BOMID__.getName(), i));
            if (DynamicObjDataUtil.isNullStringOr0Long(bomId)) {
                bomId = String.valueOf(this.getValue(DefaultField.BOMField.BOMID.getName(), i));
            }

            String priority = String.valueOf(this.getValue(DefaultField.BOMField.REPLACEPRIORITY.getName(), i));
            if (!replacePlan.equals("null") && !replacePlan.equals("0") && !bomId.equals("null") && !bomId.equals("0") && !priority.equals("null")) {
                String replacestra = String.valueOf(this.getValue(DefaultField.BOMField.REPLACESTRA.getName(), i));
                if (!ReplaceStrategy.MANUAL.getValue().equals(replacestra)) {
                    String key = MPSRuntimeConsts.getGroupKey(new String[]{bomId, replacePlan, priority});
                    List<String> list = collector.idxs.computeIfAbsent(key, (k) -> {
                        return new ArrayList(1);
                    });
                    // true 拼接物料id与辅助属性id; false 仅物料id
                    String materialAndAuxKey = this.getMaterialAndAuxKey(materialFlex, isFlexPropMatch, i);
                    if (isMainReplaceM(i)) {
                        // 主替代物料
                        collector.mainIdxs.put(key, i);
                    } else {
                        list.add(materialAndAuxKey);
                    }
                    // 记录分组中的第一行
                    collector.defIdxs.putIfAbsent(key, i);
                    Integer p1 = collector.rep2minPriority.getOrDefault(MPSRuntimeConsts.getGroupKey(new String[]{bomId, replacePlan}), Integer.MAX_VALUE);
                    if (p1.compareTo(MPSUtil.convert(priority, Integer.MAX_VALUE)) > 0) {
                        p1 = MPSUtil.convert(priority, Integer.MAX_VALUE);
                    }
                    collector.rep2minPriority.put(MPSRuntimeConsts.getGroupKey(new String[]{bomId, replacePlan}), p1);
                }
            }
        }
        return collector;
    }

    private void buildReplaceStructures(ReplaceInfoCollector collector) {
        for (Entry<String, List<String>> entry : collector.idxs.entrySet()) {
            String[] split = MPSRuntimeConsts.splitDataKey(entry.getKey());
            List<String> value = entry.getValue();
            Integer mainIdx = collector.mainIdxs.get(entry.getKey());
            boolean noMainMaterial = false;
            if (mainIdx == null) {
                noMainMaterial = true;
                mainIdx = collector.defIdxs.get(entry.getKey());
                // 没有主替代物料且分组内无其它物料时跳过
                if (mainIdx == null || value.isEmpty()) {
                    continue;
                }
            }
            String mainM;
            Long mainAuxproperty;
            if (noMainMaterial) {
                // 没有主替代物料时，取分组中的第一个物料作为主物料
                String nextKey = value.remove(0);
                String[] str1 = nextKey.split("");
                mainM = str1[0];
                mainAuxproperty = str1.length > 1 ? Long.parseLong(str1[1]) : 0L;
            } else {
                mainM = String.valueOf(this.getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), mainIdx));
                mainAuxproperty = MPSUtil.convert(this.getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), mainIdx), 0L);
            }

            ReplaceStruct replaceStruct = this.mainMaterialGroup.computeIfAbsent(MPSRuntimeConsts.getReplaceKey(split[0], split[1]), (k) -> {
                return new ReplaceStruct();
            });

            replaceStruct.setReplaceMethod(String.valueOf(this.getValue(DefaultField.BOMField.REPLACEMETHOD.getName(), mainIdx)));
            replaceStruct.setReplaceStra(String.valueOf(this.getValue(DefaultField.BOMField.REPLACESTRA.getName(), mainIdx)));
            replaceStruct.setBOMId(split[0]);
            replaceStruct.setId(split[1]);
            replaceStruct.setBenchMarkReplace(replaceStruct.isBenchMarkReplace());
            ReplaceMaterialStruct mainStruct = buildMainReplaceMaterialStruct(mainIdx, mainM, mainAuxproperty, noMainMaterial, value);
            Integer p1 = collector.rep2minPriority.getOrDefault(MPSRuntimeConsts.getGroupKey(new String[]{split[0], split[1]}), mainStruct.getPriority());
            if (p1.equals(mainStruct.getPriority())) {
                // 最小优先级一致才是主替代物料！
                replaceStruct.setMainReplaceM(mainStruct);
            } else {
                List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();
                if (repList == null) {
                    repList = new ArrayList();
                }
                repList.add(mainStruct);
                replaceStruct.setReplaceMs(repList);
            }
        }
    }

    private ReplaceMaterialStruct buildMainReplaceMaterialStruct(int mainIdx, String mainM, Long mainAuxproperty, boolean noMainMaterial, List<String> value) {
        ReplaceMaterialStruct mainStruct = new ReplaceMaterialStruct();
        mainStruct.setMaterial(mainM);
        mainStruct.setMaterialAuxproperty(mainAuxproperty);
        String priority = String.valueOf(this.getValue(DefaultField.BOMField.REPLACEPRIORITY.getName(), mainIdx));
        if (!"null".equals(priority)) {
            mainStruct.setPriority(Integer.valueOf(priority));
        }

        mainStruct.setReplaceMethod(String.valueOf(this.getValue(DefaultField.BOMField.REPLACEMETHOD.getName(), mainIdx)));
        boolean isratiosplit = MPSUtil.convert(this.getValue(DefaultField.BOMField.ISRATIOSPLIT.getName(), mainIdx), Boolean.FALSE);
        mainStruct.setRatioSplit(isratiosplit);
        BigDecimal replaceratio = MPSUtil.convert(this.getValue(DefaultField.BOMField.REPLACERATIO.getName(), mainIdx), BigDecimal.ZERO);
        mainStruct.setReplaceRatio(replaceratio);
        mainStruct.setRepMaterials(this.listToMap(value));
        mainStruct.setMarkMainMaterial(!noMainMaterial || value.isEmpty());
        mainStruct.setGroupRepClass(MPSUtil.convert(this.getValue(DefaultField.BOMField.GROUPREPCLASS.getName(), mainIdx), ""));
        return mainStruct;
    }

    private String getMaterialAndAuxKey(StringBuilder materialFlex, boolean isFlexPropMatch, int i) {
        materialFlex.setLength(0);
        String mainM = String.valueOf(this.getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), i));
        materialFlex.append(mainM);
        if (isFlexPropMatch) {
            materialFlex.append('\u0001').append(MPSUtil.convert(this.getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), i), 0L));
        }
        return materialFlex.toString();
    }

    private HashMap<String, RequireRowData> listToMap(List<String> value) {
        HashMap<String, RequireRowData> rowDataHashMap = new HashMap<>();
        if( null == value ){
            return rowDataHashMap;
        }
        for (String key : value) {
            rowDataHashMap.put(key, null);
        }
        return rowDataHashMap;
    }

    private boolean isReplaceM(Integer index) {
        return MPSUtil.convert(this.getValue(DefaultField.BOMField.ISREPLACE.getName(), index), Boolean.FALSE);
    }

    private boolean isMainReplaceM(Integer index) {
        return MPSUtil.convert(this.getValue(DefaultField.BOMField.ISREPLACEPLANMM.getName(), index), Boolean.FALSE);
    }

    public boolean isInReplaceGroup(String mId) {
        return this.mergeGroups.containsKey(mId);
    }

    public boolean isDependReplaceGroup(String mId) {
        return this.dependMergeGroups.containsKey(mId) && !this.origMergeGroups.containsKey(mId);
    }

    public boolean isSendedByReplaceGroup(String mId) {
        boolean isSended = this.sended.contains(mId);
        if (!isSended && this.material2LLC.containsKey(mId)) {
            Set<String> ids = this.mergeGroups.get(mId);
            Integer lowLLc = this.materialGroup2LLC.get(ids);
            if (lowLLc == null) {
                Iterator idIter = ids.iterator();

                while(idIter.hasNext()) {
                    String id = (String)idIter.next();
                    if (this.material2LLC.get(id) != null) {
                        lowLLc = lowLLc == null ? this.material2LLC.get(id) : Math.max(lowLLc, this.material2LLC.get(id));
                    }
                }

                this.materialGroup2LLC.put(ids, lowLLc);
            }

            isSended = lowLLc == null || !lowLLc.equals(this.material2LLC.get(mId));
        }

        return isSended;
    }

    public Set<String> getReplaceGroupAndTagSended(String mId) {
        Set<String> ids = this.mergeGroups.get(mId);
        this.sended.addAll(ids);
        return ids;
    }

    public Integer getMaterialLLc(String material, int defLLc) {
        return this.material2LLC.getOrDefault(material, defLLc);
    }
    //优先取原始低阶码
    public Integer getMaterialOrigLLc(String material, int defLLc) {
        if (this.material2OrigLLC.containsKey(material)) {
            return this.material2OrigLLC.getOrDefault(material, defLLc);
        } else {
            return this.material2LLC.getOrDefault(material, defLLc);
        }
    }

    public Integer searchBOM(List<Integer> boms, RowData requireData) {
        ExprContext ctx = new ExprContext();
        ctx.addPreDefinedParam("requireData", requireData);
        Long supplyOrg = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
        if (supplyOrg <= 0L) {
            supplyOrg = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L);
        }

        Long org = supplyOrg <= 0L ? MPSUtil.convert(requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L) : supplyOrg;
        int idx = this.getColIdx().get(DefaultField.BOMField.COPTYPE.getName());
        if (boms.isEmpty()) {
            return -1;
        } else {
            List<Integer> newBoms = this.filterCoproductBoms(boms, idx);
            if (newBoms.isEmpty()) {
                return -1;
            } else {
                Long bomTime = MPSUtil.getExpendBomTime(this.runParam, requireData);
                return this.selectBestBom(newBoms, org, bomTime);
            }
        }
    }

    private List<Integer> filterCoproductBoms(List<Integer> boms, int copTypeIdx) {
        List<Integer> newBoms = new ArrayList(boms);
        Iterator its = newBoms.iterator();

        while(its.hasNext()) {
            Integer bom = (Integer)its.next();
            Object v = this.fetchRow(bom).get(copTypeIdx);
            CopTypeEnum copTypeEnum = CopTypeEnum.fromValue(String.valueOf(v));
            if (copTypeEnum != null) {
                its.remove();
            }
        }

        return newBoms;
    }

    private Integer selectBestBom(List<Integer> newBoms, Long org, Long bomTime) {
        BomDataModel bomDataModel = this.runParam.getService(BomDataModel.class);
        newBoms.sort((o1, o2) -> {
            int oIdx = this.getColIdx().get(DefaultField.BOMField.PRODUCTORGUNIT.getName());
            Long org11 = MPSUtil.convert(this.fetchRow(o1).get(oIdx), 0L);
            Long org2 = MPSUtil.convert(this.fetchRow(o2).get(oIdx), 0L);
            if (org.equals(org11) && !org.equals(org2)) {
                return -1;
            } else if (!org.equals(org11) && org.equals(org2)) {
                return 1;
            } else {
                int i = this.getColIdx().get(DefaultField.BOMField.BOMVERSION.getName());
                Long v1 = MPSUtil.convert(this.fetchRow(o1).get(i), 0L);
                Long v2 = MPSUtil.convert(this.fetchRow(o2).get(i), 0L);
                return bomDataModel.compareBomVersionPriority(v1, v2, bomTime);
            }
        });
        int superBomIdx = this.getColIdx().get(DefaultField.BOMField.ISSUPERBOM.getName());
        Iterator bomIter = newBoms.iterator();

        while(bomIter.hasNext()) {
            Integer bom = (Integer)bomIter.next();
            Boolean isSuperBom = MPSUtil.convert(this.fetchRow(bom).get(superBomIdx), Boolean.FALSE);
            if (!isSuperBom) {
                return bom;
            }
        }

        return newBoms.get(0);
    }

    public int zipFill(Object[] row, int origIdx) { // 压缩行的第一个位置存放对应源表的行
        int rowIdx = this.srcDatas.getDatas().size();
        Iterator colIter = this.colIdx.entrySet().iterator();

        while (colIter.hasNext()) {
            Entry<String, Integer> entry = (Entry) colIter.next();
            if (this.index.containsKey(entry.getKey())) {
                this.index.get(entry.getKey()).put((Comparable) row[this.colIdx.get(entry.getKey())], rowIdx);
            }
        }

        if (origIdx == -1) {
            this.srcDatas.getDatas().add(row);
        } else {
            Object[] tinyRow = this.buildTinyRow(row, origIdx);
            this.srcDatas.getDatas().add(tinyRow);
        }

        return this.srcDatas.getDatas().size() - 1;
    }

    private Object[] buildTinyRow(Object[] row, int origIdx) {
        Object[] tinyRow = new Object[ZIP_ROW_FIELDS.length + 1];
        tinyRow[0] = origIdx;

        for (int i = 0; i < ZIP_ROW_FIELDS.length; i++) {
            tinyRow[i + 1] = row[this.colIdx.get(ZIP_ROW_FIELDS[i])];
        }
        return tinyRow;
    }

    public boolean isZipRow(int rowIdx) {
        Object[] row = this.srcDatas.getDatas().get(rowIdx);
        return this.isZipRow(row);
    }

    private boolean isZipRow(Object[] row) {
        return row.length < ZIP_ROW_MIN_COLUMNS;
    }

    private int getZipRowColIdx(String colLabel) {
        for (int i = 0; i < ZIP_ROW_FIELDS.length; i++) {
            if (ZIP_ROW_FIELDS[i].equals(colLabel)) {
                return i + 1;
            }
        }
        return -1;
    }

    @Override
    public RowData fetchRow(int rowIdx) {
        int srcRowIdx = rowIdx;
        Object[] values;
        Object[] row;
        for (row = this.getSrcDatas().getDatas().get(rowIdx); this.isZipRow(row); row = this.getSrcDatas().getDatas().get(rowIdx)) {
            rowIdx = (Integer) row[0];
        }

        if (srcRowIdx != rowIdx) {
            values = this.expandZipRow(row, srcRowIdx, rowIdx);
        } else {
            values = row;
        }

        return new RowData(this.srcDatas, this.getColIdx(), values, rowIdx, ResType.BOM);
    }

    private Object[] expandZipRow(Object[] baseValues, int srcRowIdx, int origRowIdx) {
        Object[] values = baseValues.clone();
        Object[] tinyRow = this.getSrcDatas().getDatas().get(srcRowIdx);

        for (int i = 0; i < ZIP_ROW_FIELDS.length; i++) {
            values[this.colIdx.get(ZIP_ROW_FIELDS[i])] = tinyRow[i + 1];
        }
        Map<String, Object> updates = tinyRowUpdates.get(srcRowIdx);
        if (updates != null) {
            updates.forEach((k, v) -> {
                values[this.colIdx.get(k)] = v;
            });
        }
        return values;
    }

    @Override
    public List<RowData> fetchRow(Collection<Integer> rows) {
        List<RowData> datas = new ArrayList(rows.size());
        Iterator rowIter = rows.iterator();

        while(rowIter.hasNext()) {
            Integer next = (Integer)rowIter.next();
            datas.add(this.fetchRow(next));
        }

        return datas;
    }

    @Override
    public Object getValue(String colLabel, int rowIdx) {
        Integer idx = this.colIdx.get(colLabel);
        if (idx == null) {
            return null;
        } else if (this.isZipRow(rowIdx)) {
            RowData row = this.fetchRow(rowIdx);
            return row.get(idx);
        } else {
            return this.srcDatas.getDatas().get(rowIdx)[idx];
        }
    }

    @Override
    public void updateValue(String colLabel, Integer rowIdx, Object newVal) {
        Object old;
        if (this.isZipRow(rowIdx)) {
            Object[] tinyRow = this.srcDatas.getDatas().get(rowIdx);

            int idx = this.getZipRowColIdx(colLabel);
            if (idx > 0) {
                old = tinyRow[idx];
                tinyRow[idx] = newVal;
            } else {
                Map<String, Object> updates = tinyRowUpdates.getOrDefault(rowIdx, new HashMap<String, Object>(4));
                if (!updates.containsKey(colLabel)) {
                    RowData bomData = fetchRow(rowIdx);
                    old = bomData.getValue(colLabel);
                    if (!Objects.equals(old, newVal)) {
                        updates.put(colLabel, newVal);
                        tinyRowUpdates.put(rowIdx, updates);
                    }
                } else {
                    old = updates.put(colLabel, newVal);
                }
            }
        } else {
            Integer col = this.colIdx.get(colLabel);
            old = this.srcDatas.getDatas().get(rowIdx)[col];
            this.srcDatas.getDatas().updateValue(rowIdx, col, newVal);
        }

        ColumnDatas column = this.index.get(colLabel);
        if (column != null) {
            column.remove(old, rowIdx);
            column.put((Comparable) newVal, rowIdx);
        }
    }

    @Override
    protected boolean isValidDate(IMPSEnvProvider runParam, Object[] rowData) {
        return super.isValidDate(runParam, rowData);
    }

    @Override
    protected boolean isValidDate(IMPSEnvProvider runParam, Object[] rowData, String modelId, String resDataId) {
        boolean isFilterPurData =
                MPSUtil.convert(runParam.getCfgValue(EnvCfgItem.FILTER_PURCHASEDPART_BOMDATA), false);
        if (isFilterPurData) {
            Integer idx = this.colIdx.get(DefaultField.BOMField.MATERIALATTR.getName());
            if (idx == null) {
                return true;
            }
            if (idx != null && MaterialAttrEnum.PURCHASEDPART.getValue().equals(String.valueOf(rowData[idx]))) {
                Integer ctrIdx = this.colIdx.get(DefaultField.BOMField.CTRLSTRATEGY.getName());
                if (ctrIdx != null && "7".equals(String.valueOf(rowData[ctrIdx]))) {
                    return false;
                }
                return true;
            }
        } else {
            return super.isValidDate(runParam, rowData, modelId, resDataId);
        }
        return true;
    }

    @Override
    protected int getDataSourceType() {
        return 2;
    }

    @Override
    protected boolean setDefaultData(Object[] rowData) {
        int idx = this.getColIdx().get(DefaultField.BOMField.ISCOPDATA.getName());
        if (1 == MPSUtil.convert(rowData[idx], Integer.valueOf(0))) { // 联产品
            idx = this.getColIdx().get(DefaultField.BOMField.CHILDMATERIAL.getName());
            if (MPSUtil.convert(rowData[idx], 0L).longValue() <= 0L) { // 联产品数据未设置子件
                return false;
            }
            idx = this.getColIdx().get(DefaultField.BOMField.CHILDTYPE.getName());
            rowData[idx] = "";
            idx = this.getColIdx().get(DefaultField.BOMField.CHILDAMTTYPE.getName());
            rowData[idx] = "";
        }
        return super.setDefaultData(rowData);
    }

    @Override
    protected boolean isIgnoreNullValue(String notNullCol, Object[] row) {
        int idx = this.getColIdx().get(DefaultField.BOMField.CHILDTYPE.getName());
        String childType = MPSUtil.convert(row[idx], "");
        if ("".equals(childType) && DefaultField.BOMField.CHILDMATERIAL.getName().equals(notNullCol)) {
            return true;
        }
        return super.isIgnoreNullValue(notNullCol, row);
    }

    @Override
    public void clear() {
        super.clear();
        if (this.superBomDatas != null) {
            this.superBomDatas.getDatas().clear();
        }
        if (this.entryId2SuperBom != null) {
            this.entryId2SuperBom.clear();
        }
        this.alreadyDynamicRestoreBOMMaterial.clear();
        this.tinyRowUpdates.clear();

    }
}
