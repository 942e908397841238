/*
 * Holds the planning engine's system settings in a map keyed by configuration item. load reads
 * every numbered row of the run configuration entity and converts its text parameter to the item's
 * value type. If no such row exists, it stores every item's default value instead. getCfgValue
 * reads the map and falls back to the item default, so values come only from defaults until load
 * has run.
 */
package kd.mmc.mps.mservice.planengine.integrate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.enums.ConfigItemDataType;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSSysConfigProvider;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 系统默认配置
 */
public class MPSDefaultSysConfigProvider implements IMPSSysConfigProvider {

	private HashMap<EnvCfgItem, Object> sysConfig = new HashMap<>();

	@Override
	@SdkDeprecated
	public void load() {
		if(QueryServiceHelper.exists("mps_runconfig", new QFilter[]{new QFilter("number","is not null","")})){
			EnvCfgItem[] env = EnvCfgItem.values();
			// Collects the enum names so that rows whose number matches no item are skipped
			// instead of making valueOf throw.
			Set<String> set = new HashSet<>(env.length);
			for(int i=0;i<env.length;i++){
				set.add(env[i].name());
			}
			DynamicObjectCollection col = QueryServiceHelper.query("mps_runconfig", "id,number,name,paramtype,param",new QFilter[]{new QFilter("number", "is not null", "")});
			for(int i=0;i<col.size();i++){
				DynamicObject obj = col.get(i);
				if(set.contains(obj.getString("number"))){
					EnvCfgItem item = EnvCfgItem.valueOf(obj.getString("number"));
					Object val;
					// Numeric parsing throws on a blank or malformed param and ends the load; the
					// boolean branch never throws and yields false for anything other than "true".
					if (item.getValueType() == ConfigItemDataType.VT_LONG) {
						val = Long.valueOf(obj.getString("param"));
					} else if (item.getValueType() == ConfigItemDataType.VT_INT) {
						val = Integer.valueOf(obj.getString("param"));
					} else if (item.getValueType() == ConfigItemDataType.VT_DECIMAL) {
						val = new BigDecimal(obj.getString("param"));
					} else if (item.getValueType() == ConfigItemDataType.VT_STRING) {
						val = obj.getString("param");
					} else if (item.getValueType() == ConfigItemDataType.VT_BOOLEAN) {
						val = Boolean.valueOf(obj.getString("param"));
					} else {
						// An unknown value type stores null, which getCfgValue later replaces with
						// the item default.
						val = null;
					}
					// If two rows have the same number, the later row overwrites the earlier
					// value.
					sysConfig.put(item,val);
				}
			}
		}else{//取默认值
			EnvCfgItem[] env = EnvCfgItem.values();
			for(int i=0;i<env.length;i++){
				sysConfig.put(env[i],env[i].getDefaultValue());
			}
		}
	}

	@SuppressWarnings("unchecked")
    @Override
    @SdkDeprecated
    public <T> T getCfgValue(EnvCfgItem item) {
		// A stored null still yields the default, so an item loaded with an unknown type and an
		// item never loaded both return getDefaultValue.
		if (sysConfig != null && sysConfig.containsKey(item))
			return (T) (sysConfig.get(item) == null ? item.getDefaultValue() : sysConfig.get(item));

		return (T) item.getDefaultValue();
	}
}
