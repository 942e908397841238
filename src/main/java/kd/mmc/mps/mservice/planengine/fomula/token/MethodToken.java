/*
 * Evaluates flexible-metric matches between a requirement value and a supply value. Each value is
 * split into levels by a separator, and each level is checked against a per-level-type map from a
 * requirement id to the supply ids allowed to replace it. getRelations builds that map from the
 * local params, then custom-param JSON, then the distributed cache store, then the database, and
 * caches it at each layer. The same maps drive sortSupplys, which orders candidate supply rows.
 * loadSourceEntityTypes reads the metric definitions separately, to report their source entities.
 */
package kd.mmc.mps.mservice.planengine.fomula.token;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheStore;
import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;

public class MethodToken implements IToken {

	/**
	 * Decides whether one level of a supply value is acceptable for the matching level of a
	 * requirement value. flexMetricMatch calls it once per level type.
	 */
	protected interface IMatcher {

		boolean isMatch(IMPSEnvProvider env, String metricNo, String reqVal, String supVal);
	}

	private String methodName;

	/**
	 * One shared instance is returned whenever the cached JSON is an empty string, so anything put
	 * into it would be seen by every level type that falls back to it.
	 */
	private static Map<String, List<String>> EMPTY_MAP = new HashMap<>(3);

	public MethodToken(String methodName) {
		super();
		this.methodName = methodName;
	}

	@Override
	public void action(ExprContext ctx) {

		// The expression's outcome is the same whatever methodName holds: the elastic metric
		// comparison always runs.
		elasticMetricCmp(ctx);
	}

	@Override
	public TokenType getType() {
		return TokenType.METHOD;
	}

	@Override
	public String toString() {
		return methodName;
	}

	/**
	 * Sorts supply row indices in place. At the first level where two supplies differ and rank
	 * differently in the requirement part's allowed list, a higher list position sorts earlier and
	 * parts absent from the list (index -1) sort last. For example, with the list [A, B], the
	 * order is B, A, then a missing part.
	 */
	public static void sortSupplys(IMPSEnvProvider env, FieldMapping flexMetricRelation, RowData requireData,
			List<Integer> supplys, Object[] levelTypes, String flexSeparator) {
		String reqVal = String.valueOf(requireData.get(flexMetricRelation.getFrom()));
		// String.split treats the separator as a regular expression, so characters such as "." or
		// "|" need escaping by the caller.
		String[] reqVals = reqVal.split(flexSeparator);
		// 如果层级不一致，不参与排序
		if (reqVals.length != levelTypes.length) {
			return;
		}
		supplys.sort(new Comparator<Integer>() {

			@Override
			public int compare(Integer o1, Integer o2) {
				String supVal1 = String.valueOf(env.supplyDatas().getValue(flexMetricRelation.getTo(), o1.intValue()));
				String[] supVals1 = supVal1.split(flexSeparator);

				String supVal2 = String.valueOf(env.supplyDatas().getValue(flexMetricRelation.getTo(), o2.intValue()));
				String[] supVals2 = supVal2.split(flexSeparator);
				if (levelTypes.length > 0) {
					for (int idx = 0; idx < levelTypes.length; idx++) {
						String reqPart = (reqVals.length > idx ? reqVals[idx] : null);
						String part1 = (supVals1.length > idx ? supVals1[idx] : null);
						String part2 = (supVals2.length > idx ? supVals2[idx] : null);

						if (part1 == null || !part1.equals(part2)) {
							Map<String, List<String>> relations = getRelations(env, String.valueOf(levelTypes[idx]));
							// When there is no map, or the requirement part has no entry, both
							// indices are -1 and this level cannot decide the order.
							List<String> sorter = relations == null ? new ArrayList<>(0)
									: relations.getOrDefault(reqPart, new ArrayList<>(0));
							if (sorter.indexOf(part2) != sorter.indexOf(part1)) {
								return sorter.indexOf(part2) - sorter.indexOf(part1);
							}
						}
					}
				}
				return 0;
			}

		});
	}

	private static void elasticMetricCmp(ExprContext ctx) {
		// Expects an Object[] of requirement value, supply value, level types and separator. The
		// level types may be a single String or an array.
		Object[] params = (Object[]) ctx.pop();
		String reqVal = String.valueOf(params[0]);
		String supVal = String.valueOf(params[1]);
		Object[] levelTypes;
		if (params[2] instanceof String) {
			levelTypes = new Object[] { params[2] };
		} else {
			levelTypes = (Object[]) params[2];
		}
		String separator = String.valueOf(params[3]);

		// Pushes the match result together with the separator and normalised level types, so later
		// steps can reuse them.
		ctx.push(new Object[] {
				flexMetricMatch(ctx, levelTypes, reqVal, supVal, separator, MethodToken::isMatch),
				separator, levelTypes });
	}

	private static boolean flexMetricMatch(ExprContext ctx, Object[] levelTypes, String reqVal, String supVal,
			String separator, IMatcher matcher) {
		// The environment comes from a predefined parameter. If it is absent, getRelations returns
		// empty maps, so only identical parts match.
		IMPSEnvProvider env = (IMPSEnvProvider) ctx.getPreDefinedParam("__MPS_CTX_ID__");
		boolean flag = false;
		String[] reqVals = reqVal.split(separator);
		String[] supVals = supVal.split(separator);
		// 如果层级不一致，不参与弹性维度匹配
		if (reqVals.length != supVals.length) {
			return false;
		}
		if (reqVals.length != levelTypes.length) {
			return false;
		}
		// Every level must match and the loop stops at the first failure. For example, with "A-B"
		// against "A-C" and separator "-", level one matches by equality, and level two matches
		// only if C is listed under B. Because flag starts false, an empty level list yields
		// false.
		int idx = 0;
		for (Object levelType : levelTypes) {
			String reqPart = reqVals[idx];
			String supPart = supVals[idx];
			flag = matcher.isMatch(env, String.valueOf(levelType), reqPart, supPart);
			if (!flag) {
				break;
			}
			idx++;
		}
		return flag;
	}

	/**
	 * Stricter than isMatch: apart from equal parts, only the first entry of the allowed list
	 * counts.
	 */
	private static boolean isFirstMatch(IMPSEnvProvider ctx, String levelType, String reqVal, String supVal) {
		if (reqVal.equals(supVal)) {
			return true;
		} else {
			List<String> allows = getRelations(ctx, levelType).get(reqVal);
			return allows == null || allows.isEmpty() ? false : allows.get(0).equals(supVal);
		}
	}

	/**
	 * Equal parts always match. Otherwise the supply part must appear anywhere in the requirement
	 * part's allowed list.
	 */
	private static boolean isMatch(IMPSEnvProvider ctx, String levelType, String reqVal, String supVal) {
		if (reqVal.equals(supVal)) {
			return true;
		} else {
			List<String> allows = getRelations(ctx, levelType).get(reqVal);
			return allows == null ? false : allows.contains(supVal);
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, List<String>> getRelations(IMPSEnvProvider env, String levelType) {
		// Each level type has its own cache key, shared by the local params, custom params and the
		// store.
		String typeKey = "__Flex_Metric_Define__" + levelType;
		if (env == null) {
			// Without an environment nothing is cached, and each call gets a fresh empty map.
			return new HashMap<>();
		}
		Map<String, List<String>> relations = (Map<String, List<String>>) env.getLocalParams(typeKey);
		if (relations != null) {
			return relations;
		}
		String json = env.getCustomParams(typeKey);
		// Null JSON means this environment has not loaded the level type yet. A database load is
		// written back to both the store and the custom params, so later lookups stop at an
		// earlier layer.
		if (json == null) {
			MPSCacheStore store = MPSCacheManager.getDStore(env.getMPSContextId());
			relations = store.mapGetAll(typeKey);

			if (relations == null || relations.isEmpty()) {
				relations = loadFromDB(levelType);
				store.mapMSet(typeKey, relations);

				env.putCustomParams(typeKey, JSON.toJSONString(relations));
			}
		} else {
			if (!StringUtils.isEmpty(json)) {
				// Parsed keys and list items are converted with String.valueOf, so every map entry
				// holds Strings whatever types the JSON parser produced.
				Map<?, ?> vals = (Map<?, ?>) JSON.parseObject(json, Map.class);

				relations = new HashMap<>(vals.size());
				for (Map.Entry<?, ?> entry : vals.entrySet()) {
					List<String> list = new ArrayList<>(10);
					relations.put(String.valueOf(entry.getKey()), list);

					Collection<?> c = (Collection<?>) entry.getValue();
					for (Object item : c) {
						list.add(String.valueOf(item));
					}
				}
			} else {
				relations = EMPTY_MAP;
			}
		}
		// Caching locally lets the next call for this level type return at the first check.
		env.putLocalParam(typeKey, relations);
		return relations;
	}

	/**
	 * Looks up metric definitions whose number is among levelTypes and returns their source entity
	 * numbers. It also adds to materialFlexNos, which must be mutable, the numbers of metrics
	 * whose source and target entities are both bd_material. Null or empty levelTypes returns an
	 * empty set and leaves materialFlexNos untouched.
	 */
	public static Set<String> loadSourceEntityTypes(Set<String> materialFlexNos, final String... levelTypes) {
		Set<String> ret = new HashSet<>(levelTypes == null ? 0 : levelTypes.length);
		if (levelTypes == null || levelTypes.length == 0) {
			return ret;
		}

		Set<Long> idSet = new HashSet<>(16);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(MethodToken.class.getName(), "msplan_flexmetricdefine",
				"id", new QFilter[] { new QFilter("number", "in", levelTypes) }, null);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				idSet.add(row.getLong("id"));
			}
		}

		DynamicObject[] metrics = BusinessDataServiceHelper.load(idSet.toArray(new Long[0]),
				MetadataServiceHelper.getDataEntityType("msplan_flexmetricdefine"));
		for (DynamicObject metric : metrics) {
			DynamicObject sourceEntity = null;
			DynamicObject destEntity = null;
			// The empty-string defaults make the bd_material check below fail when either entity
			// is missing.
			String sourceEntityNum = "";
			String destEntityNum = "";
			if (metric.get("sourceentity") != null) {
				sourceEntity = (DynamicObject) metric.get("sourceentity");
				sourceEntityNum = sourceEntity.getString("number");
				ret.add(sourceEntityNum);
			}
			if (metric.get("targetentity") != null) {
				destEntity = (DynamicObject) metric.get("targetentity");
				destEntityNum = destEntity.getString("number");
			}
			if ("bd_material".equals(sourceEntityNum) && "bd_material".equals(destEntityNum)) {
				materialFlexNos.add(metric.getString("number"));
			}
		}

		return ret;
	}

	/**
	 * Builds the map from source_bd_id to target_bd_id strings, each list ordered by ascending
	 * priority. For example, targets 7 (priority 2) and 9 (priority 1) give ["9", "7"].
	 */
	protected static Map<String, List<String>> loadFromDB(String levelType) {
		Map<String, List<String>> relations = new HashMap<>();
		Long flexId = 0l;
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(MethodToken.class.getName(), "msplan_flexmetricdefine",
				"id", new QFilter[] { new QFilter("number", "=", levelType) }, null);) {
			// If several definitions share the number, the id of the last row read is used.
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				flexId = row.getLong("id");
			}
		}
		// An id of 0 means no definition was found, and the empty map is returned.
		if (flexId == 0) {
			return relations;
		}
		DynamicObject metric = BusinessDataServiceHelper.loadSingle(flexId,
				MetadataServiceHelper.getDataEntityType("msplan_flexmetricdefine"));
		if (metric == null) {
			return relations;
		}
		DynamicObjectCollection entrys = metric.getDynamicObjectCollection("entryentity");
		for (DynamicObject e : entrys) {
			List<String> subIds = new ArrayList<>();
			relations.put(String.valueOf(e.getLong("source_bd_id")), subIds);
			DynamicObjectCollection replaces = e.getDynamicObjectCollection("subentryentity");
			replaces.sort(new Comparator<DynamicObject>() {

				@Override
				public int compare(DynamicObject o1, DynamicObject o2) {
					// Null sub-entries sort first and are skipped by the loop below.
					if (o1 == null) {
						return o2 == null ? 0 : -1;
					}
					if (o2 == null) {
						return 1;
					}
					// Subtraction orders by ascending priority, assuming priorities are small
					// enough not to overflow an int.
					return o1.getInt("priority") - o2.getInt("priority");
				}

			});
			for (DynamicObject s : replaces) {
				if (s == null) {
					continue;
				}
				Long refId = s.getLong("target_bd_id");
				subIds.add(String.valueOf(refId));
			}
		}
		return relations;
	}
}
