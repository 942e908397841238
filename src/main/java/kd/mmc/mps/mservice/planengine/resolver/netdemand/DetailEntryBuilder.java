/*
 * Copies the fields of one demand row or one supply row into a detail-entry HashMap, so that a
 * single map can describe a demand, a supply, or a pairing of both. putRequire fills the
 * demand-side keys and putSupply fills the supply-side keys; the rows are read through the fields
 * the DefaultField enums name. Both methods write "ishandle", "llc" and "calc_llc", so when both
 * run on one map the later call's values stay, as HashMap.put replaces earlier entries. The
 * context provides the services, config values, plan date, BOM data and plan-tag lookup used
 * throughout. buildSupplyDetail and setPlanTag are helpers that derive display text for the entry.
 */
package kd.mmc.mps.mservice.planengine.resolver.netdemand;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillAdjustStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSupplyStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 * <pre>
 * 构建明细单对象
 * </pre>
 *
 */
public final class DetailEntryBuilder {

    /**
     * The private constructor stops instantiation, since every member is static and the class
     * holds no state.
     */
    private DetailEntryBuilder() {

    }
    /**
     * 组装需求信息
     * @param ctx 上下文
     * @param entry 单体单据对象
     * @param require 需求数据
     * @param isExceptionData 是否异常数据
     * @param llc 低阶码
     */
    public static void putRequire(IMPSEnvProvider ctx, HashMap<String, Object> entry, RequireRowData require, boolean isExceptionData,
        int llc) {
        // planModel may be null here; it is read only once, to find the demand group, and that
        // lookup is guarded.
        PlanModel planModel = ctx.getService(PlanModel.class);
        entry.put("material", require.getValue(DefaultField.RequireField.MATERIAL.getName()));
        entry.put("demandbilltype", require.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));
        entry.put("demandbillf7", require.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));
        entry.put("bomversion", require.getValue(DefaultField.RequireField.__BOM_VERSION__.getName()));
        // The cast needs the QTY value to be a BigDecimal or null; it is stored unchanged as the
        // demand quantity.
        BigDecimal qty = ((BigDecimal)require.getValue(DefaultField.RequireField.QTY.getName()));
        entry.put("demandqty", qty);
        entry.put("billid", require.getValue(DefaultField.RequireField.BILLID.getName()));
        entry.put("billno", require.getValue(DefaultField.RequireField.BILLNUMBER.getName()));
        entry.put("ishandle", Boolean.FALSE);
        // The source date takes precedence, and DATE is used only when no source date is present.
        Object date =  require.getValue(DefaultField.RequireField.__SRC_DATE__.getName());
        if (date == null) {
            date = require.getValue(DefaultField.RequireField.DATE.getName());
        }
        // When the adjust-type config equals "SYSDATE" (in any case), a demand date earlier than
        // the plan date moves forward to the plan date. For example, a date of 1000 with a plan
        // time of 2000 becomes 2000, while 3000 stays 3000. A null config never matches, so the
        // date is then kept. On this path the date must be a non-null Long, because it is unboxed
        // for the comparison.
        if (("SYSDATE").equalsIgnoreCase((String)ctx.getCfgValue(EnvCfgItem.REQUIRE_BILL_DATE_ADJUST_TYPE))) {
            if ((Long)date < ctx.getPlanDate().getTime()) {
                date =  ctx.getPlanDate().getTime();
            }
        }
        entry.put("demanddate", date);
        entry.put("billentryid", require.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
        entry.put("billentryseq", require.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
        entry.put("srcdemandqty", require.getValue(DefaultField.RequireField.__MERGE_REQQTY_.getName()));
        entry.put("requireorg", require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        entry.put("reqpriority", require.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()));
        entry.put("materialattr", require.getValue(DefaultField.RequireField.MATERIALATTR.getName()));
        entry.put("planmode", require.getValue(DefaultField.RequireField.PLANMODE.getName()));
        // 如果策略为库存预留，则替换物料属性为存储件
        if (BillSupplyStrategy.INVENTORY.getValue().equals(require.getString(DefaultField.RequireField.DEMAND_SUPPLY_STRATEGY.getName()))) {
            // This overwrites the materialattr stored a few lines above, so an
            // inventory-reservation strategy always reports the storage-part attribute whatever
            // the row held.
            entry.put("materialattr", MaterialAttribute.STORAGEPART.getValue());
        }
        entry.put("orderdate", require.getValue(DefaultField.RequireField.__ORDER_DATE__.getName()));
        entry.put("leadtime", require.getValue(DefaultField.RequireField.__LEADTIME__.getName()));
        // 明细单父级单据分录数量类型
        entry.put("entryqtytype", require.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName()));
        // 明细单父级单据分录数量分子
        entry.put("entryqtynumerator", require.getValue(DefaultField.RequireField.__CHILDNUMERATOR__.getName()));
        // 明细单父级单据分录数量分母
        entry.put("entryqtydenominator", require.getValue(DefaultField.RequireField.__CHILDDENOMINATOR__.getName()));
        // 动态损耗率公式
        entry.put("wastagerateformula", require.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()));
        // 异常信息
        if (isExceptionData || require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()) != null) {
            // An entry gets an exception text when the caller flags it or when the row carries a
            // message. With the flag set and no message, String.valueOf turns the null into the
            // text "null" before it is trimmed by subExceptionMsg.
            entry.put("exception", MPSUtil.subExceptionMsg(
                    String.valueOf(require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()))));
        }
        // 异常编号
        entry.put("exceptionnumber", require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
        // 需求来源
        entry.put("reqsourcebillno", require.getValue(DefaultField.RequireField.__REQUIRE_SOURCE__.getName()));

        // "llc" stores, as a String, the low-level code that BOM data gives for this material,
        // with the calculation's llc passed along. "calc_llc" keeps the raw int the caller passed.
        // A null material is looked up as the text "null".
        entry.put("llc", String.valueOf(ctx.bomDatas().getMaterialOrigLLc(
            String.valueOf(require.getValue(DefaultField.RequireField.MATERIAL.getName())), llc)));
        entry.put("calc_llc", llc);
        // 需求产生BOM
        entry.put("parentbomid", require.getValue(DefaultField.RequireField.__BOMID__.getName()));
        // 父项BOM
        entry.put("bomid", require.getValue(DefaultField.RequireField.__PARENT_BOMID__.getName()));
        // 子项用量
        entry.put("bomqty", require.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        // 生产BOM良率
        entry.put("yieldratio", require.getValue(DefaultField.RequireField.YIELD.getName()));
        // 生产BOM静态损耗率%
        entry.put("scrapratio", require.getValue(DefaultField.RequireField.__SCRAPRATIO__.getName()));
        // 生产BOM动态损耗率%
        entry.put("dynamicscrapratio", require.getValue(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.getName()));
        // 生产BOM固定损耗量
        entry.put("fixscrap", require.getValue(DefaultField.RequireField.__FIXSCRAP__.getName()));
        // 生产BOM动态损耗率公式
        entry.put("dynamicscrapformula", require.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()));

        // 原始需求日期
        entry.put("origindemanddate", require.getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
        // The field constant is spelled REQUIREOPERAOTR in DefaultField, and it must be used as
        // spelled.
        entry.put("requireoperator", require.getValue(DefaultField.RequireField.REQUIREOPERAOTR.getName()));
        // 需求方计划代码
        entry.put("plantag", setPlanTag(ctx, require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName())));
        //需求来源
        entry.put("demandsourcetype",require.getValue(DefaultField.RequireField.REQUIRETYPE.getName()));
        // 配置码
        entry.put("configuredcode",require.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()));
        // The track number is kept only when the row's track-match flag converts to true.
        // Otherwise the key is still written, with a null value, so later readers always find it.
        Object isTrackMatch = require.getValue(DefaultField.RequireField.IS_TRACK_MATCH.getName());
        if (MPSUtil.convert(isTrackMatch, Boolean.FALSE)) {
            entry.put("tracknumber", require.getValue(DefaultField.RequireField.TRACKNUMBER.getName())); // 跟踪号
        } else {
            entry.put("tracknumber", null); // 跟踪号
        }
        // 需求数据增加货主
        entry.put("demandstorage", require.getValue(DefaultField.RequireField.OWNER.getName()));
        entry.put("demandauxpty", require.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
        // 辅助属性编码和值
        entry.put("reqflexmetricid", require.getValue(DefaultField.RequireField.FLEXMETRICID.getName()));
        entry.put("reqflexmetricval", require.getValue(DefaultField.RequireField.FLEXMETRICVALUE.getName()));
        // 需求项目
        entry.put("demandproject", require.getValue(DefaultField.RequireField.PROJECTNUMBER.getName()));
        entry.put("demandsupplier", require.getValue(DefaultField.RequireField.SUPPLIER.getName()));
        // 需求明细增加计划范围
        entry.put("demandplanscope", require.getValue(DefaultField.RequireField.PLANSCOPE.getName()));
        // 需求明细仓库
        entry.put("demandwarehouse", require.getValue(DefaultField.RequireField.WAREHOUSE.getName()));
        // 工作中心
        entry.put("workcenter", require.getValue(DefaultField.RequireField.WORKCENTER.getName()));
        // 供应网络
        entry.put("copytype", require.getLong(DefaultField.RequireField.SUPPLY_NETWORK.getName()));
        // 顶层物料需求日期
        entry.put("top_require_date", require.getValue(DefaultField.RequireField.TOP_REQUIRE_DATE.getName()));
        // 真实父项物料
        entry.put("parentmaterial", require.getValue(DefaultField.RequireField.__REAL_PARENT_MATERIAL__.getName()));
        // 需求生产策略
        Object strategy = require.get(DefaultField.RequireField.PLAN_STRATEGY.getName());
        // The plan strategy is read with get() rather than getValue(), and falls back to the row's
        // default plan strategy when the first is absent. It may still be null if both are
        // missing.
        if (strategy == null) {
            strategy = require.get(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName());
        }
        entry.put("manustrategy", strategy);
        // 需求数据——在制量
        entry.put("onworkqty4req", require.getBigDecimal(DefaultField.RequireField.ONWORKQTY.getName()));
        // 需求数据——已领量
        entry.put("receiveqty4req", require.getBigDecimal(DefaultField.RequireField.PICKEDQTY.getName()));
        // replaceplan defaults to 0L when the row has no value, so consumers get a Long, never
        // null. The replacement fields that follow are copied as they are.
        entry.put("replaceplan", MPSUtil.convert(require.getValue(DefaultField.RequireField.REPLACEPLAN.getName()), 0L));
        // 是否参与物料替代计划
        entry.put("isreplaceplanmm", require.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
        entry.put("reppriority", require.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
        entry.put("replacestra", require.getValue(DefaultField.RequireField.REPLACESTRA.getName()));
        entry.put("replacemethod", require.getValue(DefaultField.RequireField.REPLACEMETHOD.getName()));
        entry.put("replaceratio", require.getValue(DefaultField.RequireField.REPLACERATIO.getName()));
        entry.put("isratiosplit", require.getValue(DefaultField.RequireField.ISRATIOSPLIT.getName()));
        entry.put("isbyqty", require.getValue(DefaultField.RequireField.ISBYQTY.getName()));
        entry.put("cpsreplacetype", require.getValue(DefaultField.RequireField.CPSREPLACETYPE.getName()));

        // 需求数据全虚作业标识
        entry.put("isjump", require.getValue(DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName()));
        /* 当前需求是否独立需求明细*/
        entry.put("independrequire",!MPSUtil.convert(require.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE));
        // 需求数据组替代类型
        entry.put("grouprepclass", require.getValue(DefaultField.RequireField.GROUPREPCLASS.getName()));
        // 调整前的原始需求单据编号
        entry.put("adjustsourcebillno", require.getValue(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName()));
        /* 需求单据来源实体*/
        entry.put("requiresourceentity", require.getValue(DefaultField.RequireField.SOURCEENTITY.getName()));
        /* 需求产生组织 */
        entry.put("innerrequireorg", require.getValue(DefaultField.RequireField.__ORIGIN_REQUIRE_ORG__.getName()));
        /* 指定转独立需求*/
        entry.put("istoindependrequire", require.getValue(DefaultField.RequireField.ISDEPENDENT.getName()));
        // 父项替代总键
        entry.put("ptodependsourceno", require.getValue(DefaultField.RequireField.__PARENT_REPLACE_KEY__.getName()));
        // 依赖来源号
        entry.put("dependsourceno", require.getValue(DefaultField.RequireField.__REPLACE_KEY__.getName()));
        /* 需求所属组织所属需求组 */
        Long demandGroup = 0L;
        // The demand group is found from the production org; a missing org is passed as "0", and a
        // missing plan model or a null group result leaves 0L.
        if (planModel != null) {
            demandGroup =
                    MPSUtil.convert(planModel.getDemandGroupByOrg(MPSUtil.convert(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), "0")), 0L);
        }
        entry.put("demandgroup", demandGroup);
        /* 需求计算序号 */
        entry.put("reqcalc_seq", require.getValue(DefaultField.RequireField.__BALANCE_CALC_SEQ__.getName()));
        // 需求的台套类型，用于判断需求上是否有台套标识
        entry.put("benchtype", require.getValue(DefaultField.RequireField.__BENCH_TYPE__.getName()));
        // 台套类型为换旧项物料的需求，将真实旧物料构建到该字段中
        entry.put("isbencholdmaterial", require.getValue(DefaultField.RequireField.__BENCH_OLD_MATERIAL__.getName()));
        // 项目wbs
        entry.put("demandwbs", MPSUtil.convert(require.getValue(DefaultField.RequireField.WBS.getName()), 0L));

        // The id-like fields from here on are converted with a 0L default, so an absent reference
        // is stored as 0 rather than null.
        entry.put("requiretype", MPSUtil.convert(require.getValue(DefaultField.RequireField.ENTRYREQUIRETYPE.getName()), 0L));

        entry.put("innersupplyid", MPSUtil.convert(require.getValue(DefaultField.RequireField.SUPPLYBILLID.getName()), 0L));
        // iskeypart is copied without conversion and may be null, unlike the defaulted ids around
        // it.
        entry.put("iskeypart", require.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()));
        /*是否增量计划 */
        entry.put("isincrement", require.getValue(DefaultField.RequireField.ISINCREMENT.getName()));
        // 需求范围维度
        entry.put("demandcategory", MPSUtil.convert(require.getValue(DefaultField.RequireField.DEMAND_CATEGORY.getName()), 0L));
        // The product line, family, series and model ids each default to 0L in the same way as the
        // demand category.
        entry.put("productline", MPSUtil.convert(require.getValue(DefaultField.RequireField.PRODUCT_LINE.getName()), 0L));
        entry.put("productfamily", MPSUtil.convert(require.getValue(DefaultField.RequireField.PRODUCT_FAMILY.getName()), 0L));
        entry.put("productseries", MPSUtil.convert(require.getValue(DefaultField.RequireField.PRODUCT_SERIES.getName()), 0L));
        entry.put("productmodel", MPSUtil.convert(require.getValue(DefaultField.RequireField.PRODUCT_MODEL.getName()), 0L));
    }

    /**
     * 组装供应信息
     * @param ctx 上下文
     * @param entry 单体单据对象
     * @param supply 供应数据
     * @param llc 低阶码
     */
    public static void putSupply(IMPSEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        // The output type from RequireDataModel is used only as the fallback value for
        // supplybillf7 when the supply row has no bill entity.
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        String outputType = requireDataModel.getOutputType();

        // supplyType stays empty unless the model number is present; it is compared with the
        // localized co-product text further down. supplybilltype itself is stored raw and may be
        // null.
        String supplyType = "";
        if (supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()) != null) {
            supplyType = (String) supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name());
        }
        entry.put("supplybilltype", supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));

        // The bill entity is preferred for supplybillf7, and the model's output type is used only
        // when the entity is null.
        if (supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()) != null) {
            entry.put("supplybillf7", supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
        } else {
            entry.put("supplybillf7", outputType);
        }
        entry.put("ishandle", Boolean.FALSE);
        entry.put("supmaterial", supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
        entry.put("suppriority", supply.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()));
        entry.put("supplyqty", supply.getValue(DefaultField.SupplyField.QTY.getName()));
        entry.put("originsupplyqty", supply.getValue(DefaultField.SupplyField.ORIGINQTY.getName()));
        entry.put("supplybillid", supply.getValue(DefaultField.SupplyField.BILLID.getName()));
        entry.put("supplybillno", supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
        entry.put("supplydate", supply.getValue(DefaultField.SupplyField.DATE.getName()));
        entry.put("supplybillentryid", supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()));
        entry.put("adjustdate", supply.getValue(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.name()));
        // An absent adjust flag counts as NONE. The flag picks the alias for the adjustment
        // suggestion, and with NONE the adjust quantity is forced to zero even if the row holds
        // one.
        int flag = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.__ADJUST_FLAG__.name()), BillAdjustStrategy.NONE.getValue());
        entry.put("adjustsuggest", BillAdjustStrategy.parseInt(flag).getAlias());
        if (flag == BillAdjustStrategy.NONE.getValue()) {
            entry.put("adjustqty", BigDecimal.ZERO);
        } else {
            entry.put("adjustqty", supply.getValue(DefaultField.SupplyField.__ADJUST_QTY__.name()));
        }

        // The supply's entry sequence, exception message and exception number are copied
        // unchanged.
        entry.put("supplybillentryseq", supply.getValue(DefaultField.SupplyField.BILLENTRYSEQ.getName()));
        entry.put("sexpmsg", supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()));
        entry.put("sexpnumber", supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()));
        // supplydetail holds the readable label that buildSupplyDetail builds from the same row.
        entry.put("supplydetail", buildSupplyDetail(supply));
        entry.put("warehouse", supply.getValue(DefaultField.SupplyField.WAREHOUSE.getName()));
        entry.put("location", supply.getValue(DefaultField.SupplyField.STOCKLOT.getName()));
        entry.put("invpriority", supply.getValue(DefaultField.SupplyField.__SUPPLY_PRIORITY__.getName()));
        entry.put("supplyorg", supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
        // As with demand rows, "llc" is the BOM's original low-level code for the supply material,
        // stored as a String, and "calc_llc" is the caller's int.
        entry.put("llc", String.valueOf(ctx.bomDatas().getMaterialOrigLLc(
            String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName())), llc)));
        entry.put("calc_llc", llc);
        entry.put("supplyoperator", supply.getValue(DefaultField.SupplyField.SUPPLYOPERATOR.getName()));
        // supplantag holds the display value, while cache_supplantag keeps the raw tag as a long,
        // which is 0 when the row has none.
        entry.put("supplantag", setPlanTag(ctx, supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName())));
        long planTag = 0;
        if (supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName()) != null) {
            planTag =
                MPSUtil.convert(supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName()), 0L).longValue();
        }
        entry.put("cache_supplantag", planTag);
        // Unlike putRequire, the supply track number is copied with no track-match check.
        entry.put("suptracknumber", supply.getValue(DefaultField.SupplyField.TRACKNUMBER.getName())); // 跟踪号
        // 供应数据增加货主
        entry.put("supplystorage", supply.getValue(DefaultField.SupplyField.OWNER.getName()));
        entry.put("supplyauxpty", supply.getValue(DefaultField.SupplyField.MATERIALFLEXPROPS.getName()));
        // 供应数据增加共用供应件
        entry.put("copsupply", String.valueOf(supply.getValue(DefaultField.SupplyField.COPSUPPLY.getName())));
        // 如果为新建计划订单（联副产品），标记为共用供应件
        if (ResManager.loadKDString("新建计划订单（联副产品）",
            "MPSDataBalanceResolver_4", "mmc-mps-mservice", new Object[] {}).equals(supplyType)) {
            entry.put("copsupply", '1');
        }
        // 辅助属性编码
        entry.put("supflexmetricid", supply.getValue(DefaultField.SupplyField.FLEXMETRICID.getName()));
        // The auxiliary-attribute id and value are copied as a pair, side by side.
        entry.put("supflexmetricval", supply.getValue(DefaultField.SupplyField.FLEXMETRICVALUE.getName()));
        // 供应项目
        entry.put("supplyproject", supply.getValue(DefaultField.SupplyField.PROJECTNUMBER.getName()));
        entry.put("supplysupplier", supply.getValue(DefaultField.SupplyField.SUPPLIER.getName()));
        // 供应明细增加计划范围
        Long planScope = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.PLANSCOPE.getName()), 0L);
        // A positive PLANSCOPE wins; zero or absent falls back to the dynamic plan scope. For
        // example, a PLANSCOPE of null converts to 0, so DYNAMIC_PLANSCOPE is stored.
        entry.put("supplyplanscope", planScope > 0 ? planScope : supply.getValue(DefaultField.SupplyField.DYNAMIC_PLANSCOPE.getName()));
        // 供应数据——在制量
        entry.put("onworkqty4sup", supply.getBigDecimal(DefaultField.SupplyField.ONWORKQTY.getName()));
        // 供应数据——已领量
        entry.put("receiveqty4sup", supply.getBigDecimal(DefaultField.SupplyField.PICKEDQTY.getName()));
        // 供应计算序号，从供应自身取
        entry.put("calc_seq", supply.getValue(DefaultField.SupplyField.__BALANCE_CALC_SEQ__.getName()));
        // 供应单据：调整前的原始供应单据编号
        entry.put("supplyadjustsourcebillno", supply.getValue(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO.getName()));
        // 供应单据来源实体
        entry.put("supplysourceentity", supply.getValue(DefaultField.SupplyField.SOURCEENTITY.getName()));

        // locksupply, the inner supply org and the supply project are copied as they are, while
        // the WBS defaults to 0L like the demand WBS.
        entry.put("locksupply", supply.getValue(DefaultField.SupplyField.LOCKSUPPLY.getName()));
        // 供应组织
        entry.put("innersupplyorg", supply.getValue(DefaultField.SupplyField.INNERSUPPLYORG.getName()));
        // 供应项目wbs
        entry.put("supplywbs", MPSUtil.convert(supply.getValue(DefaultField.SupplyField.WBS.getName()), 0L));
    }

    /**
     * <pre>
     * 构建供应明细描述
     * </pre>
     *
     * @param supply 供应数据
     * @return 供应明细描述
     */
    public static String buildSupplyDetail(RowData supply) {
        // A missing bill entity becomes the text "null", which matches none of the known entities,
        // so that row falls through to the storage check or the generic label.
        String bt = String.valueOf(supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
        StringBuilder sb = new StringBuilder();
        // Known entities get a prefix followed by two "_"-separated parts. For example, a purchase
        // order with bill number A1 and sequence 2 gives "PO_A1_2", and on-hand balance gives
        // "OH_<warehouse>_<location>".
        if ("pm_purapplybill".equals(bt)) {
            sb.append("PR");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        } else if ("pm_purorderbill".equals(bt)) {
            sb.append("PO");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        } else if ("im_inv_realbalance".equals(bt)) {
            sb.append("OH");
            appendValue(supply, DefaultField.SupplyField.WAREHOUSENAME, sb);
            appendValue(supply, DefaultField.SupplyField.LOCATIONNAME, sb);
        } else if ("pom_mftorder".equals(bt)) {
            sb.append("WIP");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        } else if ("pom_mftstock".equals(bt)) {
            sb.append("WIP_R");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        } else if (MPSUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE)){
            //供应为分组库存时，显示仓库地点
            sb.append("OH");
            appendValue(supply, DefaultField.SupplyField.WAREHOUSENAME, sb);
            appendValue(supply, DefaultField.SupplyField.LOCATIONNAME, sb);

        } else {
            // The generic label has no prefix and starts with the raw bill number, so a missing
            // number appears as "null" followed by "_" and the sequence.
            sb.append(supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        }
        return sb.toString();
    }

    /**
     * 取计划口径显示值
     * @param ctx 上下文
     * @param obj 数据对象
     * @return Object 计划口径
     */
    static Object setPlanTag(IMPSEnvProvider ctx, Object obj) {
        // The tag is passed as text, so a null tag is looked up as "null". The returned array must
        // have at least two elements, because only index 1, the display value, is returned.
        String[] strs = ctx.getPlanTagInfo(String.valueOf(obj));
        return strs[1];

    }

    /**
     * A "_" separator is always written first, then the field value, or a localized "not set" text
     * when the value is null; so each call adds exactly one segment to the label.
     */
    private static void appendValue(RowData supply, DefaultField.SupplyField field, StringBuilder sb) {
        sb.append('_');
        if(supply.getValue(field.getName()) !=null){
            sb.append(supply.getValue(field.getName()));
        }else{
            String str =
                    ResManager.loadKDString("未设置", "MPSDataBalanceResolver_5", "mmc-mps-mservice", new Object[] {});
            sb.append(str);
        }
    }

}
