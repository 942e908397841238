/*
 * Resolves data-source query modules and grouped DataSets for bill conversion by delegating to
 * DataSourceFetchDataUtil. It also finds which source-bill field feeds the material field of a
 * conversion mapping. The four lookup methods add no logic of their own. getSrcMaterialField reads
 * the field transfer setting, picks the mapping row for the material field, and turns that row's
 * source field or formula into a resolved field path.
 */
package kd.mmc.mps.mservice.planengine.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * mrp
 * 单据转换-数据源工具类
 */
public class DataSourceUtil {
    /**
     * 获取数据并分组
     *
     * @param queryMD
     * @param ds
     * @return
     */
    public static DataSet getDataSetByModel(FetchDataQueryModule queryMD, DataSet ds) {
        return DataSourceFetchDataUtil.getDataSetByModel(queryMD, ds);
    }

    /**
     * 获取数据并分组
     *
     * @param modelId
     * @param masterIdSet
     * @return
     */
    public static DataSet getDataSetByModel(Long modelId, Set<Long> masterIdSet) {
        return DataSourceFetchDataUtil.getDataSetByModel(modelId, masterIdSet);
    }

    /**
     * 获取取数信息
     *
     * @param modelId 模型ID
     * @param masterIdSet 主键ID集合
     * @return
     */
    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIdSet) {
        return DataSourceFetchDataUtil.getQueryModuleByModel(modelId, masterIdSet);
    }

    /**
     * 获取取数信息
     *
     * @param modelId
     * @param filter
     * @return
     */
    public static FetchDataQueryModule getQueryModuleByModelFilter(Long modelId, QFilter filter) {
        // Passes null for the master id set and supplies the filter in its place.
        return DataSourceFetchDataUtil.getQueryModuleByModel(modelId, null, filter);
    }

    /**
     * 获取对应物料的源字段
     * @param mrpDs         计划建议单转换-数据源
     * @param materialField 物料字段
     * @return materialField 代码字段,物料所在的数据实体字段
     */
    public static String getSrcMaterialField(DynamicObject mrpDs, String materialField){
        DynamicObject transferDyn = mrpDs.getDynamicObject("billfieldtransfer");
        // 需要重新加载，否则缺字段
        transferDyn = BusinessDataServiceHelper.loadSingleFromCache(transferDyn.getLong("id"), "mrp_billfieldtransfer");
        // 字段映射关系
        DynamicObjectCollection fieldMappingAll = transferDyn.getDynamicObjectCollection("entryentity");
        // 单据转换计划-单据
        DynamicObject srcBillEntity = transferDyn.getDynamicObject("srcbill");
        MainEntityType srcType = MetadataServiceHelper.getDataEntityType(srcBillEntity.getString("id"));
        String srcTypeName = srcType.getName();
        Map<String,IDataEntityProperty> allFields = DataSourceFetchDataUtil.getAllEntityProp(srcType);
        String src = "";
        for (DynamicObject mapping : fieldMappingAll){
            String destField = mapping.getString("destfieldflag");
            String srcField = mapping.getString("sourcefieldflag");
            String formula = mapping.getString("calculateexc_tag");
            // 不是物料字段则继续循环
            if (!materialField.equalsIgnoreCase(destField)){
                continue;
            }
            // A direct source field on the row takes precedence over any formula on the same row.
            if (StringUtils.isNotBlank(srcField)) {
                src = srcField;
            } else {
                // 获取计算公式
                boolean isUnSet = StringUtils.isEmpty(formula);
                // The formula is a JSON object whose expression key holds the source path. An
                // empty formula or a missing expression raises KDBizException naming the data
                // source, the transfer setting and the destination field.
                JSONObject jo = isUnSet ? null: JSON.parseObject(formula);
                src = jo == null ? null : jo.getString("expression");
                if(src == null || StringUtils.isEmpty(src)){
                    throw new KDBizException(new ErrorCode("EMPTY_FIELD_CONTENT", String.format(ResManager.loadKDString("数据源“%1$s”（id:%2$s）的取数设置“%3$s”（id:%4$s）字段“%5$s”未设置。", "DataSourceUtil_0", "mmc-mps-mservice", new Object[0]), mrpDs.getString("name"), mrpDs.getString("id"), transferDyn.getString("name"), transferDyn.getString("id"), destField)), new Object[0]);
                }
                // Removes every occurrence of the source entity name followed by a dot, so an
                // expression such as X.material, with X as that name, becomes material.
                src = src.replace(srcTypeName + ".", "");
            }
            // 解析源字段
            src = DataSourceFetchDataUtil.transMaterial(null, null, allFields, src);
            break;
        }
        return src;
    }
}
