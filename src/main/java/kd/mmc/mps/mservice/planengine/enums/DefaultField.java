/*
 * Defines four enums of field keys used by the plan engine: demand fields, supply fields, fields
 * shared by MPS and MRP, and bill-of-material fields. Most constants are bound to an
 * "ENTRYENTITY.X" path. The rest fall back to their own constant name, and the ones built with
 * false are marked as not needing a check. RequireField, SupplyField and BOMField share the same
 * shape. getName gives the path or the constant name, getAlias appends the loaded multi-language
 * label in parentheses, and getAlias4Name searches by that same name. CommonField keeps only the
 * alias and the check flag.
 */
package kd.mmc.mps.mservice.planengine.enums;

import kd.mmc.mps.common.enums.MultiLangEnumBridge;

/**
 * Plain holder class; every member is a nested enum, so callers reach the constants as
 * DefaultField.RequireField.X and the like.
 */
public class DefaultField {
    /**
     * Demand-side keys. The path given to the constructor, not the constant name, is what getName
     * returns and what getAlias4Name matches against.
     */
    public enum RequireField {
        // MRP需求汇总
        MATERIAL("ENTRYENTITY.MATERIAL", new MultiLangEnumBridge("物料", "DefaultField_0", "mmc-mps-mservice")),
        /**
         * Path only, with no label, so getAlias returns exactly "ENTRYENTITY.MATERIALATTR".
         */
        MATERIALATTR("ENTRYENTITY.MATERIALATTR"),
        BILLNUMBER("ENTRYENTITY.BILLNUMBER"),
        BILLID("ENTRYENTITY.BILLID",new MultiLangEnumBridge("单据ID", "DefaultField_1", "mmc-mps-mservice")),
        BILLENTRYID("ENTRYENTITY.BILLENTRYID",new MultiLangEnumBridge("单据分录ID", "DefaultField_2", "mmc-mps-mservice")),
        BILLENTRYSEQ("ENTRYENTITY.BILLENTRYSEQ"),
        /**
         * The constant name and the path differ here. getAlias4Name("ENTRYENTITY.DEMANDQTY") finds
         * this constant, but getAlias4Name("QTY") returns null, because lookups compare against
         * getName, not name().
         */
        QTY("ENTRYENTITY.DEMANDQTY",new MultiLangEnumBridge("需求基本数量", "DefaultField_3", "mmc-mps-mservice")),
        BATCHPOLICYRICHQTY("ENTRYENTITY.BATCHPOLICYRICHQTY",new MultiLangEnumBridge("批量政策富余量数量", "DefaultField_4", "mmc-mps-mservice")),
        BATCHPOLICYRICHDATE("ENTRYENTITY.BATCHPOLICYRICHDATE",new MultiLangEnumBridge("批量政策富余量供应日期", "DefaultField_5", "mmc-mps-mservice")),
        SUPPLYORGUNIT("ENTRYENTITY.SUPPLYORGUNIT",new MultiLangEnumBridge("供应组织", "DefaultField_6", "mmc-mps-mservice")),
        PRODUCTIONORGUNIT("ENTRYENTITY.PRODUCTIONORGUNIT",new MultiLangEnumBridge("需求组织", "DefaultField_7", "mmc-mps-mservice")),
        PURCHASEORGUNIT("ENTRYENTITY.PURCHASEORGUNIT",new MultiLangEnumBridge("采购组织", "DefaultField_8", "mmc-mps-mservice")),
        /**
         * The path "ENTRYENTITY.ISTOCK" does not repeat the constant's spelling. Lookups must use
         * the path string as written here.
         */
        ISSTOCK("ENTRYENTITY.ISTOCK"),
        /**
         * The path for the demand date is BILLDATE. SupplyField.DATE uses the same path with a
         * different label.
         */
        DATE("ENTRYENTITY.BILLDATE",new MultiLangEnumBridge("需求日期", "DefaultField_9", "mmc-mps-mservice")),
        ISFORCASTDATA("ENTRYENTITY.ISDEMAND"),
        ECN("ENTRYENTITY.ECNVERSION"),
        UNIT("ENTRYENTITY.PRODUNIT"),
        BASEUNIT("ENTRYENTITY.BASEUNIT"),
        INVALIDDATE("ENTRYENTITY.INVALIDDATE"),
        CPSDATE("ENTRYENTITY.CPSDATE"),
        MATERIALFLEXPROPS("ENTRYENTITY.MATERIALFLEXPROPS"),
        /**
         * Built with false: name stays null, so getName returns "__INVLEVEL_BILLNUMBER__" itself,
         * and isNeedCheck returns false.
         */
        __INVLEVEL_BILLNUMBER__(false),
        OWNER("ENTRYENTITY.OWNER"),
        /**
         * No-argument constant: getName returns "SUPPLY_MATERIALFLEXPROPS", getAlias returns the
         * same string, and isNeedCheck keeps its default of true even though no path is bound.
         */
        SUPPLY_MATERIALFLEXPROPS,
        ISAUXPTYGROUP("ENTRYENTITY.ISAUXPTYGROUP"),
        __BATCHPOLICY_BILLNUMBER__,
        ONWORKQTY("ENTRYENTITY.ONWORKQTY"),
        PICKEDQTY("ENTRYENTITY.PICKEDQTY"),
        __LAST_STOCK__(false),
        __SRC_DATE__(false),
        __SPLIT_QTY__(false),
        __SPLIT_PROD_ORG__(false),
        __START_DATE__(false),
        __END_DATE__(false),
        __REAL_QUATA__(false),
        /**
         * Despite the underscore-wrapped name, this constant carries a path. getName therefore
         * returns "ENTRYENTITY.BOMVERSION" rather than "__BOM_VERSION__", and isNeedCheck is true.
         */
        __BOM_VERSION__("ENTRYENTITY.BOMVERSION"),
        _LAST_DATE_(false),
        __ORDER_DATE__(false),
        __MATERIALPLAN__(false),
        __CHILDMATERIALPLAN__(false),
        TOP_REQUIRE_DATE(false),
        __CHILDTYPE__(false),
        __CHILDAMTTYPE__(false),
        __CHILDSUPPLYTYPE__(false),
        __CHILDNUMERATOR__(false),
        __CHILDDENOMINATOR__(false),
        __CHILDFIXSCRAP__(false),
        __CHILDSCRAPRATE__(false),
        __CHILDQTY__(false),
        __BOMID__(false),
        __PARENT_BOMID__(false),
        __ISDEPENDENT__(false),
        BOMNUMBER("ENTRYENTITY.BOMNUMBER"),
        __IS_INTERNAL_GROSS_DEMAND__(false),
        PRODUCT("ENTRYENTITY.PRODUCT"),
        ISDEPENDENT("ENTRYENTITY.ISDEPENDENT"),
        SOURCEENTITY("ENTRYENTITY.SOURCEENTITY"),
        __INTERNAL_TRANSFER_UUID__(false),
        __IS_SRC_INTERNAL_(false),
        /**
         * Same pattern as __BOM_VERSION__: the path is returned instead of the constant name.
         * __EXIST_KEYPART__ and __BOM_IDX__ below have no arguments, so they keep their own names
         * with the check flag still true.
         */
        __IS_KEYPART__("ENTRYENTITY.ISKEYPART"),
        __EXIST_KEYPART__,
        __BOM_IDX__,
        __INTERNAL_OCCUPY_SUPPLY__(false),
        __IS_SUB_INTERNAL_(false),
        __INTERNAL_SURPLUS_QTY__(false),
        __CHILDVALIDDATE__(false),
        __CHILDINVALIDDATE__(false),
        __ENTRYAUXPROPERTY__(false),
        __REMARK__(false),
        IS_INTER_ASSIST(false),
        INTER_ASSIST_TYPE("ENTRYENTITY.INTER_ASSIST_TYPE"),
        DEMAND_INTER_ASSIST_TYPE("ENTRYENTITY.DEMAND_INTER_ASSIST_TYPE"),
        INSPECTLEADDAYS("ENTRYENTITY.PRECHECKDAYS"),
        LEADTYPE("ENTRYENTITY.LEADTYPE"),
        FIXEDLEADDAYS("ENTRYENTITY.FIXLEADDAYS"),
        SUPLEADDAY,
        DYNAMICLEADDAYS("ENTRYENTITY.DYNAMICLEADDAYS"),
        PREPROCESSDAYS("ENTRYENTITY.PREPROCESSDAYS"),
        POSTPROCESSDAYS("ENTRYENTITY.POSTPROCESSDAYS"),
        DYNAMICBATCH("ENTRYENTITY.DYNAMICBATCH"),
        STAND_QTY,
        TRACKNUMBER("ENTRYENTITY.TRACKNUMBER"),
        CONFIGUREDCODE("ENTRYENTITY.CONFIGUREDCODE"),
        CONFIGPROPERTIES("ENTRYENTITY.CONFIGPROPERTIES"),
        ISVARIANT,
        IS_TRACK_MATCH,
        IS_WBS_MATCH,
        IS_PROJECT_MATCH,
        INV_IS_TRACK_MATCH,
        ALLOWDROP("ENTRYENTITY.ALLOWDROP"),
        SUPPLY_TRACKNUMBER,
        SUPPLY_WBS,
        DEMANDMERGERULE,
        /**
         * The merge group starting here uses only path constructors. Every member reports a path
         * through getName and keeps isNeedCheck true.
         */
        __IS_MERGE_("ENTRYENTITY.ISMERGE"),
        // 原始需求单号
        __MERGE_REQBILL_NUM_("ENTRYENTITY.MERGEBILLNO"),
        // 原始需求单id
        __MERGE_REQBILL_ID_("ENTRYENTITY.MERGEBILLID"),
        // 原始需求单分录id
        __MERGE_REQBILL_ENTRYID_("ENTRYENTITY.MERGEBILLENTRYID"),
        // 原始需求单分录序号
        __MERGE_REQBILL_ENTRYSEQ_("ENTRYENTITY.MERGEBILLENTRYSEQ"),
        //原始需求数量
        __MERGE_REQQTY_("ENTRYENTITY.SRCDEMANDQTY"),
        EXCEPTIONMESSAGE("ENTRYENTITY.EXCEPTION"),
        PLAN_STRATEGY("ENTRYENTITY.PLANSTRATEGY"),
        DEFAULT_PLAN_STRATEGY,
        PARENT_STRATEGY("ENTRYENTITY.PARENTSTRATEGY"),
        PARENT_REQUIRETYPE,
        EXCEPTIONNUMBER("ENTRYENTITY.EXCEPTIONNUMBER"),
        REQUIREOPERAOTR("ENTRYENTITY.REQUIREOPERAOTR"),
        ADJUSTMENT_STRATEGY,
        ADVANCE_ADJUST_PERIOD,
        DELAY_ADJUST_PERIOD,
        TOLER_OF_FORWARD,
        TOLER_OF_DELAY,
        ISDIRECTTRANSPORT,
        ISCANNOTTHROW,
        BOMID,
        PARENT_BOMNUMBER,
        BOMTYPE,
        ADJUST_SOURCE_BILLNO,
        DEPEND_SOURCE_BILLNO,
        /**
         * These replacement keys pair a path with a label. The same paths and labels are declared
         * again in BOMField, so both enums give the same getAlias text for them.
         */
        REPLACEPLAN("ENTRYENTITY.ENTRYREPLACEPLAN",new MultiLangEnumBridge("替代方案", "DefaultField_10", "mmc-mps-mservice")),
        ISREPLACEPLANMM("ENTRYENTITY.ENTRYISREPLACEPLANMM",new MultiLangEnumBridge("替代主料", "DefaultField_11", "mmc-mps-mservice")),
        ISREPLACE("ENTRYENTITY.ENTRYISREPLACE",new MultiLangEnumBridge("替代件", "DefaultField_12", "mmc-mps-mservice")),
        REPLACEPRIORITY("ENTRYENTITY.ENTRYPRIORITY",new MultiLangEnumBridge("替代优先级", "DefaultField_13", "mmc-mps-mservice")),
        REPLACESTRA("ENTRYENTITY.REPLACESTRA",new MultiLangEnumBridge("替代策略", "DefaultField_14", "mmc-mps-mservice")),
        REPLACEMETHOD("ENTRYENTITY.REPLACEMETHOD",new MultiLangEnumBridge("替代方式", "DefaultField_15", "mmc-mps-mservice")),
        ISRATIOSPLIT("ENTRYENTITY.ISRATIOSPLIT"),
        REPLACERATIO("ENTRYENTITY.REPLACERATIO"),
        ISBYQTY("ENTRYENTITY.ISBYQTY"),
        /**
         * The false-built keys from here down report their constant names. Mixing them with path
         * keys means getName values in one enum do not share one naming form.
         */
        __REPLACE_REQUIRE_KEY__(false),
        __MAIN_REPLACE_RATIO__(false),
        CPSREPLACETYPE("ENTRYENTITY.CPSREPLACETYPE"),
        BENCHMARK(false),
        __BENCHMARK_STRUCT__(false),
        GROUPREPCLASS(false),
        ISJUMPSUPPLY(false),
        REPLACEGROUP(false),
        __BENCH_OLD_MATERIAL__(false),
        __BENCHMARK_REQUIRE_KEY__(false),
        __BENCHMARK_SUB_REQUIRE_KEY__(false),
        __BENCHMARK_CHILD_REQUIRE_KEY__(false),
        __BALANCE_CALC_SEQ__(false),
        __BENCH_TYPE__(false),
        RUNLOGNUMBER("ENTRYENTITY.RUNLOGNUMBER"),
        __REPLACE_SUB_REQUIRE_KEY__(false),
        __COMBINATION_REPLACE_SUB_REQUIRE__(false),
        __REPLACE_STRUCT__(false),
        __PARENT_MATERIAL__(false),
        __REPLACE_KEY__(false),
        __PARENT_REPLACE_KEY__(false),
        __BOM_ENTRYID__(false),
        __REPLACE_MATERIAL__(false),
        __REPLACE_QTY__(false),
        __REAL_PARENT_MATERIAL__(false),
        /**
         * REQUIRETYPE maps to DEMANDSOURCETYPE, while ENTRYREQUIRETYPE two lines down maps to
         * "ENTRYENTITY.REQUIRETYPE". Pick the constant by the path needed, not by name likeness.
         */
        REQUIRETYPE("ENTRYENTITY.DEMANDSOURCETYPE"),
        PLANMODE("ENTRYENTITY.PLANMODE"),
        ENTRYREQUIRETYPE("ENTRYENTITY.REQUIRETYPE"),
        SAFEINVTYPE("ENTRYENTITY.SAFEINVTYPE"),
        SAFEINVDAYS("ENTRYENTITY.SAFEINVDAYS"),
        WORKPROCD("ENTRYENTITY.WORKPROCD",new MultiLangEnumBridge("工序", "DefaultField_16", "mmc-mps-mservice")),
        WORKCENTER("ENTRYENTITY.WORKCENTER",new MultiLangEnumBridge("工作中心", "DefaultField_17", "mmc-mps-mservice")),
        WORKSTATION("ENTRYENTITY.WORKSTATION",new MultiLangEnumBridge("工位", "DefaultField_18", "mmc-mps-mservice")),
        __SCRAPRATIO__(false),
        __DYNAMICSCRAPRATIO__(false),
        __FIXSCRAP__(false),
        __DYNAMICSCRAPFORMULA__(false),
        __DEPENDENT_UNIT_QTY__(false),
        __UNUSED_REC_QTY__(false),
        RECQTY("ENTRYENTITY.RECQTY"),
        SUPPLYBILLID("ENTRYENTITY.SUPPLYBILLID"),
        __ISONWORK__(false),
        __LEADTIME__(false),
        __COPTYPE__(false),
        __COPOPERATION__(false),
        // end
        // MS需求汇总
        BILLTYPE,
        BIZTYPE,
        PROJECTPLANMODEL,
        PERIOD,
        PRODUNIT,
        VEHICLETYPE,
        ISINDEPENDENTREQ,
        ENTRYENTITYBILLTYPE("ENTRYENTITY.BILLTYPE"),
        /**
         * Label-bearing keys: getAlias returns "ENTRYENTITY.FLEXMETRICID(" + label + ")".
         */
        FLEXMETRICID("ENTRYENTITY.FLEXMETRICID",new MultiLangEnumBridge("弹性维度ID", "DefaultField_19", "mmc-mps-mservice")),
        FLEXMETRICVALUE("ENTRYENTITY.FLEXMETRICVALUE",new MultiLangEnumBridge("弹性维度值", "DefaultField_20", "mmc-mps-mservice")),
        // end
        ISDEPENTREQ("ENTRYENTITY.ISDEPENDENTREQ"),
        /**
         * Several constants share this line; each one still follows its own constructor.
         * MATERIALPLAN_CREATEORG is unchecked and keeps its own name, while the others carry
         * paths.
         */
        BILLSTATUSFIELD("ENTRYENTITY.BILLSTATUSFIELD"), WAREHOUSE("ENTRYENTITY.WAREHOUSE"), PLANSCOPE(
            "ENTRYENTITY.PLANSCOPE"), MATERIALPLAN_CREATEORG(false), DEMANDPLANSCOPE("ENTRYENTITY.DEMANDPLANSCOPE"),
        
        /**
         * REORDERPOINT, MAX and MIN are false-built. getName returns the bare words
         * "REORDERPOINT", "MAX" and "MIN", and isNeedCheck is false.
         */
        RESOURCETYPE("ENTRYENTITY.RESOURCETYPE"), REORDERPOINT(false), MAX(false), MIN(false),
        
        IS_INCLUDEREQUIRE(false),
        
        IS_INV_WATER_LEVEL(false),
        
        DEMAND_PLANMODE(false),
        DEMAND_MAX(false), DEMAND_MIN(false),
        
        // 是否是虚需求
        IS_VIRTUAL_REQUIRE(false),
        
        /**
         * The ORIGIN_ group is all false-built, so these report their constant names and skip the
         * check.
         */
        ORIGIN_BILLENTITY(false), ORIGIN_BILLID(false), ORIGIN_BILLNUMBER(false), ORIGIN_BILLENTRYID(false),
        ORIGIN_BILLENTRYSEQ(false),
         
        // 供需网络
        SUPPLY_NETWORK("ENTRYENTITY.SUPPLY_NETWORK"),
        DEMAND_SUPPLY_STRATEGY("ENTRYENTITY.DEMAND_SUPPLY_STRATEGY"),
        SUPPLY_STRATEGY("ENTRYENTITY.SUPPLY_STRATEGY"),
        MATERIALMFTINFO(false), MFTVERSION(false), ISSTOCKALLOT(false), IN_STORAGE_ORG(
            "ENTRYENTITY.IN_STORAGE_ORG"), IN_STORAGE_WAREHOUSE("ENTRYENTITY.IN_STORAGE_WAREHOUSE"),
        IN_STORAGE_SHIPPING("ENTRYENTITY.IN_STORAGE_SHIPPING"),
        
        SUPPLIER_ORG(false), SUPPLIER_WAREHOUSE(false), SUPPLIER_SHIPPING(false),
        
        /**
         * The lot-sizing group from here to RESERVEDTYPE uses the no-argument constructor. Each
         * key reports its own name and keeps isNeedCheck true.
         */
        BATCHPOLICY,
        FIXATIONBATCHQTY,
        BATCHINCREMENT,
        ISMAXBATCHMETHOD,
        MAXBATCHQTY,
        INTERVAL,
        ISMINBATCHMETHOD,
        MINBATCHQTY,
        ISROUNDUPMULTIPLE,
        ROUNDUPMULITPLEQTY,
        ISBATCHINCMETHOD,
        BATCHINCQTY,
        BATCHCYCLE,
        PARTITIONQTY,
        PARTITIONTYPE,
        FIXEDPERIOD,
        DYNAMICCYCLE,
        SPECIFIEDPERIOD,
        LEADTIMETYPE,
        RECEIVELEADTIME,
        PRODUCELEADTIME,    
        FORWARDPROCESSTIME,
        BACKWARDPROCESSTIME,
        CHANGELEADTIME,
        YIELD,
        CHANGEBATCH,
        BASECONVSRATE,
        QTYPRECISION,	    
        WRITTENOFFPRIORITYMODE,
        WRITTENOFFMODE,
        WRITTENOFFFORWARD,
        WRITTENOFFBACKWARD,
        ISWRITTENOFF,
        ISMERGESIGN,
        PLANSTARTDATE,
        SEPARATORSYMBOL,
        INTERVALPERIOD,// 间隔期
        RESERVEDTYPE,// 预留类型
        
        // 占用关系
        RESERVE_BILLNO, RESERVE_BILLID, RESERVE_BILLENTRYID, RESERVE_BILLENTRYSEQ,
        /**
         * The reservation keys just above have no path. This one maps to ISGENRESERVE, whose
         * spelling differs from the constant name.
         */
        IS_GEN_RESERVE("ENTRYENTITY.ISGENRESERVE"),
        
        MSISRESERVATION, MRPRESERVATIONSTRATEGY,
        
        BILL_ENTITY,
        __IS_JUMP__,
        // 是否未配货
        IS_NULL_SUPPLY_MATCH("ENTRYENTITY.IS_NULL_SUPPLY_MATCH"),
        
        // end
        // 项目
        PROJECTNUMBER("ENTRYENTITY.PROJECTNUMBER"), 
        
        // 供应商
        SUPPLIER("ENTRYENTITY.SUPPLIER"),
        
        //计算供应商
        __QUOTA_SUPPLIER__(false),
        
        // 供应商群
        CONSISTSUPPLIERS("ENTRYENTITY.CONSISTSUPPLIERS"),
        
        // 需求物料名称
        MATERIALNAME("ENTRYENTITY.MATERIALNAME"), 
        
        // 需求物料代码
        MATERIALNUMBER("ENTRYENTITY.MATERIALNUMBER"),
        
        // 『共性』需求 客户
        CUSTOMER("ENTRYENTITY.CUSTOMER"),
        
       	// 『共性』需求 国家
        COUNTRY("ENTRYENTITY.COUNTRY"),
        
        // 『大功率业务线』
        PRODUCTORGNAME("ENTRYENTITY.PRODUCTORGNAME"), PRODUCTORGNUMBER("ENTRYENTITY.PRODUCTORGNUMBER"),
        // 『大功率业务线』随机生BOM
        OPERATION("ENTRYENTITY.OPERATION"), OPERATIONNO("ENTRYENTITY.OPERATIONNO"), OPERATIONDESC(
            "ENTRYENTITY.OPERATIONDESC"),
        
        // 变迁的
        __IS_EXPANDABLE__(false), __REQUIRE_SOURCE__(false), __LLC__(false), __NEW_PO_ENTRY_ID__(
            false), __NEW_PO_ID__(false), __NEW_PARENT_PO_ID_(false), __NEW_PO_NUMBER__(false), __NEW_PO_HEAD_NUMBER__(
                false), __PRIORITY_LEVEL__(false), __PARENT_ID__(false), __PARENT_BOM_STORAGE_ORG_UNIT_ID__(
                    false), __PLAN_TAG__(false), __PLAN_USER__(false), __REQUIRE_ORG_CHAIN__(false), __ISCENTERTRANS__(
                        false), __ORIGIN_DEMAND_DATE__(false), __SUPPLY_QTY__(false), __INV_PO_QTY__(
                            false), __IS_DIRECT_TRANS_REQUIRE__(false), __PO_ID__(false), __ORIGIN_REQUIRE_ORG__(
                                false), __INVLEVEL_REQUIRE__(false), __IS_CALC_REQUIRE__(false), __SUPPLY_IDX__,
        
        // 重复件
        MODULENUMERATOR("ENTRYENTITY.MODULENUMERATOR"), MODULEDENOMINATOR("ENTRYENTITY.MODULEDENOMINATOR"),
        
        // 共用性系数
        USERATIO("ENTRYENTITY.USERATIO"),
        
        // WBS
        WBS("ENTRYENTITY.WBS"), ISINCREMENT("ENTRYENTITY.ISINCREMENT"),
        // 需求类别
        DEMAND_CATEGORY("ENTRYENTITY.DEMANDCATEGORY"),

        // 计算来源单号
        __TOP_REQ_SOURCE_BILL_NO__(false), __CHILD_IS_INC_REQ__(false),


        // 业务实体标识：产线、产品族、产品系列、产品型号
        PRODUCT_LINE("ENTRYENTITY.PRODUCTLINE"), PRODUCT_FAMILY("ENTRYENTITY.PRODUCTFAMILY"), PRODUCT_SERIES(
            "ENTRYENTITY.PRODUCTSERIES"), PRODUCT_MODEL("ENTRYENTITY.PRODUCTMODEL");
        
        /**
         * Optional display label. It stays null unless a constructor supplies one, and getAlias
         * tests it for null.
         */
        private MultiLangEnumBridge alias;
        /**
         * Defaults to true. Only the boolean-taking constructors can turn it off.
         */
        private boolean isNeedCheck = true;
        /**
         * Stored path. Null means getName falls back to the constant's own name.
         */
        private String name;
        
        /**
         * Path-only constructor: the alias stays null and the check flag stays true.
         */
        private RequireField(String name) {
            this.name = name;
        }
        
        /**
         * Leaves both name and alias null, so the key reports its constant name and stays checked.
         */
        private RequireField() {
        
        }
        
        /**
         * Path and label together. This is the only form whose getAlias output differs from
         * getName among the constants declared above.
         */
        private RequireField(String name, MultiLangEnumBridge alias) {
            this.name = name;
            this.alias = alias;
        }
        
        /**
         * Used with false throughout this enum. The key keeps its constant name and reports
         * isNeedCheck false.
         */
        private RequireField(boolean isNeedCheck) {
            this.isNeedCheck = isNeedCheck;
        }
        
        /**
         * Sets a label without a path, so getAlias would give the constant name followed by the
         * label in parentheses.
         */
        private RequireField(MultiLangEnumBridge alias, boolean isNeedCheck) {
            this.alias = alias;
            this.isNeedCheck = isNeedCheck;
        }
        
        /**
         * Never returns null, because name() of an enum constant is always present. getAlias and
         * getAlias4Name rely on that.
         */
        public String getName() {
            return this.name == null ? this.name() : this.name;
        }
        
        /**
         * Builds "path(label)" from getName and the label loaded through loadKDString. When no
         * label is set, the result equals getName.
         */
        public String getAlias() {
            if (this.alias == null) {
                return this.getName();
            } else {
                return this.getName() + "(" + alias.loadKDString() + ")";
            }
        }
        
        /**
         * Reports the flag fixed when the constant was built: true by default, false only for
         * constants declared with false.
         */
        public boolean isNeedCheck() {
            return isNeedCheck;
        }
        
        /**
         * Linear scan over every constant in declaration order. Returns null when nothing matches,
         * including for a null argument, since equals(null) is false on a non-null name.
         */
        public static String getAlias4Name(String name) {
            String alias = null;
            for (RequireField field : values()) {
                // Matches the full getName string, case-sensitively. Path keys must be given with
                // their "ENTRYENTITY." prefix, and other keys by their exact constant name.
                if (field.getName().equals(name)) {
                    alias = field.getAlias();
                    // Stops at the first hit, so if two constants ever share a name, the earlier
                    // declaration wins.
                    break;
                }
            }
            return alias;
        }
    }
    
    /**
     * Supply-side keys, built with the same constructors, fallbacks and lookup rules as
     * RequireField. Shared names such as QTY or WAREHOUSE may map to different paths here.
     */
    public enum SupplyField {
        // MRP供给字段
        MATERIAL("ENTRYENTITY.MATERIAL", new MultiLangEnumBridge("物料", "DefaultField_0", "mmc-mps-mservice")),
        MATERIALATTR("ENTRYENTITY.MATERIALATTR"),
        PLANMODE("ENTRYENTITY.PLANMODE"),
        BILLNUMBER("ENTRYENTITY.BILLNUMBER",new MultiLangEnumBridge("单据编码", "DefaultField_21", "mmc-mps-mservice")),
        BILLID("ENTRYENTITY.BILLID",new MultiLangEnumBridge("单据ID", "DefaultField_1", "mmc-mps-mservice")),
        BILLENTRYID("ENTRYENTITY.BILLENTRYID",new MultiLangEnumBridge("单据分录ID", "DefaultField_2", "mmc-mps-mservice")),
        BILLENTRYSEQ("ENTRYENTITY.BILLENTRYSEQ"),
        /**
         * Unlike RequireField.QTY, which maps to DEMANDQTY, this key maps to "ENTRYENTITY.QTY" and
         * carries its own label.
         */
        QTY("ENTRYENTITY.QTY",new MultiLangEnumBridge("预计入库基本数量", "DefaultField_22", "mmc-mps-mservice")),
        //原预计入库基本数量
        ORIGINQTY("ENTRYENTITY.ORIGINQTY",new MultiLangEnumBridge("原预计入库基本数量", "DefaultField_23", "mmc-mps-mservice")),
        USABLESTOQTY("ENTRYENTITY.USABLESTOQTY"),
        BASEUNIT("ENTRYENTITY.BASEUNIT"),
        SUPPLYORGUNIT("ENTRYENTITY.SUPPLYORGUNIT",new MultiLangEnumBridge("供应组织", "DefaultField_6", "mmc-mps-mservice")),
        /**
         * Shares the path "ENTRYENTITY.ISTOCK" with RequireField.ISSTOCK under a different
         * constant name.
         */
        ISSTORAGEDATA("ENTRYENTITY.ISTOCK"),
        /**
         * Same path as RequireField.DATE but with a different label, so getAlias4Name on the two
         * enums returns different text for the same string.
         */
        DATE("ENTRYENTITY.BILLDATE",new MultiLangEnumBridge("供应日期", "DefaultField_24", "mmc-mps-mservice")),
        BILL_ENTITY,
        YIELD("ENTRYENTITY.YIELD"),
        __IS_REPLACE__(false),
        /**
         * No-argument match flags: each reports its own name, with isNeedCheck true.
         */
        INV_IS_TRACK_MATCH, IS_TRACK_MATCH, IS_WBS_MATCH, IS_PROJECT_MATCH,
        CONFIGPROPERTIES("ENTRYENTITY.CONFIGPROPERTIES"), ISVARIANT,
        /*
         * 以下字段为仓辅字段
         */
        WAREHOUSE("ENTRYENTITY.STOCK"),
        STOCKLOT("ENTRYENTITY.STOCKINDEX"), STOCKTYPE("ENTRYENTITY.STOCKTYPE"), STOCKSTATUS(
            "ENTRYENTITY.STOCKSTATUS"), POSTPROCESSTIME("ENTRYENTITY.POSTPROCESSTIME"), SUPPLYORGNAME(
                "ENTRYENTITY.SUPPLYORGNAME"), WAREHOUSENAME("ENTRYENTITY.WAREHOUSENAME"), LOCATIONNAME(
                    "ENTRYENTITY.LOCATIONNAME"), WAREHOUSENUMBER("ENTRYENTITY.WAREHOUSENUMBER"),
        /*
         * 以下字段为虚拟字段
         */
        TRACKNUMBER("ENTRYENTITY.TRACKNUMBER"), CONFIGUREDCODE("ENTRYENTITY.CONFIGUREDCODE"),
        MATERIALFLEXPROPS("ENTRYENTITY.MATERIALFLEXPROPS"), OWNER("ENTRYENTITY.OWNER"),
        STOCKORG("ENTRYENTITY.STOCKORG"),
        SUPPLYOPERATOR("ENTRYENTITY.SUPPLYOPERATOR"), SUPPLANTAG("ENTRYENTITY.SUPPLANTAG"),
        COPSUPPLY("ENTRYENTITY.COPSUPPLY"),
        FLEXMETRICID("ENTRYENTITY.FLEXMETRICID",new MultiLangEnumBridge("弹性维度ID", "DefaultField_19", "mmc-mps-mservice")),
        FLEXMETRICVALUE("ENTRYENTITY.FLEXMETRICVALUE",new MultiLangEnumBridge("弹性维度值", "DefaultField_20", "mmc-mps-mservice")),
        //技术参数
        FIXEDCONFIG("ENTRYENTITY.FIXEDCONFIG"),
        ENTRYREQUIRETYPE("ENTRYENTITY.REQUIRETYPE"),
        // 锁定供应
        LOCKSUPPLY("ENTRYENTITY.LOCKSUPPLY"),
   
        __BALANCE_CALC_SEQ__(false), __MARK_SUPPLY_OPT__(false),
        ADJUST_SOURCE_BILLNO,
        SOURCEENTITY("ENTRYENTITY.SOURCEENTITY"),
        
        INNERSUPPLYORG(false),

        /**
         * On the continuation lines, PRODUCTIONORGUNIT maps to "ENTRYENTITY.REQUIREORG".
         * PURCHASEORGUNIT, BOMID, BOMTYPE and BILLTYPE have no path and report their constant
         * names.
         */
        RUNLOGNUMBER("ENTRYENTITY.RUNLOGNUMBER"), ONWORKQTY("ENTRYENTITY.ONWORKQTY"), PICKEDQTY(
            "ENTRYENTITY.PICKEDQTY"), ISONWORK(
                "ENTRYENTITY.ISONWORK"),  FINISHQTY("ENTRYENTITY.FINISHQTY"), PRODUCTIONORGUNIT(
                    "ENTRYENTITY.REQUIREORG"), PURCHASEORGUNIT, BOMID, BOMTYPE, BILLTYPE,
        /**
         * DYNAMIC_PLANSCOPE is unchecked and named after itself. Its neighbours carry paths.
         */
        PLANSCOPE("ENTRYENTITY.PLANSCOPE"), DYNAMIC_PLANSCOPE(false),INTER_COLLABORTYPE("ENTRYENTITY.INTER_COLLABORTYPE"),
        SUPPLY_STRATEGY(
            "ENTRYENTITY.SUPPLY_STRATEGY"), BILLSTATUSFIELD("ENTRYENTITY.BILLSTATUSFIELD"),
        
        /**
         * Unchecked exception markers. getName returns "__EXCEPTIONMESSAGE__" and
         * "__EXCEPTIONNUMBER__".
         */
        __EXCEPTIONMESSAGE__(false), __EXCEPTIONNUMBER__(false),
        
        // 项目
        PROJECTNUMBER("ENTRYENTITY.PROJECTNUMBER"),
        //计划订单预计开始日期
        BEGINDATE,
        //计划订单预计结束日期
        ENDDATE,
        //业务类型
        BIZTYPE,
        
        // 是否仓间调拨计划回供应
        __IS_COP_SUPPLY__(false), __MANUAL_CREATE_COP__(false), __PRIORITY_LEVEL__(false), __ISCENTERTRANS__(
            false),
            
        // 供应商
        SUPPLIER("ENTRYENTITY.SUPPLIER"),
        //业务实体标识：是否发生库存

        __INV_CHANGED__(false),

        // 是否发生整体调整
        __HAS_WHOLE_ADJUST__(false),

        // 是否虚拟供应
        __VIRTUAL_SUPPLY__(false),

        // 是否整体调整首个拆分的数量
        __WHOLE_ADJUST_FIRST_SPLIT__(false),

        // 处理时间延时
        __WASTE_STORAGE_DEAL_TIME__(false),
        // 投料提前期换算
        __WASTE_STORAGE_RATIO__(false),
        // 是否投料库存
        __WASTE_CHANGED__(false),
        
        // 储存需求的key
        __RESERVE_REQUIRE_KEY_(false), _IS_WEAK_RESERVE_SUPPLY_(false), __IS_ADJUST__(
            false), __ADJUST_FLAG__(false), __ADJUST_QTY__(false), __ADJUST_PLAN_DATE__(
                false), __IS_NEW_PLANORDER__(false), __IS_SPLITED__(false), __IS_OCCUPIED__(
                    false), __SPLIT_SRC_ID__(false), __SUPPLY_PRIORITY__(false), __INV_TAG__(false),
        /**
         * Continues the run of false-built keys: each reports its constant name, and isNeedCheck
         * is false.
         */
        __REQUIRE_IDX__(false), _IS_INV_LEVEL_OCCUPIED_(false), _IS_RESERVE_SUPPLY_(
            false), __INV_REQUIRE_KEY_(false), __INTERNALE_SRC_QTY__(false),
        // WBS
        WBS("ENTRYENTITY.WBS"),

        // 内部采购
        __INNER_PURCHASE__(false),

        // 库存类型与库存状态
        INV_TYPE("ENTRYENTITY.INVTYPE"), INV_STATUS("ENTRYENTITY.INVSTATUS");
        
        /**
         * Optional label tested by getAlias; null unless a label-taking constructor sets it.
         */
        private MultiLangEnumBridge alias;
        /**
         * True unless a boolean constructor passes false.
         */
        private boolean isNeedCheck = true;
        /**
         * Path bound by the constructor. Null leads getName to fall back to name().
         */
        private String name;
        
        private SupplyField(String name) {
            this.name = name;
        }
        
        private SupplyField() {
        
        }
        
        private SupplyField(String name, MultiLangEnumBridge alias) {
            this.name = name;
            this.alias = alias;
        }
        
        private SupplyField(boolean isNeedCheck) {
            this.isNeedCheck = isNeedCheck;
        }
        
        private SupplyField(MultiLangEnumBridge alias, boolean isNeedCheck) {
            this.alias = alias;
            this.isNeedCheck = isNeedCheck;
        }
        
        /**
         * Returns the path when one is set, otherwise the constant name, so the result is never
         * null.
         */
        public String getName() {
            return this.name == null ? this.name() : this.name;
        }
        
        /**
         * Gives "path(label)" when a label is set, using loadKDString; otherwise the same text as
         * getName.
         */
        public String getAlias() {
            if (this.alias == null) {
                return this.getName();
            } else {
                return this.getName() + "(" + alias.loadKDString() + ")";
            }
        }
        
        public boolean isNeedCheck() {
            return isNeedCheck;
        }
        
        /**
         * Scans all supply constants in order and returns the alias of the first whose getName
         * equals the argument. Returns null for an unknown or null argument.
         */
        public static String getAlias4Name(String name) {
            String alias = null;
            for (SupplyField field : values()) {
                if (field.getName().equals(name)) {
                    alias = field.getAlias();
                    break;
                }
            }
            return alias;
        }
    }
    
    /*
     * MPS/MRP公用字段
     */
    public enum CommonField {
        /**
         * ID opens CommonField, which has no path field and no getName; only the constant name and
         * an optional alias identify a key. ID uses the no-argument constructor and stays checked,
         * while the two model keys below are unchecked.
         */
        ID,
        /** 以下是核心字段 **/
        __MODEL_NUMBER__(false), __MODEL_ID__(false);

        /**
         * Stays null for every constant declared in this enum, since none uses the label-taking
         * constructor.
         */
        private MultiLangEnumBridge alias;
        /**
         * Defaults to true; set to false only by the boolean constructors.
         */
        private boolean isNeedCheck = true;

        CommonField() {
        }

        CommonField(boolean isNeedCheck) {
            this.isNeedCheck = isNeedCheck;
        }

        /**
         * Would attach a label, which makes getAlias append it to name().
         */
        CommonField(MultiLangEnumBridge alias, boolean isNeedCheck) {
            this.alias = alias;
            this.isNeedCheck = isNeedCheck;
        }

        /**
         * Builds on name() rather than a path, and loads the label with loadString. With no label
         * set, as for all constants here, it returns just the constant name, e.g. "ID".
         */
        public String getAlias() {
            if (alias == null) {
                return name();
            } else {
                return name() + "(" + alias.loadString() + ")";
            }
        }

        public boolean isNeedCheck() {
            return isNeedCheck;
        }
    }
    
    /*
     * 物料清单
     */
    public enum BOMField {
        /**
         * First BOM-entry key; getName gives "ENTRYENTITY.MATERIAL" and getAlias appends the
         * label. The BOM keys from here on are built and looked up the same way as RequireField.
         */
        MATERIAL("ENTRYENTITY.MATERIAL", new MultiLangEnumBridge("物料", "DefaultField_0", "mmc-mps-mservice")),
        MATERIALATTR("ENTRYENTITY.MATERIALATTR",new MultiLangEnumBridge("物料属性", "DefaultField_25", "mmc-mps-mservice")),
        /**
         * The constant is spelled PRODUCTORGUNIT but maps to "ENTRYENTITY.PRODUCTIONORGUNIT".
         * Lookups by getAlias4Name need the path.
         */
        PRODUCTORGUNIT("ENTRYENTITY.PRODUCTIONORGUNIT",new MultiLangEnumBridge("需求组织", "DefaultField_7", "mmc-mps-mservice")),

        /**
         * Same path as RequireField.SUPPLYORGUNIT, with its own label.
         */
        SUPPLYORGUNIT("ENTRYENTITY.SUPPLYORGUNIT",new MultiLangEnumBridge("供货组织", "DefaultField_26", "mmc-mps-mservice")),
        BOMVERSION("ENTRYENTITY.BOMVERSION",new MultiLangEnumBridge("BOM版本", "DefaultField_27", "mmc-mps-mservice")),
        ECN("ENTRYENTITY.ECNVERSION",new MultiLangEnumBridge("ECN版本", "DefaultField_28", "mmc-mps-mservice")),
        /**
         * The constant name carries a misspelling; it must be referenced as written. It maps to
         * MANUPERIOD.
         */
        PROCUCELEADTIME("ENTRYENTITY.MANUPERIOD",new MultiLangEnumBridge("生产偏置期", "DefaultField_29", "mmc-mps-mservice")),

        UNIT("ENTRYENTITY.UNIT",new MultiLangEnumBridge("计量单位", "DefaultField_30", "mmc-mps-mservice")),
        /**
         * Component (child) keys map to paths whose spelling differs from the constant, e.g.
         * CHILDMATERIAL to "ENTRYENTITY.COMBOXMATERIEL".
         */
        CHILDMATERIAL("ENTRYENTITY.COMBOXMATERIEL",new MultiLangEnumBridge("组件物料", "DefaultField_31", "mmc-mps-mservice")),

        CHILDMATERIALATTR("ENTRYENTITY.COMBOXMATERIELATTR",new MultiLangEnumBridge("组件物料属性", "DefaultField_32", "mmc-mps-mservice")),

        CHILDPRODUCTORGUNIT("ENTRYENTITY.MODULEPROORG",new MultiLangEnumBridge("组件需求组织", "DefaultField_33", "mmc-mps-mservice")),

        CHILDSUPPLYORGUNIT("ENTRYENTITY.MODULESUPPLYORG",new MultiLangEnumBridge("组件供应组织", "DefaultField_34", "mmc-mps-mservice")),

        CHILDBOMVERSION("ENTRYENTITY.MODULEVERSION",new MultiLangEnumBridge("组件BOM版本", "DefaultField_35", "mmc-mps-mservice")),

        CHILDVALIDDATE("ENTRYENTITY.VALIDDATE",new MultiLangEnumBridge("组件生效日期", "DefaultField_36", "mmc-mps-mservice")),

        /**
         * Maps to "ENTRYENTITY.INVALIDDATE", the same path RequireField.INVALIDDATE uses without a
         * label.
         */
        CHILDINVALIDDATE("ENTRYENTITY.INVALIDDATE",new MultiLangEnumBridge("组件失效日期", "DefaultField_37", "mmc-mps-mservice")),

        CTRLSTRATEGY("ENTRYENTITY.CTRLSTRATEGY",new MultiLangEnumBridge("管控策略", "DefaultField_38", "mmc-mps-mservice")),

        CONFIGUREDCODE("ENTRYENTITY.CONFIGUREDCODE"),ENTRYCONFIGUREDCODE("ENTRYENTITY.ENTRYCONFIGUREDCODE"),

        CHILDPRODUCEDELAYTIME("ENTRYENTITY.BALANCEPERIOD",new MultiLangEnumBridge("组件提前期偏置时间", "DefaultField_39", "mmc-mps-mservice")),
      
        CHILDINSPECTLEADDAYS("ENTRYENTITY.PRECHECKDAYS"),
        
        CHILDLEADTYPE("ENTRYENTITY.LEADTYPE"),
        
        CHILDFIXEDLEADDAYS("ENTRYENTITY.FIXLEADDAYS"),

        CHILDDYNAMICLEADDAYS("ENTRYENTITY.DYNAMICLEADDAYS"),

        CHILDPREPROCESSDAYS("ENTRYENTITY.PREPROCESSDAYS"),

        CHILDPOSTPROCESSDAYS("ENTRYENTITY.POSTPROCESSDAYS"),

        CHILDDYNAMICBATCH("ENTRYENTITY.DYNAMICBATCH"),
        CHILDECN("ENTRYENTITY.MODULEECNVERSION",new MultiLangEnumBridge("组件ECN版本", "DefaultField_40", "mmc-mps-mservice")),

        /**
         * The component quantity uses the bare path "ENTRYENTITY.QTY", which SupplyField.QTY also
         * uses.
         */
        CHILDQTY("ENTRYENTITY.QTY",new MultiLangEnumBridge("消耗定额", "DefaultField_41", "mmc-mps-mservice")),

        CHILDUNIT("ENTRYENTITY.MODULEUNIT",new MultiLangEnumBridge("组件计量单位", "DefaultField_42", "mmc-mps-mservice")),

        /**
         * Path and label both spell BOMID. getAlias therefore reads "ENTRYENTITY.BOMID(" + label +
         * ")".
         */
        BOMID("ENTRYENTITY.BOMID",new MultiLangEnumBridge("BOMID", "DefaultField_60", "mmc-mps-mservice")),

        // BOM分录ID
        ENTRYID("ENTRYENTITY.BOMENTRYID",new MultiLangEnumBridge("BOM分录ID", "DefaultField_43", "mmc-mps-mservice")),

        BOMNUMBER("ENTRYENTITY.BOMNUMBER",new MultiLangEnumBridge("BOM编码", "DefaultField_44", "mmc-mps-mservice")),

        BOMENTRYSEQ("ENTRYENTITY.BOMENTRYSEQ"),
        
        WBS("ENTRYENTITY.WBS"),
        /**
         * Unchecked and self-named. getName returns "__SUPER_BOMID__".
         */
        __SUPER_BOMID__(false),
        // 仓库,库位
        CHILDWAREHOUSE("ENTRYENTITY.ENTRYWAREHOUSE"), CHILDLOCATION("ENTRYENTITY.ENTRYLOCATION"),

        //私有化BOM字段
        FEATURETYPE("ENTRYENTITY.FEATURETYPE"),
        //MPS部分
        CHILDTYPE("ENTRYENTITY.MODULETYPE",new MultiLangEnumBridge("组件类型", "DefaultField_45", "mmc-mps-mservice")),

        CHILDAMTTYPE("ENTRYENTITY.MODULECUSTYPE",new MultiLangEnumBridge("组件用量类型", "DefaultField_46", "mmc-mps-mservice")),

        CHILDNUMERATOR("ENTRYENTITY.MODULENUMERATOR",new MultiLangEnumBridge("组件用量：分子", "DefaultField_47", "mmc-mps-mservice")),

        CHILDDENOMINATOR("ENTRYENTITY.MODULEDENOMINATOR",new MultiLangEnumBridge("组件用量：分母", "DefaultField_48", "mmc-mps-mservice")),

        CHILDFIXEDSCRAP("ENTRYENTITY.MODULELOSS",new MultiLangEnumBridge("组件固定损耗", "DefaultField_49", "mmc-mps-mservice")),

        CHILDSCRAPRATE("ENTRYENTITY.MODULEWASTE",new MultiLangEnumBridge("组件变动损耗率", "DefaultField_50", "mmc-mps-mservice")),

        CHILDSUPPLYTYPE("ENTRYENTITY.MODULESUPPLYTYPE",new MultiLangEnumBridge("组件供应类型", "DefaultField_51", "mmc-mps-mservice")),

        /**
         * Path with label; getAlias4Name("ENTRYENTITY.ISJUMP") returns the combined text.
         */
        ISJUMP("ENTRYENTITY.ISJUMP",new MultiLangEnumBridge("是否跳层", "DefaultField_52", "mmc-mps-mservice")),

        PLANMODE("ENTRYENTITY.PLANMODE"),

        //BOM新增维度字段
        YIELD("ENTRYENTITY.YIELD"), WASTAGERATE("ENTRYENTITY.WASTAGERATE"), WASTAGERATEFORMULA(
            "ENTRYENTITY.WASTAGERATEFORMULA"), REPLACEPLAN("ENTRYENTITY.ENTRYREPLACEPLAN",new MultiLangEnumBridge("替代方案", "DefaultField_10", "mmc-mps-mservice")), ISREPLACEPLANMM(
            "ENTRYENTITY.ENTRYISREPLACEPLANMM",new MultiLangEnumBridge("替代主料", "DefaultField_11", "mmc-mps-mservice")), ISREPLACE("ENTRYENTITY.ENTRYISREPLACE",new MultiLangEnumBridge("替代件", "DefaultField_12", "mmc-mps-mservice")), REPLACEPRIORITY(
                "ENTRYENTITY.ENTRYPRIORITY",new MultiLangEnumBridge("替代优先级", "DefaultField_13", "mmc-mps-mservice")), REPLACESTRA("ENTRYENTITY.REPLACESTRA",new MultiLangEnumBridge("替代策略", "DefaultField_14", "mmc-mps-mservice")),
        REPLACEMETHOD("ENTRYENTITY.REPLACEMETHOD" ,new MultiLangEnumBridge("替代方式", "DefaultField_15", "mmc-mps-mservice")),PLANTAG("ENTRYENTITY.PLANTAG",new MultiLangEnumBridge("计划标识", "DefaultField_53", "mmc-mps-mservice")), OPERATOR(
            "ENTRYENTITY.OPERATOR"), ISRATIOSPLIT("ENTRYENTITY.ISRATIOSPLIT"), REPLACERATIO(
                "ENTRYENTITY.REPLACERATIO"),ISBYQTY("ENTRYENTITY.ISBYQTY"), CPSREPLACETYPE("ENTRYENTITY.CPSREPLACETYPE"), MATERIALFLEXPROPS("ENTRYENTITY.MATERIALFLEXPROPS"), ENTRYMATERIALFLEXPROP(
                    "ENTRYENTITY.ENTRYMATERIALFLEXPROP",new MultiLangEnumBridge("组件物料辅助属性", "DefaultField_54", "mmc-mps-mservice")), ISPASSREQ("ENTRYENTITY.ISPASSREQ",new MultiLangEnumBridge("是否传递", "DefaultField_55", "mmc-mps-mservice")),
        // 以下是一些独创字段，非BOM字段 ===========
        PARENT,
        /** 以下是核心字段 **/
        BOMTYPE,
        
        /**
         * No-argument key. Its name is "BALANCEPERIOD", while CHILDPRODUCEDELAYTIME maps to the
         * path "ENTRYENTITY.BALANCEPERIOD", so the two strings are distinct lookup keys.
         */
        BALANCEPERIOD,
        
        COPTYPE("ENTRYENTITY.COPTYPE",new MultiLangEnumBridge("产品类型", "DefaultField_56", "mmc-mps-mservice")), COPOPERATION("ENTRYENTITY.COPOPERATION",new MultiLangEnumBridge("产出工序", "DefaultField_57", "mmc-mps-mservice")),
        
        ISCOPDATA("ENTRYENTITY.ISCOPDATA",new MultiLangEnumBridge("是否联副产品数据", "DefaultField_58", "mmc-mps-mservice")), REMARK("ENTRYENTITY.REMARK",new MultiLangEnumBridge("备注", "DefaultField_59", "mmc-mps-mservice")),
        /**
         * Path-only keys: getAlias equals the path.
         */
        ISSUPERBOM("ENTRYENTITY.ISSUPERBOM"), PURPOSE("ENTRYENTITY.PURPOSE"),

        // 是否关键件
        __IS_KEY_MATERIAL__("ENTRYENTITY.ISKEYMATERIEL"),

        // 是否存在关键件
        __EXIST_KEYPART__,

        // 替代处理
        BENCHMARK(false), GROUPREPCLASS("ENTRYENTITY.GROUPREPCLASS"), REPLACEGROUP("ENTRYENTITY.REPLACEGROUP"),
        /**
         * The component keys from here to PRODUCTTRANTYPE use the no-argument constructor. Each
         * reports its own name and stays checked.
         */
        CHILDRECEIVELEADTIME,CHILDFORWARDPROCESSTIME,CHILDBACKWARDPROCESSTIME,CHILDBASEUNIT,
        
        // 子件标识
        CHILDQUOTACONTROL,CHILDISSINHIGHTLIMIT,CHILDISSINLOWLIMIT,CHILDPROVIDETYPE,CHILDISSMODE,CHILDDEFAULTWAREHOUSE,
        CHILDTRANSFERORGUNIT,CHILDTRANSFERWAREHOUSE,CHILDBACKFLUSH,CHILDISSTOCKTRANSFER,
        //组件计划订单量
        CHILDORIGINALPLANQTY,
        //组件净重指标增加
        CHILDNEWNETWEIGHT,
        //组件主件增加BBLK相关
        CHILDBLKSIZE,CHILDSPECIFIEDLENGTH,
        // BOM派车组件
        CHILDDISPATCHORGUNIT,
        CHILDPLANSTRATEGY,
        CHILDISOLATEDRULE,
        BEGINTRACKNUMBER,ENDTRACKNUMBER,//组件追踪号范围
        // 预留与现有量策略字段
        CHILDMSISRESERVATION,CHILDMRPRESERVATIONSTRATEGY,
        // 核销字段
        WRITTENOFFPRIORITYMODE,WRITTENOFFMODE,WRITTENOFFFORWARD,WRITTENOFFBACKWARD,ISWRITTENOFF,
        /**
         * Lot-sizing component keys with no path; getName is the bare constant name, e.g.
         * "CHILDBATCHPOLICY".
         */
        CHILDBATCHPOLICY,CHILDFIXATIONBATCHQTY,CHILDMAXBATCHQTY,CHILDINTERVAL,CHILDMINBATCHQTY,CHILDROUNDUPMULITPLEQTY,CHILDBATCHINCQTY,
        CHILDBATCHCYCLE,CHILDPARTITIONQTY,BASEUNIT,PRODUNIT,ADMINORGUNIT,PRODUCTTRANTYPE,
        //物料跟踪号，标识计算出来态
        __TRACKNUMBER__(false),__METRICS_KEY__(false),__BILL_ENTITY__(false),__CHILDMATERIALPLAN__(false);
        /**
         * Label read by getAlias; stays null for path-only, no-argument and boolean-built
         * constants.
         */
        private MultiLangEnumBridge alias;
        /**
         * Bound path; when null, getName substitutes the constant name.
         */
        private String name;
        /**
         * Only the four false-built trailing keys and a few others such as BENCHMARK set this to
         * false.
         */
        private boolean isNeedCheck = true;

        private BOMField() {
        }

        private BOMField(String name) {
            this.name = name;
        }

        private BOMField(String name, MultiLangEnumBridge alias) {
            this.name = name;
            this.alias = alias;
        }

        private BOMField(boolean isNeedCheck) {
            this.isNeedCheck = isNeedCheck;
        }

        private BOMField(MultiLangEnumBridge alias, boolean isNeedCheck) {
            this.alias = alias;
            this.isNeedCheck = isNeedCheck;
        }

        /**
         * Never null; it returns the path when set, else name().
         */
        public String getName() {
            return this.name == null ? this.name() : this.name;
        }

        /**
         * Appends the label loaded through loadKDString in parentheses, or returns getName
         * unchanged when no label exists.
         */
        public String getAlias() {
            if (this.alias == null) {
                return this.getName();
            } else {
                return this.getName() + "(" + alias.loadKDString() + ")";
            }
        }

        public boolean isNeedCheck() {
            return isNeedCheck;
        }

        /**
         * First-match, case-sensitive scan over BOM keys by getName. Returns null if the argument
         * matches no path or self-name, or is null.
         */
        public static String getAlias4Name(String name) {
            String alias = null;
            for (BOMField field : values()) {
                if (field.getName().equals(name)) {
                    alias = field.getAlias();
                    break;
                }
            }
            return alias;
        }
    }
}
