/*
 * Wraps one approved plan record and turns it into lookup structures for the plan engine. The
 * constructor registers the instance in the env service registry. init() then reloads the plan
 * through CacheDatas, rejects unapproved plans, and builds the org filters: the org id sets, one
 * SupplyStruct per demand org, the demand groups and the center-warehouse map. Last, it sorts the
 * supply priority rows. Most getters read the plan directly, and several build their results
 * lazily and cache them in fields, so init must run before them. isCascadeAdjust reads a map that
 * only getStrategys creates, so getStrategys must be called first.
 */
package kd.mmc.mps.mservice.planengine.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.enums.StockSetUpEnum;
import kd.mmc.mps.mservice.planengine.enums.status.MPSPlanModelStatus;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSplitStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSupplyStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mps.mservice.planengine.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.model.struct.InvSupplyStruct;
import kd.mmc.mps.mservice.planengine.model.struct.InvWareHouseStruct;
import kd.mmc.mps.mservice.planengine.model.struct.MaterialStruct;
import kd.mmc.mps.mservice.planengine.model.struct.OrgSupplyStruct;
import kd.mmc.mps.mservice.planengine.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mps.mservice.planengine.model.struct.SupplyStruct;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>
 * 计划方案模型。
 * </p>
 * @see IResDataInfo
 */
public class PlanModel implements IResDataInfo {
    /**
     * The plan record reloaded by init. Almost every getter reads it without a null check; only
     * getPlanDataByParam returns its default while it is still null.
     */
    protected DynamicObject plan;
    /**
     * 方案涉及的组织，包括需求组织、供给组织、库存组织等
     */
    private Set<String> orgs = new HashSet<>();
    /**
     * 需求组织Id 集合
     */
    private Set<String> requirorgs = new HashSet<>();
    /**
     * 供给组织Id 集合
     */
    private Set<String> supplyorgs = new HashSet<>();
    /**
     * 供给关系Struct
     */
    private Map<String, SupplyStruct> priorityRelations = new HashMap<>();
    /**
     * Keyed by center warehouse id and center location id joined with the \001 separator, with an
     * empty location part when the location is null. Each value holds the positive-priority
     * warehouses of every inventory supply relation that contains that center. Filled once at the
     * end of initOrgFilters.
     */
    private Map<String, List<InvWareHouseStruct>> centerWarehouse = new HashMap<>();
    /**
     * One map holds strategies keyed by bill type id and by resource id string. A later rule row
     * with the same key overwrites the earlier one. Built lazily by getStrategys.
     */
    private Map<String, BillSplitStrategy> strategys;
    /**
     * The recalcsubs flag per resource id, with a bill type fallback taken only from rows whose
     * resource id is zero or less. Only initStrategys creates this map.
     */
    private Map<String, Boolean> isCascadeAdjust;
    /**
     * 需求组织上的需求组
     */
    private Map<String, String> org2demandGroup = new HashMap<>(2);
    /**
     * Service registry shared with the other engine components; RunLogModel and CacheDatas are
     * looked up from it on demand.
     */
    private IMPSEnvProvider env;
    /**
     * The plan's scentryentity rows, fetched once. init sorts this same collection in place, so
     * later scans see rows in descending supply priority.
     */
    private DynamicObjectCollection resPrioritys;
    /**
     * 启用的需求资源Id
     */
    private Set<String> enabledRequires;
    /**
     * Ids of the resourceregisters rows whose entryisscmrpoperat flag is set; built on first use.
     */
    private Set<String> enabledSupplys;
    /**
     * Cached result of getAllPlanTags; once set, the plan is not read again.
     */
    private List<Long> allPlanTags;
    /**
     * Date-dimension settings keyed by each dateentry row's mattr value. Stays null when the plan
     * has no planparam.
     */
    private Map<String, Map<String, String>> planParams;

    public PlanModel(IMPSEnvProvider env) {
        this.env = env;
        // Registered before init runs, so services that fetch PlanModel from env in between will
        // see a null plan.
        env.addService(PlanModel.class, this);
    }

    /**
     * 方案模型以及下属资源数据初始化
     */
    public void init() {
        // Both RunLogModel and CacheDatas must already be registered in env, or these lookups
        // yield nothing to call.
        RunLogModel runLogModel = env.getService(RunLogModel.class);
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        Long planId = runLogModel.getPlanId();
        String planEntity = runLogModel.getPlanEntity();
        // Reloads the full plan entity by id through the cache, so the status check and every
        // later read use this fresh copy.
        this.plan = cacheDatas.reloadDataById(planEntity, planId);
        // Only a plan whose status equals the APPROVED value passes; any other status throws
        // MPSBizException carrying the plan number.
        if (!MPSPlanModelStatus.APPROVED.getValue().equals(this.plan.getString("status"))) {
            throw new MPSBizException(Errors.getUnapprovedPlan(), plan.getString("number"));
        }
        // 初始化各种资源配置
        initOrgFilters();
        // 供给优先级倒序排序
        getResPrioritys().sort((dys, dyn) -> {
            // supplypriority is stored as a string and parsed, so a non-numeric value ends the
            // sort with a NumberFormatException.
            String dysSupplypriority = dys.getString("supplypriority");
            String dynSupplypriority = dyn.getString("supplypriority");
            int dysi = Integer.parseInt(dysSupplypriority);
            int dyni = Integer.parseInt(dynSupplypriority);
            // Subtracting the first value from the second orders rows high to low. For priorities
            // 2 and 5, the comparison gives 5 - 2 = 3, so the row with 5 sorts first.
            return dyni - dysi;
        });
    }

    /**
     * 获取方案中展示的方案标签信息
     *
     * @return /
     */
    @SdkDeprecated
    public List<Long> getAllPlanTags() {
        // Any computed list is cached, including an empty one, so a plan without tags is checked
        // only once.
        if (allPlanTags != null) {
            return allPlanTags;
        }
        List<Long> list = new ArrayList<>(0);
        // Yields null when the plan entity has no plantags property, and then an empty list is
        // cached.
        Object value = getPlanDataByParam("plantags");
        if (value instanceof DynamicObjectCollection) {
            list = new ArrayList<>(((DynamicObjectCollection)value).size());
            for (DynamicObject data : (DynamicObjectCollection)value) {
                // Each row of the multi-select collection contributes its referenced base data id,
                // in row order.
                Long planTagId = data.getLong("fbasedataid_id");
                list.add(planTagId);
            }
        }
        allPlanTags = list;
        return list;
    }

    /**
     * 获取优先级计算方式
     *
     * @return PriorityLevelCalcMode 枚举
     * @see PriorityLevelCalcMode
     */
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        String cm = this.plan.getString("computemode");
        return PriorityLevelCalcMode.parse(cm);
    }

    /**
     * 获取优先级应用方式
     *
     * @return /
     * @see PriorityLevelApplyType
     */
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        // The cast requires appmode to hold a String; the parse result depends only on that text.
        String appmode = (String) this.plan.get("appmode");
        return PriorityLevelApplyType.parse(appmode);
    }

    /**
     * 计划调整提前 提前容忍天数
     *
     * @return /
     */
    public Object getTolerOfForward() {
        // Returned as the raw stored value; callers decide how to interpret it.
        return this.plan.get("earlytoler");
    }

    /**
     * 计划调整延后 延后容忍天数
     *
     * @return /
     */
    public Object getTolerOfDelay() {
        // Raw stored value as well, with no conversion or default.
        return this.plan.get("delaytoler");
    }

    /**
     * 获取计划视野
     *
     * @return /
     */
    public int getPlanOutLook() {
        return this.plan.getInt("planoutlook");
    }

    /**
     * 提前调整期间
     *
     * @return
     */
    public Object advanceAdjustPeriod() {
        return this.plan.get("allowleadtime");
    }

    /**
     * 延后调整期间
     *
     * @return
     */
    public Object delayAdjustPeriod() {
        return this.plan.get("allowdelaytime");
    }

    /**
     * 需求延期期间
     * @return
     * 规则：不限制天数返回-1代表一直延期
     */
    public int requireDelayPeriod() {
        // outofdate equal to "1", in any case, means no day limit and returns -1. Otherwise the
        // day field is returned, so day 7 gives 7.
        if ("1".equalsIgnoreCase(plan.getString("outofdate"))) {// 不限制天数：outofdate = 1
            return -1;
        }
        return this.plan.getInt("day");
    }

    /**
     * 供给延期期间
     * @return
     * 规则：不限制天数返回-1代表一直延期
     */
    public int supplyDelayPeriod() {
        // Same rule for supply: scoutofdate "1" returns -1 and anything else returns scday.
        if ("1".equalsIgnoreCase(plan.getString("scoutofdate"))) {// 不限制天数：scoutofdate = 1
            return -1;
        }
        return this.plan.getInt("scday");
    }

    /**
     * 创建组织
     *
     * @return 组织Id
     */
    public String getPlanOrgId() {
        // Requires createorg to be filled; the id is returned as a string.
        return this.plan.getDynamicObject("createorg").getString("id");
    }

    /**
     * 是否启用损耗率
     *
     * @return
     */
    public boolean isScrapRation() {
        return this.plan.getBoolean("islossrate");
    }

    /**
     * 是否启用产出
     *
     * @return
     */
    public boolean isYield() {
        return this.plan.getBoolean("isyield");
    }


    /**
     * 是否启用替换
     *
     * @return
     */
    public boolean isReplace() {
        return this.plan.getBoolean("isreplace");
    }

    /**
     * 获取调整生效设置
     *
     * @return
     */
    public String getAdjustEffectSet() {
        return plan.getString("adjusteffectset");
    }


    /**
     * 是否MRP计划
     *
     * @return
     */
    @SdkDeprecated
    public boolean isMRP() {
        return this.plan.getBoolean("ismrp");
    }

    /**
     * 是否MPS计划
     *
     * @return
     */
    @SdkDeprecated
    public boolean isMPS() {
        return this.plan.getBoolean("ismps");
    }

    /**
     * 获取超过计划范围数据解析策略
     *
     * @return /
     * @see OORBillResolveStrategy
     */
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        return OORBillResolveStrategy.parse(plan.getString("outofrange"));
    }

    /**
     * 是否启用中心仓库
     *
     * @return
     */
    public boolean isCenterWarehouse() {
        // Checks that the entity type declares the field first, so a plan type without
        // iscenterwarehouse answers false instead of reading a missing property.
        return this.planGramHasProperty("iscenterwarehouse")
            && this.plan.getBoolean("iscenterwarehouse");
    }

    private boolean planGramHasProperty(String prop) {
        // Looks only at the top-level properties of the plan's own entity type; fields inside
        // entry collections are not found here.
        DataEntityPropertyCollection depc = this.plan.getDataEntityType().getProperties();
        return depc.containsKey(prop);
    }

    private boolean planGramHasPropertyContainEntryFields(String prop) {
        // Unlike planGramHasProperty, this also finds fields of entry collections, but only when
        // the type is a MainEntityType; any other type answers false.
        if (this.plan.getDataEntityType() instanceof MainEntityType) {
            return ((MainEntityType)this.plan.getDataEntityType()).getAllFields().containsKey(prop);
        }
        return false;
    }

    /**
     * 获取方案数据
     *
     * @param param 参数名称
     * @return /
     */
    public Object getPlanDataByParam(String param) {
        return getPlanDataByParam(param, null);
    }

    /**
     * 获取方案数据
     *
     * @param param        参数名称
     * @param defaultValue 获取默认值
     * @return /
     */
    public Object getPlanDataByParam(String param, Object defaultValue) {
        // Lets callers read plan data before init without failing.
        if (this.plan == null) {
            return defaultValue;
        }
        // When the property exists, its stored value is returned even if that value is null; the
        // default applies only to a property the entity type lacks. For example, a plan type
        // without isoutofrangewarehouse gives false when false is passed as the default.
        if (planGramHasProperty(param)) {
            return this.plan.get(param);
        } else {
            return defaultValue;
        }
    }

    private void initStrategys() {
        // Both maps are replaced on every call, so rebuilding discards earlier entries.
        this.strategys = new HashMap<>(10);
        this.isCascadeAdjust = new HashMap<>(10);
        // 单据拆分策略
        DynamicObjectCollection entrys = this.plan.getDynamicObjectCollection("rearentryentity");
        for (DynamicObject e : entrys) {
            DynamicObject billType = e.getDynamicObject("entryentitytype");
            // Every rule row must name a bill type; otherwise KDBizException is thrown with the
            // plan number.
            if (billType == null) {
                throw new KDBizException(Errors.getPlanAdjustStrategyIsnullError(), this.plan.getString("number"));
            }
            String bt = billType.getString("id");
            BillSplitStrategy bs = BillSplitStrategy.parseString(e.getString("adjuststrategy"));
            // Rows whose entity lacks supplyres_id add nothing, not even a bill type entry.
            if (e.containsProperty("supplyres_id")) {
                // The same strategy is stored under both the bill type id and the resource id, so
                // lookups by either kind of key find it.
                Long modelId = e.getLong("supplyres_id");
                // 控制策略
                this.strategys.put(bt, bs);
                // 资源单据类型：策略
                this.strategys.put(modelId.toString(), bs);
                // Every row records its flag under its resource id string, so rows without a
                // resource share the key "0".
                this.isCascadeAdjust.put(modelId.toString(), e.getBoolean("recalcsubs"));
                // Rows without a resource also set the bill type fallback. putIfAbsent keeps the
                // first such row for each bill type.
                if (modelId <= 0) {// 未指定资源时，同时按单据类型记录
                    this.isCascadeAdjust.putIfAbsent(bt, e.getBoolean("recalcsubs"));
                }
            }
        }
    }

    public Map<String, BillSplitStrategy> getStrategys() {
        if (this.strategys == null) {
            initStrategys();
        }
        return this.strategys;
    }

    /**
     * Looks up the resource id first, then the bill type that CacheDatas maps the resource to. For
     * example, resource 101 with no row of its own but bill type B, which has a resource-less row
     * with recalcsubs true, returns true.
     */
    public boolean isCascadeAdjust(String modelId) {
        Boolean isCascade = this.isCascadeAdjust.get(modelId);
        // The bill type fallback is skipped when isNullStringOr0Long accepts modelId.
        if (isCascade == null && !DynamicObjDataUtil.isNullStringOr0Long(modelId)) {
            CacheDatas cacheDatas = env.getService(CacheDatas.class);
            String billEntity = cacheDatas.getBillTypeByResId(modelId);
            isCascade = this.isCascadeAdjust.get(billEntity);
        }
        // A missing entry at both levels counts as false.
        return isCascade != null && isCascade.booleanValue();
    }


    // -------------------------------------------------------------
    // 与位置策略设置有关
    // -------------------------------------------------------------

    /**
     * 获取组织集合
     *
     * @return /
     */
    @SdkDeprecated
    public Set<String> getOrgs() {
        // Returns the live internal set, so changes by a caller affect this model.
        return orgs;
    }

    /**
     * 获取需求组织Id集合
     *
     * @return
     */
    @SdkDeprecated
    public Set<String> getRequirorgs() {
        // Live set of demand org ids, filled by processOrganization.
        return requirorgs;
    }

    /**
     * 获取供给组织Id集合
     *
     * @return
     */
    public Set<String> getSupplyorgs() {
        // Live set holding the demand orgs plus the supply orgs of every supply network.
        return supplyorgs;
    }

    /**
     * 获取需求组织的供给关系
     *
     * @return /
     */
    public Map<String, SupplyStruct> getPriorityRelations() {
        // Live map keyed by demand org id, one SupplyStruct per org row of the plan.
        return priorityRelations;
    }

    /**
     * 按需求组织与物料获取供给组织类型关系
     *
     * @return /
     */
    public SupplyOrgTypeStruct getSupplyOrgTypeRelations(String requireOrg, String mId) {
        // requireOrg must be one of the plan's demand orgs, because the result is dereferenced
        // without a check.
        SupplyStruct supplyStruct = priorityRelations.get(requireOrg);
        // 先用默认类型，再找包含该物料的类型，找到则用该类型。
        String type = "";
        // Set once a type explicitly lists the material, which ends the search.
        boolean isExist = false;
        for (Map.Entry<String, SupplyOrgTypeStruct> entry : supplyStruct.getOrgSupplys().entrySet()) {
            String typeId = entry.getKey();
            SupplyOrgTypeStruct supplyOrgTypeStruct = entry.getValue();
            // The first default type met is kept as a fallback; iteration follows HashMap order.
            if ("".equals(type) && supplyOrgTypeStruct.getIsDefault()) {
                type = typeId;
            }
            for (Map.Entry<String, OrgSupplyStruct> entry1 : supplyOrgTypeStruct.getMap().entrySet()) {
                OrgSupplyStruct orgSupplyStruct = entry1.getValue();
                // A type that lists the material under any of its supplying orgs wins over the
                // default. With type A as the default and type B listing m1, m1 resolves to B and
                // m2 resolves to A.
                if (orgSupplyStruct.getMaterialIds().contains(mId)) {
                    type = typeId;
                    isExist = true;
                    break;
                }
            }
            if (isExist) {
                break;
            }
        }
        // When no type is default and none lists the material, type is still the empty string and
        // no ordinary type id matches it.
        return supplyStruct.getOrgSupplys().get(type);
    }

    /**
     * 获取中心仓库设置
     *
     * @return /
     */
    public Map<String, List<InvWareHouseStruct>> getCenterWarehouse() {
        // Live map built by initCenterWarehouseAwareSupplyOrgs.
        return this.centerWarehouse;
    }

    /**
     * 处理组织信息
     *
     * @param org 组织数据
     * @return SupplyStruct
     */
    private SupplyStruct processOrganization(DynamicObject org) {
        // A fresh structure is made per org row. A repeated demand org replaces the earlier
        // structure in priorityRelations, while the id sets simply keep one entry.
        SupplyStruct struct = new SupplyStruct();
        DynamicObject rOrg = org.getDynamicObject("entrydemandorg");
        String orgId = rOrg.getString("id");
        this.orgs.add(orgId); // 放入组织集
        this.requirorgs.add(orgId); // 放入需求组织集
        // Demand orgs also count as supply orgs, so they supply their own demand.
        this.supplyorgs.add(orgId); // 需求组织也放入供给组织集
        this.priorityRelations.put(orgId, struct);
        return struct;
    }

    /**
     * 初始化库存类型与状态设置
     *
     * @param is                        库存供给策略数据
     * @param struct                    位置策略结构数据
     * @param isoutofrangewarehouse     启用超范围仓库
     */
    private void initStockTypeAndStatus(DynamicObject is, SupplyStruct struct, boolean isoutofrangewarehouse) {
        // When the plan enables out-of-range warehouses, the stored stock setup is forced to "1"
        // regardless of the strategy's own value.
        struct.setBodtime(is.getInt("bodtime"));
        String stocksetup = is.getString("stocksetup");
        // 不受供料仓库：stocksetup = "1"
        struct.setStockSetUp(isoutofrangewarehouse ? "1" : stocksetup);
        // 库存类型
        for (DynamicObject entry : is.getDynamicObjectCollection("stockstypeentity")) {
            DynamicObject stocktype = entry.getDynamicObject("stocktype");
            boolean isMrp = entry.getBoolean("ismrp");
            // Only stock types marked for MRP, with a type filled in, are collected.
            if (isMrp && stocktype != null) {
                struct.getStockTypes().add(stocktype.getString("id"));
            }
        }
        // 库存状态
        for (DynamicObject entry : is.getDynamicObjectCollection("entryentity2")) {
            // Status rows use the stocktype1 and ismrp1 fields; rows without a status or without
            // the flag are skipped.
            DynamicObject stockstatus = entry.getDynamicObject("stocktype1");
            boolean isMrp = entry.getBoolean("ismrp1");
            if (isMrp && stockstatus != null) {
                struct.getStockStatus().add(stockstatus.getString("id"));
            }
        }
    }

    /**
     * 初始化库存组织供料设置
     *
     * @param is     库存供给策略数据
     * @param struct 位置策略结构数据
     */
    private void initInventorySettings(DynamicObject is, SupplyStruct struct) {
        // Runs before the warehouse and material steps, which reuse these structures through
        // setInvStruct. Reversing that order would let this put replace structures that already
        // hold warehouses.
        DynamicObjectCollection entrys = is.getDynamicObjectCollection("entryentity");
        for (int j = 0; j < entrys.size(); j++) {
            DynamicObject e = entrys.get(j);

            String supplyOrgId = e.getDynamicObject("storageorg").getString("id");
            // 装载orgs
            this.orgs.add(supplyOrgId);

            InvSupplyStruct inv = new InvSupplyStruct();
            inv.setPriority(e.getBigDecimal("priority"));
            inv.setRatio(e.getBigDecimal("stockscale"));

            // A storage org repeated in the rows keeps only its last priority and ratio.
            struct.getInvSupplys().put(supplyOrgId, inv);
        }
    }

    /**
     * 初始化仓库设置
     *
     * @param is                             库存供给策略数据
     * @param struct                         位置策略结构数据
     * @param stocksetup                     仓库设置
     * @param centerWarehouseAwareSupplyOrgs 含中心仓的库存供给关系
     */
    private void initWarehouseSettings(DynamicObject is, SupplyStruct struct, String stocksetup, List<InvSupplyStruct> centerWarehouseAwareSupplyOrgs) {
        // Each warehouse row joins the inventory structure of its stock org. An org absent from
        // the storage rows gets one with zero priority and zero ratio.
        for (DynamicObject e : is.getDynamicObjectCollection("stocksetupentry")) {
            InvWareHouseStruct ware = createWarehouseStruct(e);

            String supplyOrgId = e.getDynamicObject("stockorg").getString("id");
            // 装载orgs
            this.orgs.add(supplyOrgId);
            // 整理inv
            InvSupplyStruct inv = setInvStruct(struct, supplyOrgId);
            // The center check runs before the warehouse is added, so the first warehouse with a
            // non-positive priority becomes the center.
            checkAndSetCenterWarehouse(inv, ware, stocksetup, centerWarehouseAwareSupplyOrgs);
            inv.getInvWareHouses().add(ware);
        }
    }

    /**
     * 创建仓库结构数据
     *
     * @param e 仓库设置行数据
     * @return InvWareHouseStruct
     */
    private InvWareHouseStruct createWarehouseStruct(DynamicObject e) {
        InvWareHouseStruct ware = new InvWareHouseStruct();
        // Warehouse and location are optional; a missing reference stays null.
        String wareHouseId = e.getDynamicObject("stocknumber") == null
            ? null
            : e.getDynamicObject("stocknumber").getString("id");
        String locationId = e.getDynamicObject("stockindex") == null
            ? null
            : e.getDynamicObject("stockindex").getString("id");
        // A priority of zero or less marks a center warehouse candidate.
        ware.setPriority(e.getBigDecimal("supplypriority"));
        ware.setWarehouseId(wareHouseId);
        ware.setLocationId(locationId);
        ware.setWasteWH(e.getBoolean("wastewarehouse"));
        return ware;
    }

    /**
     * 检查并设置中心仓库
     *
     * @param inv                                库存供给关系对象
     * @param ware                               仓库数据
     * @param stocksetup                         仓库设置
     * @param centerWarehouseAwareSupplyOrgs     含中心仓的库存供给关系
     */
    private void checkAndSetCenterWarehouse(InvSupplyStruct inv, InvWareHouseStruct ware, String stocksetup, List<InvSupplyStruct> centerWarehouseAwareSupplyOrgs) {
        // Marks a center only once per inventory structure, and never when stocksetup equals the
        // IS_NOT_MRP_WAREHOUSE value. With priorities 0, 3 and 5, the warehouse with 0 becomes the
        // center and the others stay ordinary.
        if (!inv.isContainsCenterWarehouse() &&
            BigDecimal.ZERO.compareTo(ware.getPriority()) >= 0 &&
            !StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue().equalsIgnoreCase(stocksetup)) {
            // The center ids are copied onto the structure so initCenterWarehouseAwareSupplyOrgs
            // can build its key later.
            inv.setContainsCenterWarehouse(true);
            inv.setCenterWarehouseId(ware.getWarehouseId());
            inv.setCenterLocationId(ware.getLocationId());
            // 放入延后处理的集合。
            centerWarehouseAwareSupplyOrgs.add(inv);
        }
    }

    /**
     * 初始化物料设置
     *
     * @param is     库存供给策略数据
     * @param struct 位置策略结构数据
     */
    private void initMaterialSettings(DynamicObject is, SupplyStruct struct) {
        // Delegates to initMaterialSet for the strategy's materialsetup rows.
        DynamicObjectCollection entrys = is.getDynamicObjectCollection("materialsetup");
        initMaterialSet(entrys, struct);
    }

    /**
     * 处理供应关系网络
     *
     * @param org    组织数据
     * @param struct 位置策略结构数据
     * @param cacheDatas 缓存数据
     */
    private void processSupplyNetwork(DynamicObject org, SupplyStruct struct, CacheDatas cacheDatas) {
        // 供给关系定义
        DynamicObject netDyn = org.getDynamicObject("entrysupplynet");
        // With no supply network, orgSupplys stays empty for this demand org.
        if (netDyn != null) {
            long netId = netDyn.getLong("id");
            // The plan row only references the network; the full definition with its orgentry and
            // materialentry rows is reloaded by id.
            DynamicObject sn = cacheDatas.reloadDataById("mrp_definitionsupply", netId);
            // When this yields null, setSupplyOrgTypeStruct treats each newly seen type as the
            // default.
            String defTypeId = DynamicObjDataUtil.getDynamicObjectStringData(sn.getDynamicObject("defsupplytype"), "id");
            // 供给设置
            DynamicObjectCollection entrys = sn.getDynamicObjectCollection("orgentry");
            for (DynamicObject e : entrys) {
                String supplyOrgId = e.getDynamicObject("supplyorg").getString("id");
                // 添加参与的组织id
                this.orgs.add(supplyOrgId);
                // Network supply orgs join supplyorgs. Inventory and material orgs only join orgs.
                this.supplyorgs.add(supplyOrgId);
                setSupplyOrgTypeStruct(struct.getOrgSupplys(), defTypeId, sn, e);
            }
        }
    }

    /**
     * 初始化库存供给关系
     *
     * @description 1、收集含中心仓的设置，key格式为 中心仓库\001中心库位；2、同时收集所涉及到的组织
     */
    protected void initOrgFilters() {
        // Called from init after the status check. It fills every org and relation structure in
        // one pass over the plan's org rows.
        CacheDatas cacheDatas = env.getService(CacheDatas.class);

        // 含中心仓的供给关系，最终按中心仓汇总
        List<InvSupplyStruct> centerWarehouseAwareSupplyOrgs = new ArrayList<>();
        // The cast needs a Boolean value; false is used when the plan type lacks the field.
        boolean isoutofrangewarehouse = (boolean) getPlanDataByParam("isoutofrangewarehouse", false);
        // 1.0 供给主体数据
        DynamicObjectCollection orgs = plan.getDynamicObjectCollection("orgentryentity");
        // Each step below writes into the struct created for this row, in this order.
        for (DynamicObject org : orgs) {
            // 2.0 组织设置
            SupplyStruct struct = processOrganization(org);

            // 2.1 库存供给策略
            DynamicObject is = getInvSupplyStrategy(org, struct);

            // The strategy's raw stock setup is passed to the warehouse step, not the value forced
            // by isoutofrangewarehouse.
            String stocksetup = is.getString("stocksetup");
            // 2.2 库存类型与状态设置
            initStockTypeAndStatus(is, struct, isoutofrangewarehouse);

            // 2.3 库存组织供料设置
            initInventorySettings(is, struct);

            // 2.4 仓库设置
            initWarehouseSettings(is, struct, stocksetup, centerWarehouseAwareSupplyOrgs);

            // 3.0 物料供给设置
            initMaterialSettings(is, struct);
            // 4.0 供给关系定义
            processSupplyNetwork(org, struct, cacheDatas);

            // 需求组
            initDemandGroup(org);
        }
        // 初始化中心仓设置
        initCenterWarehouseAwareSupplyOrgs(centerWarehouseAwareSupplyOrgs);
    }

    /**
     * Maps the row's demand org to its demand group id.
     */
    private void initDemandGroup(DynamicObject orgEntry) {
        DynamicObject rOrg = orgEntry.getDynamicObject("entrydemandorg");
        // "0" is used when the entity type lacks the group field or the group is empty.
        String rgId = "0";
        if (orgEntry.containsProperty("entrydemandgroup")) {
            DynamicObject rGroup = orgEntry.getDynamicObject("entrydemandgroup");
            rgId = rGroup != null ? rGroup.getString("id") : rgId;
        }
        // Rows without a demand org record nothing.
        if (rOrg != null) {
            this.org2demandGroup.put(rOrg.getString("id"), rgId);
        }
    }

    /**
     * Any org that is not a recorded demand org, including null, gets "0".
     */
    public String getDemandGroupByOrg(String org) {
        // 只记录需求组织，其余组织返回 "0"
        return this.org2demandGroup.getOrDefault(org, "0");
    }

    // 每一行供给一个类型的优先级关系
    private void setSupplyOrgTypeStruct(Map<String, SupplyOrgTypeStruct> type2SupplyOrgTypeStruct, String defTypeId,
                                        DynamicObject sn, DynamicObject e) {
        // Each network row adds one supply org to the type named by its supplyorgtype.
        String supplyOrgId = e.getDynamicObject("supplyorg").getString("id");
        String typeId = e.getDynamicObject("supplyorgtype").getString("id");
        SupplyOrgTypeStruct sots = type2SupplyOrgTypeStruct.get(typeId);
        if (sots == null) {
            sots = new SupplyOrgTypeStruct();
            // defTypeId is reassigned only locally, so when the network names no default every new
            // type is marked default.
            if (defTypeId == null) {
                defTypeId = typeId;
            }
            // The default flag is fixed when a type is first created; later rows of the same type
            // only add orgs.
            if (typeId.equals(defTypeId)) {
                sots.setIsDefault(Boolean.TRUE);
            } else {
                sots.setIsDefault(Boolean.FALSE);
            }
            // 供给规则
            initSupplyOrgType(sots, sn, e.getString("supplyrule"),
                e.getBigDecimal("supplyproportion"), typeId, supplyOrgId, e.getInt("transdays"));
            type2SupplyOrgTypeStruct.put(typeId, sots);
        } else {
            // 供给规则
            initSupplyOrgType(sots, sn, e.getString("supplyrule"),
                e.getBigDecimal("supplyproportion"), typeId, supplyOrgId, e.getInt("transdays"));
        }
    }

    /**
     * 初始化供给组织关系网络
     * @param sn 供给关系网络
     * key = 类型Id；value=sots
     */
    public Map<String, SupplyOrgTypeStruct> initSupplyNetWork(DynamicObject sn) {
        // Builds a standalone type map for any network, without touching the plan's org sets or
        // relations.
        Map<String, SupplyOrgTypeStruct> type2SupplyOrgTypeStruct = new HashMap<String, SupplyOrgTypeStruct>(2);
        String defTypeId = DynamicObjDataUtil.getDynamicObjectStringData(sn.getDynamicObject("defsupplytype"), "id");
        // 供给设置
        DynamicObjectCollection entrys = sn.getDynamicObjectCollection("orgentry");
        for (DynamicObject e : entrys) {
            // 每一行供给一个类型的优先级关系
            setSupplyOrgTypeStruct(type2SupplyOrgTypeStruct, defTypeId, sn, e);
        }
        return type2SupplyOrgTypeStruct;
    }

    /**
     * Keyed by network id string; also remembers a null result, so a network without types is not
     * reloaded.
     */
    private final Map<String, SupplyOrgTypeStruct> defSupplyOrgTypeStructCache = new HashMap<String, SupplyOrgTypeStruct>(4);

    /**
     * 根据供给关系网络Id，获取默认的供给关系
     * @field key:supplyNetId 供给关系网络Id；value=默认供给关系网络
     */
    public SupplyOrgTypeStruct getDefSupplyOrgTypeStruct(Long netId) {
        // containsKey lets a cached null be returned as is.
        if (defSupplyOrgTypeStructCache.containsKey(netId.toString())) {
            return defSupplyOrgTypeStructCache.get(netId.toString());
        }
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        // 供给关系定义
        DynamicObject sn = cacheDatas.reloadDataById("mrp_definitionsupply", netId);
        Map<String, SupplyOrgTypeStruct> type2SupplyOrgTypeStruct = initSupplyNetWork(sn);
        SupplyOrgTypeStruct sots = null;
        // Returns the first default type in HashMap order. If none is default, the last type
        // iterated is cached and returned, or null when the network has no rows.
        for (Map.Entry<String, SupplyOrgTypeStruct> entry : type2SupplyOrgTypeStruct.entrySet()) {
            sots = entry.getValue();
            if (sots.getIsDefault()) {
                defSupplyOrgTypeStructCache.put(netId.toString(), sots);
                return sots;
            }
        }
        defSupplyOrgTypeStructCache.put(netId.toString(), sots);
        return sots;
    }

    /**
     * 获取确定的供给关系，先获取供给关系网络的供给关系，如果不存在，再用供给优先级关系的
     * @param supply_network 供给关系网络Id
     * @param orgId 需求组织Id
     * @param mid 物料Id
     * */
    public SupplyOrgTypeStruct getSupplyOrgTypeStruct(Long supply_network, String orgId, String mid) {
        // A network id above zero is tried first. A null or non-positive id, or a network giving
        // no structure, falls back to the demand org and material relation.
        SupplyOrgTypeStruct defSupplyOrgTypeStruct = null;
        if (supply_network != null && supply_network > 0L) {
            defSupplyOrgTypeStruct = getDefSupplyOrgTypeStruct(supply_network);
        }
        if (defSupplyOrgTypeStruct == null) {// 优先用供给网络关系的
            defSupplyOrgTypeStruct = getSupplyOrgTypeRelations(orgId, mid);
        }
        return defSupplyOrgTypeStruct;
    }

    /**
     * 获取库存供给策略
     *
     * @param orgEntry 当前所遍历的供应主体数据
     * @param struct   位置策略结构数据
     * @return
     */
    private DynamicObject getInvSupplyStrategy(DynamicObject orgEntry, SupplyStruct struct) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);

        // The plan row holds only a reference. The full stock supply policy is reloaded from the
        // cache by id before it is returned.
        DynamicObject invStrategy = orgEntry.getDynamicObject("entryinvstrategy");

        DynamicObject rOrg = orgEntry.getDynamicObject("entrydemandorg");
        // A demand org row without a strategy throws with the org's name.
        if (invStrategy == null) {
            throw new MPSBizException(Errors.getInvSupplyStrategyEmptyError(), rOrg.getString("name"));
        }
        // 缓存
        invStrategy = cacheDatas.reloadDataById("mrp_stocksupply_policy", invStrategy.getLong("id"));
        return invStrategy;
    }

    /**
     * 初始化中心仓库设置 <br>
     * 按中心仓库与库位汇总各库存供给中权重大于0的仓库设置。
     *
     * @param centerWarehouseAwareSupplyOrgs 含中心仓的库存供给关系
     */
    private void initCenterWarehouseAwareSupplyOrgs(List<InvSupplyStruct> centerWarehouseAwareSupplyOrgs) {
        // Runs after all org rows are processed, so relations sharing a center are merged into one
        // list.
        for (InvSupplyStruct iss : centerWarehouseAwareSupplyOrgs) {
            // Warehouse W1 with no location gives the key W1 followed by \001 and an empty
            // location part.
            String key = String.format("%s\001%s", iss.getCenterWarehouseId(),
                iss.getCenterLocationId() == null ? "" : iss.getCenterLocationId());
            // computeIfAbsent merges structures with the same key. The capacity hint excludes the
            // center itself.
            List<InvWareHouseStruct> centerWhs = this.centerWarehouse.computeIfAbsent(key,
                k -> new ArrayList<>(iss.getInvWareHouses().size() - 1));// 不含中心仓本身
            for (InvWareHouseStruct iwhs : iss.getInvWareHouses()) {
                // 跳过权重不大于0的仓库（中心仓）
                if (BigDecimal.ZERO.compareTo(iwhs.getPriority()) >= 0) {
                    continue;
                }
                centerWhs.add(iwhs);
            }
        }
    }

    /**
     * 初始化供给组织类型
     *
     * @param sots        位置策略结构数据
     * @param sn          供给关系网络数据对象
     * @param supplyrule  供给规则
     * @param ratio       占比
     * @param typeId      供给类型Id
     * @param supplyOrgId 供给组织Id
     * @param transDays   调拨提前期
     */
    private void initSupplyOrgType(SupplyOrgTypeStruct sots, DynamicObject sn, String supplyrule, BigDecimal ratio,
                                   String typeId, String supplyOrgId, int transDays) {
        OrgSupplyStruct oss = new OrgSupplyStruct();
        // The row's supply rule text is parsed into the strategy stored with ratio and transfer
        // days.
        BillSupplyStrategy bs = BillSupplyStrategy.parseString(supplyrule);
        oss.setRatio(ratio);
        oss.setStrategy(bs);
        oss.setTransDays(transDays);
        // Scans every materialentry row of the network on each call, collecting the materials
        // whose supply type equals typeId.
        setMaterialIds(sn, oss, typeId);
        // A supply org repeated within one type keeps only its last row.
        sots.getMap().put(supplyOrgId, oss);
    }

    /**
     * 初始化物料集
     *
     * @param entrys 物料设置行数据
     * @param struct 位置策略结构数据
     */
    private void initMaterialSet(DynamicObjectCollection entrys, SupplyStruct struct) {
        // Material rows attach to their org's inventory structure, creating a zero-priority one
        // when the org has no storage row.
        for (DynamicObject e : entrys) {
            String supplyOrgId = e.getDynamicObject("materialorg").getString("id");
            // 装载orgs
            this.orgs.add(supplyOrgId);

            String materialId = e.getDynamicObject("materiel").getString("id");
            DynamicObject warehouse = e.getDynamicObject("stock");
            String warehouseId = warehouse == null ? null : warehouse.getString("id");
            DynamicObject location = e.getDynamicObject("stockindexs");
            String locationId = location == null ? null : location.getString("id");
            InvSupplyStruct inv = setInvStruct(struct, supplyOrgId);
            MaterialStruct m = new MaterialStruct();
            m.setWarehouseId(warehouseId);
            m.setLocationId(locationId);
            m.setPriority(e.getBigDecimal("prioritylevel"));
            m.setRatio(e.getBigDecimal("stockratio"));

            // A material repeated for the same org keeps only its last row.
            inv.getMaterials().put(materialId, m);
        }
    }

    /**
     * 设置InvSupplyStruct.
     *
     * @param struct
     * @param supplyOrgId
     * @return
     */
    private InvSupplyStruct setInvStruct(SupplyStruct struct, String supplyOrgId) {
        // Get-or-create keyed by supply org id; a new structure starts with zero priority and zero
        // ratio.
        InvSupplyStruct inv = struct.getInvSupplys().get(supplyOrgId);
        if (inv == null) {
            inv = new InvSupplyStruct();
            inv.setPriority(BigDecimal.ZERO);
            inv.setRatio(BigDecimal.ZERO);
            struct.getInvSupplys().put(supplyOrgId, inv);
        }
        return inv;
    }

    /**
     * 设置供给类型下的物料
     *
     * @param sn      供给关系网络数据对象
     * @param oss     供给组织结构数据
     * @param typeId  供给类型Id
     */
    private void setMaterialIds(DynamicObject sn, OrgSupplyStruct oss, String typeId) {
        DynamicObjectCollection entrys = sn.getDynamicObjectCollection("materialentry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject e = entrys.get(i);

            // 供给物料Id
            String materialId = e.getDynamicObject("material").getString("id");
            // 供给类型
            String type = e.getDynamicObject("supplytype").getString("id");
            // Only materials whose supply type matches are added, so one network row serves each
            // type separately.
            if (type.equals(typeId)) {
                oss.getMaterialIds().add(materialId);
            }
        }
    }

    /**
     * 获取资源优先级集合
     *
     * @return /
     */
    public DynamicObjectCollection getResPrioritys() {
        // The same collection instance is returned each time, so the in-place sort done in init
        // persists.
        if (this.resPrioritys == null) {
            this.resPrioritys = this.plan.getDynamicObjectCollection("scentryentity");
        }
        return this.resPrioritys;
    }

    /**
     * Computed once; later changes to enabled resources are not reflected.
     */
    private int[] prioritys;// 供给优先级缓存

    /**
     * 获取启用的供给资源的优先级，去重后倒序排列
     *
     * @return
     */
    public int[] getSupplyPrioritys() {
        if (prioritys != null) {
            return prioritys;
        }
        Set<String> enabledSupplys = getEnabledSupplys();
        DynamicObjectCollection resPrioritys = getResPrioritys();
        // Duplicates are dropped. Enabled rows with 3, 5, 3 and 1 give the array [5, 3, 1].
        Set<Integer> unique = new HashSet<>();
        for (int i = 0; i < resPrioritys.size(); i++) {
            DynamicObject p = resPrioritys.get(i);
            // Each row must reference a resource, because its id is read without a null check.
            if (enabledSupplys
                .contains(p.getDynamicObject("resourceregisters").getString("id"))) {
                unique.add(p.getInt("supplypriority"));
            }
        }
        List<Integer> all = new ArrayList<>(unique);
        all.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                // Negating the natural comparison orders the values from high to low.
                return o1.compareTo(o2) * -1;// 倒序
            }
        });

        this.prioritys = new int[all.size()];
        for (int i = 0; i < all.size(); i++) {
            this.prioritys[i] = all.get(i);
        }
        return this.prioritys;
    }

    /**
     * 获取资源供给优先级值因子
     *
     * @param resDataId
     * @return
     */
    public Integer getSupplyPrioritys(String resDataId) {
        // An empty id gives 0, while an id with no matching row gives null, so callers must handle
        // both.
        if (StringUtils.isEmpty(resDataId)) {
            return 0;
        }
        DynamicObjectCollection resPrioritys = getResPrioritys();
        for (int i = 0; i < resPrioritys.size(); i++) {
            DynamicObject p = resPrioritys.get(i);
            // Matches ignoring case and returns the first row in the sorted order, so duplicates
            // resolve to the highest priority.
            if (resDataId.equalsIgnoreCase(p.getDynamicObject("resourceregisters").getString("id"))) {
                return p.getInt("supplypriority");
            }
        }
        return null;
    }

    /**
     * 是否启用了在途转移（库存供给中含中心仓）
     *
     * @param orgId
     * @return
     */
    public boolean isOnWayTransfer(String orgId) {
        // True when any inventory supply relation of the demand org holds a center warehouse.
        // Unknown orgs give false.
        SupplyStruct ss = getPriorityRelations().get(orgId);
        if (ss == null || ss.getInvSupplys() == null) {
            return false;
        }
        for (Map.Entry<String, InvSupplyStruct> item : ss.getInvSupplys().entrySet()) {
            if (item.getValue().isContainsCenterWarehouse()) {
                return true;
            }
        }
        return false;

    }

    /**
     * 获取启用的需求资源Id
     *
     * @return 启用的需求数据
     */
    public Set<String> getEnabledRequires() {
        if (this.enabledRequires == null) {
            // The field is assigned inside the argument, so it is set before the rows are
            // recorded.
            recordDataQueryIds(this.enabledRequires = new HashSet<>(),
                plan.getDynamicObjectCollection("entryentity"),
                "entryismrpoperat", "resourceregister");
        }
        return this.enabledRequires;
    }

    /**
     * 获取启用的供给资源Id
     *
     * @return
     */
    public Set<String> getEnabledSupplys() {
        if (this.enabledSupplys == null) {
            recordDataQueryIds(this.enabledSupplys = new HashSet<>(),
                plan.getDynamicObjectCollection("scentryentity"),
                "entryisscmrpoperat", "resourceregisters");
        }
        return this.enabledSupplys;
    }

    /**
     * Adds the referenced id of each row whose flag is true. Every enabled row must reference a
     * resource.
     */
    private void recordDataQueryIds(Set<String> record, DynamicObjectCollection settings, String enableTagField,
                                    String resRelateField) {
        for (DynamicObject e : settings) {
            if (e.getBoolean(enableTagField)) {
                String id = e.getDynamicObject(resRelateField).getString("id");
                record.add(id);
            }
        }
    }

    /**
     * 获取方案需求资源Id
     */
    @Override
    public long getRequireResId() {
        return this.plan.getDynamicObject("demandmodel").getLong("id");
    }

    /**
     * 获取方案供给资源Id
     */
    @Override
    public long getSupplyResId() {
        return this.plan.getDynamicObject("supplymodel").getLong("id");
    }

    /**
     * 获取方案物料清单资源Id
     */
    @Override
    public long getBomResId() {
        // The BOM resource is read from the demand model's relativeresource_id, not from a field
        // of the plan itself.
        return this.plan.getDynamicObject("demandmodel").getLong("relativeresource_id");
    }

    /**
     * 获取需求到供给的转换Id
     */
    @Override
    public long getR2STransId() {
        return this.plan.getDynamicObject("relativetransfer").getLong("id");
    }

    @SdkDeprecated
    public Long getPlanId() {
        return plan.getLong("id");
    }

    /**
     * 获取计划单号
     *
     * @return
     */
    public String getPlanNumber() {
        return this.plan.getString("number");
    }

    public String getPlanType() {
        // The name of the plan's entity type, which varies with the plan entity given by the run
        // log.
        return plan.getDataEntityType().getName();
    }

    /**
     * 获取本模型下的方案数据
     *
     * @return
     */
    public DynamicObject getPlan() {
        return this.plan;
    }

    /**
     * 获取计划中业务参数配置
     *
     * @return /
     */
    public Map<String, Map<String, String>> getPlanBizParam() {
        if (this.planParams == null) {
            // The cast requires planparam to be a referenced record when the property exists.
            DynamicObject params = (DynamicObject)getPlanDataByParam("planparam");
            // Without parameters the field stays null, so each call looks again and returns null.
            if (params != null) {
                this.planParams = new HashMap<>(5);
                DynamicObjectCollection dateEntry = params.getDynamicObjectCollection("dateentry");
                for (DynamicObject entry : dateEntry) {
                    Map<String, String> settings = new HashMap<>(5);// 时间维度下的各个配置参数
                    // Rows with the same mattr replace earlier ones; each value holds five date
                    // settings read as strings.
                    this.planParams.put(entry.getString("mattr"), settings);
                    settings.put("cdatefrom",
                        entry.getString("cdatefrom"));
                    settings.put("advperiod",
                        entry.getString("advperiod"));
                    settings.put("ckperiod",
                        entry.getString("ckperiod"));
                    settings.put("preperiod",
                        entry.getString("preperiod"));
                    settings.put("endperiod",
                        entry.getString("endperiod"));
                }
            }
        }
        return this.planParams;
    }

}
