package kd.mmc.mps.mservice.planengine.consts;

import kd.bos.util.NetAddressUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class MPSRuntimeConsts {

	public static final long ONE_DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
   
	private static String ipAddress;
    
    public static final String DETAIL_COUNT = "DETAIL_COUNT";
    public static final String DEPENDENT_COUNT = "DEPENDENT_COUNT";
    public static final String REQUIRE_COUNT = "REQUIRE_COUNT";
    public static final String SUPPLY_COUNT = "SUPPLY_COUNT";
    
    public static String getIP() {

        if (ipAddress != null) {
            return ipAddress;
        }

        ipAddress = NetAddressUtils.getLocalIpAddress();
        return ipAddress;
    }
    
    public static String getMetaKey(String eventId,String modelId) {
    	return eventId + '\u0001' + modelId + "\u0001-meta";
    }
    
    public static String getResModelQueryKey(String modelId) {
    	return modelId + "-CachedDataSet";
    }
    
    public static String getQueryModelRowCountKey(String modelId) {
    	return modelId + "-QueryModelRowCount";
    }
    
    public static String getQueryModelTimeCostKey(String modelId) {
    	return modelId + "-QueryModelTimeCost";
    }
    
    public static String getSeparateKey(String eventId,String modelId) {
    	return eventId + "--" + modelId + "--keys";
    }
    
    public static String getSummarizeKey(String ctxId) {
    	return ctxId + "--summarizekeys";
    }
    
    public static String getDataKey(String eventId,String modelId,String resKey) {
    	return eventId + '\u0001' + modelId + '\u0001' + resKey;
    }
    
    public static String[] splitDataKey(String dataKey) {
    	return dataKey.split("\001");
    }
    
    public static String getRowCountKey(String eventId,String modelId) {
    	return eventId + '\u0001' + modelId + "\u0001-rc";
    }
    
    public static String getMaterialKey4Require(String mpsContextId,String materialId) {
    	return mpsContextId + '\u0001' + materialId + "\u0001-require";
    }
    
    public static String getMaterialKey4Supply(String mpsContextId,String materialId) {
    	return mpsContextId + '\u0001' + materialId + "\u0001-supply";
    }
    
    public static String getBOMDataKey(String mpsContextId) {
    	return mpsContextId + '\u0001' + "-" + "bomdatas";
    }

    public static String getSelectBillDataKey(String mpsContextId,Object resId) {
    	return mpsContextId + '\u0001' + resId + "\u0001-" + "selectbilldatas";
    }

    public static String getSelectBillMaterialKey(String mpsContextId) {
    	return mpsContextId + '\u0001' + "-" + "selectbillmaterial";
    }
    
    public static String getOriginSelectBillMaterialKey(String mpsContextId) {
    	return mpsContextId + '\u0001' + "-" + "originselectbillmaterial";
    }
    
    public static String getSelectBillSizeKey(String mpsContextId) {
    	return mpsContextId + '\u0001' + "-" + "selectbillsize";
    }

	public static String getSelectMaterialSizeKey(String mpsContextId) {
		return mpsContextId + '\u0001' + "-" + "selectmaterialsize";
	}

    public static String getSelectMaterialIsSingleCalcKey(String mpsContextId) {
		return mpsContextId + '\u0001' + "-" + "selectmaterial_is_single_calc";
	}

	public static String getSelectMaterialOrgKey(String mpsContextId) {
		return mpsContextId + '\u0001' + "-" + "selectmaterial_org";
	}
    
    public static String getBOMMetaKey(String mpsContextId) {
    	return mpsContextId + '\u0001' + "-" + "bommetas";
    }

    public static String getBOMSizeKey(String mpsContextId) {
    	return mpsContextId + '\u0001' + "-" + "bomsize";
    }

    public static String getMaterial2PlanOrderKey(String mpsContextId,String materialId) {
    	return materialId + '\u0001' + mpsContextId + "\u0001-" + "po";
    }

    public static String getMaterial2PlanOrderNumDictKey(String mpsContextId, String materialId) {
        return materialId + '\u0001' + mpsContextId + "\u0001-" + "poNumDict";
    }

    public static String getMaterialKey4Balance(String mpsContextId,String materialId) {
    	return mpsContextId + '\u0001' + materialId + "\u0001-" + "balance";
    }

    public static String getBalanceSplitKey(String mpsContextId,String materialId) {
    	return materialId + '\u0001' + mpsContextId + "\u0001-" + "balance-split-keys";
    }

    public static String getMaterialKey4ReplaceOptimum(String mpsContextId,String materialId) {
    	return mpsContextId + '\u0001' + materialId + "\u0001-" + "replaceOptimum";
    }

    public static String getReplaceOptimumSplitKey(String mpsContextId,String materialId) {
    	return materialId + '\u0001' + mpsContextId + "\u0001-" + "replace-optimum-split-keys";
    }

    public static String getGroupKey(String... groupKeys) {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < groupKeys.length; i++) {
    		if (sb.length() != 0) {
    			sb.append('\u0001');
    		}
    		sb.append(groupKeys[i]);
    	}
    	return sb.toString();
    }
    
    public static String getMetaColsKey(String eventId,String modelId) {
    	return eventId + '\u0001' + modelId + "\u0001-" + "metaCols";
    }

    public static String getMaterialTableKey(String mpsContextId) {
    	return mpsContextId + '\u0001' + "-materialTable";
    }
    
    public static String getOriMaterialTableKey(String mpsContextId) {
    	return mpsContextId + '\u0001' + "-oriMaterialTable";
    }
    
    public static String getMaterialPlanTableKey(String mpsContextId) {
    	return mpsContextId + '\u0001' + "-materialPlanTable";
    }

    public static String getReplaceKey(String bomId,String replaceId) {
    	return bomId + '\u0001' + replaceId + "\u0001-Replace";
    }

    public static String getReplacePlanOrderKey(String parentMaterial) {  
        return  "replace_planorder-" + parentMaterial;  
    }  
    
    public static String getReplacePlanOrderSubKey(String mpsContextId,String replaceKey,String replaceplan) {  
        return  mpsContextId + '\u0001' +replaceKey + '\u0001' + replaceplan + "\u0001" + "-replace-planorder-key"; 
    }
    
    public static String getPlanOrderSplitKey(String mpsContextId,String materialId) {
        return  materialId + '\u0001' + mpsContextId + '\u0001' + "-po-split-keys"; 
    }

    public static String getJumpSourceNoKey(String mpsContextId) {
        return  mpsContextId + '\u0001' + "-jump-sourceno-keys";
    }
    
    public static String getMetaDynamicInfoKey(String mpsContextId,String key) {
    	return mpsContextId + '\u0001' + key + "\u0001" + "metaKey";
    }
    
    public static String getReplaceStructTable(String mpsContextId) {
    	return mpsContextId + '\u0001' + "-repalce-Struct-Table";
    }    

    public static String getBOMShareCacheKey(String mpsContextId) {
        return mpsContextId + '\u0001' + "-bom-share-cache";
    }

    public static String getMaterialLLCCacheKey(String mpsContextId) {
        return mpsContextId + '\u0001' + "-material-llc-cache";
    }

    public static String getMaterialOrigLLCCacheKey(String mpsContextId) {
        return mpsContextId + '\u0001' + "-material-origllc-cache";
    }

    public static String getRequireMaterialKey(String mpsContextId) {
        return mpsContextId + '\u0001' + "-require-material-key";
    }

    public static String getRequireVitCodeKey(String mpsContextId) {
        return mpsContextId + '\u0001' + "-require-VitCode-key";
    }

    public static String getRequireConfigKey(String mpsContextId) {
        return mpsContextId + '\u0001' + "-require-config-key";
    }

    public static String getRequireTrackKey(String mpsContextId) {
        return mpsContextId + '\u0001' + "-require-track-key";
    }

    public static String getDependSupplyKey(String mpsContextId, String material) {
        return mpsContextId + '\u0001' + material + "\u0001" + "-depend-supply-key";
    }

    public static String getIsDependRequireDataSourceKey(String mpsContextId) {
        return mpsContextId + '\u0001' + "-depend-datasource-key";
    }

    public static String getDependRequireLLCRelationKey(String mpsContextId) {
        return mpsContextId + '\u0001' + "-depend-llc-relation-key";
    }

    public static String getCalculatedMaterialKey(String mpsContextId) {
        return mpsContextId + '\u0001' + "-calculated-material-key";
    }

    public static String getClearHisOrderKey(String mpsContextId) {
        return mpsContextId + '\u0001' + "-clear-hisorder-key";
    }
    public static String getDependRequireMaterialKey(String mpsContextId, String material) {
        return mpsContextId + '\u0001' + material + "\u0001" + "-depend-material-key";
    }

    public static String getSelectPlanDeleteOrderIdsKey(String mpsContextId, String material) {
        return mpsContextId + '\u0001' + material + "\u0001" + "-select-plan-delete-order-key";
    }

    public static String getSelectPlanDeleteCollIdsKey(String mpsContextId, String material) {
        return mpsContextId + '\u0001' + material + "\u0001" + "-select-plan-delete-coll-key";
    }

    public static String getDynamicDeleteDataKey(String mpsContextId, int llc, String billEntity) {
        return mpsContextId + '\u0001' + billEntity + '\u0001' + llc + "\u0001" + "-dynamic-deleteData-key";
    }
}
