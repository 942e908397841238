/*
 * Names the entity property paths that the capacity calculation reads and writes. Both enums
 * expose their path through FieldModel.getField. CapabilityRequireTable uses RequireModel paths as
 * keys into its column map and its value indexes. CapabilityDetailModel names the fields of the
 * detail entries.
 */
package kd.mmc.mps.mservice.capability.model;

public class Constants {

    /**
     * Common accessor, so code can take any field key and read its property path.
     */
    public interface FieldModel {

        String getField();
    }

    /**
     * Keys for demand rows. getField's string is looked up in CapabilityRequireTable's column map,
     * so changing a path here changes which column every lookup and index resolves to.
     */
    public static enum RequireModel implements FieldModel {

        ID("entryentity.billid"),
        ENTRY_ID("entryentity.billentryid"),
        ENTRY_SEQ("entryentity.billentryseq"),
        BILL_DATE("entryentity.billdate"),
        BILL_NUMBER("entryentity.billnumber"),
        BILL_TYPE("entryentity.srctype"),
        BILL_SRC_TYPE("entryentity.entitytype"),
        BILL_MDSDEMAND_TYPE("entryentity.mdsdemandtype"),
        WORK_CENTER("entryentity.workcenter"),
        ORG("entryentity.productionorgunit"),
        MATERIAL("entryentity.material"),
        PROJECT("entryentity.projectnumber"),
        QTY("entryentity.demandqty"),
        UNIT("entryentity.produnit"),
        /**
         * These two paths, unlike the others, carry no entryentity. prefix.
         */
        EXCEPTION_NUMS("exception_nums"),
        EXCEPTION_DETAILS("exception_details");

        private RequireModel(String field) {
            this.field = field;
        }
        
        private String field;
        
        @Override
        public String getField(){
            return this.field;
        }
    }

    /**
     * Keys for the capacity detail entries. MATERIAL and WORKCENTER use the same paths as
     * RequireModel.MATERIAL and RequireModel.WORK_CENTER.
     */
    public static enum CapabilityDetailModel implements FieldModel {
        
        MONTH("entryentity.month"),
        WEEK("entryentity.week"),
        LINETAG("entryentity.linetag"),

        REQUIREORG("entryentity.requireorg"), // 需求组织
        ORDERNO("entryentity.orderno"), // 订单编码
        ORDERENTRYSEQ("entryentity.orderentryseq"), // 订单分录行号
        ORDERTYPE("entryentity.ordertype"), // 订单类型
        ORDERSRC("entryentity.ordersrc"), // 订单来源
        MATERIAL("entryentity.material"), // 物料
        METRICTYPE("entryentity.metrictype"), // 指标分类
        METRICDEFINE("entryentity.metricdefine"), // 指标名称
        ORDERDATE("entryentity.orderdate"), // 订单日期
        ORIORDERDATE("entryentity.oriorderdate"), // 原始订单日期
        ORDERQTY("entryentity.orderqty"), // 订单数量
        SUPPLYORG("entryentity.supplyorg"), // 供应组织 对应字段组织
        WORKCENTER("entryentity.workcenter"), // 工作中心
        WCCAPBYHOUR("entryentity.wccapbyhour"), // 配置的工作中心小时产能
        ORDERCAP("entryentity.ordercap"), // 订单产能
        CAPBYHOUR("entryentity.capbyhour"), // 按小时能生产产能
        MAXCAPBYHOUR("entryentity.maxcapbyhour"), // 最大小时产能
        AVAILABLEQTY("entryentity.availableqty"), // 占用资源产能
        MAXQTY("entryentity.maxqty"), // 最大产能
        PLANQTY("entryentity.planqty"), // 计划产能
        SUPPLYDATE("entryentity.supplydate"), // 供应日期
        EXPCODE("entryentity.expcode"), // 异常编码
        EXPINFO("entryentity.expinfo"), // 异常描述
        STANDARDCAP("entryentity.standardcap"), // 物料标准产能
        /**
         * MSTANDARDCAP, MACTUALCAP and WCCAP have no description here; only the paths define them.
         */
        MSTANDARDCAP("entryentity.mstandardcap"),
        MACTUALCAP("entryentity.mactualcap"),
        UPHDEFINE("entryentity.uphdefine"), // 用量定义
        PERSONCOST("entryentity.personcost"), // 人工成本
        WCCAP("entryentity.wccap"),
        FACTYPE("entryentity.factype"), // 设备类型
        FACTORY("entryentity.factory"), // 设备
        ADDRESSTYPE("entryentity.addresstype"), // 生产口径
        ADDRESS("entryentity.address");

        private CapabilityDetailModel(String field) {
            this.field = field;
        }
        private String field;
        
        @Override
        public String getField(){
            return this.field;
        }
    }

}
