/*
 * Finds supply rows that can cover a demand row, finds the BOM row for a demand, and builds a new
 * supply row from a demand. findSupplysUtil narrows a bit set over the supply table one field
 * mapping at a time. It then applies the center-warehouse fallback, the flex-dimension and plugin
 * filters, and an optional fast-mode cache keyed by the demand's mapped values. findBOM narrows
 * BOM rows in a similar way: by material, then the two org mappings, then any other mappings,
 * caching the chosen index by a key string. rsMappingToSupply and po2SupplyData turn the output of
 * the mapping saver into a supply row, evaluating conditional assignments in memory through
 * checkQFilter and getFormValue.
 */
package kd.mmc.mps.mservice.planengine.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSDataMatchPlugin;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.BOMField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.SupplyField;
import kd.mmc.mps.mservice.planengine.enums.LocalParamField;
import kd.mmc.mps.mservice.planengine.enums.ResType;
import kd.mmc.mps.mservice.planengine.fomula.Expr;
import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.token.MethodToken;
import kd.mmc.mps.mservice.planengine.integrate.entity.CacheDatas;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.SupplyDataModel;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.SupplymentDataTable;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;
import kd.mpscmm.msplan.mservice.bitset.BitSetFactory;
import kd.mpscmm.msplan.mservice.bitset.IntBitSet;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 计划订单匹配逻辑工具类
 * 
 *
 */
public class DataMatchUtils {

	/**
	 * Apart from the storage-row dump in list2String, this logger only writes warn traces for
	 * demands whose material equals the configured search material id.
	 */
	private static Log logger = LogFactory.getLog(DataMatchUtils.class);

	/**
	 * Shared by every caller in the JVM and created once, lazily, by initFastMatchPoolIfNeeded.
	 * Its size comes from the MRP thread count setting.
	 */
	public static ThreadPool fast_match_pool;

	/**
	 * Same as the four-argument form with null-value matching turned off.
	 */
	public static List<Integer> findSupplysUtil(boolean isCenterWarehouseCycle, RowData requireData, IMPSEnvProvider ctx) {
		return findSupplysUtil(isCenterWarehouseCycle, requireData, ctx, false);
	}

	public static List<Integer> findSupplysUtil(boolean isCenterWarehouseCycle, RowData requireData, IMPSEnvProvider ctx,
			boolean considerNullValueMatch) {
		// The try-with-resources closes the trace span even when matching throws.
		try (TraceSpan ts = Tracer.create("DataMatchUtils.findSupplysUtil", "findSupplysUtil")) {
			return findSupplysUtilImpl(isCenterWarehouseCycle, requireData, ctx, considerNullValueMatch);
		}
	}

	public static final Pattern REQ_FIELD_SELECTOR = Pattern.compile("@requireData\\.#");

	private static List<Integer> findSupplysUtilImpl(boolean isCenterWarehouseCycle, RowData requireData,
			IMPSEnvProvider ctx, boolean considerNullValueMatch) {
		PlanModel planModel = ctx.getService(PlanModel.class);
		// The center-warehouse path applies only when the caller asks for it and the plan model
		// has it enabled.
		isCenterWarehouseCycle = isCenterWarehouseCycle && planModel.isCenterWarehouse();
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		Map<String, Object> requireMap = requireData.toMap();

		List<Integer> allRet = new ArrayList<>(7);

		// 控制替代优先级
		boolean isDependentReplace = ctx.isReplace();
		// A missing local parameter counts as false.
		boolean isProSubstitute = MPSUtil
				.convert(ctx.getLocalParams(LocalParamField.__MRP_PRODUCT_SUBSTITUTE__.name()), false);

		// 没有开启依赖连带替代且 配置了产品替代,直接return
		if (!isDependentReplace && isProSubstitute) {
			// An empty list here means "no candidate supplies". Neither the cache nor the match
			// pool is touched on this path.
			return allRet;
		}

		Boolean isFastEnable = ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
		Integer batch = ctx.getCfgValue(EnvCfgItem.FAST_SUPLLY_SEARCH_CNT);
		// Must run before the cache lookup below so the pool exists whenever fast mode is on.
		initFastMatchPoolIfNeeded(isFastEnable, ctx);

		String searchMId = ctx.getCfgValue(EnvCfgItem.FAST_SUPLLY_SEARCH_MATERIAL_ID);

		// 是否连带需求
		boolean isDepentReq = MPSUtil.convert(requireData.getValue(RequireField.ISDEPENTREQ.getName()), false);
		// Selects the mapping set used for dependent-demand substitution. That set is chosen only
		// when the row is a dependent demand and product substitution is configured.
		boolean isReqDependentSubstitute = isDepentReq && isProSubstitute;

		List<FieldMapping> fieldMappingList = new ArrayList<>(ctx.r2s(isReqDependentSubstitute));

		// These stay null and empty when fast mode is off. When it is on, key is filled by
		// buildFastMatchCacheKey and keys the cache; hash is only for the log lines.
		Map<String, List<Integer>> localCache = null;
		Integer hash = null;
		StringBuilder key = new StringBuilder();

		List<Integer> quickSupplys = null;

		// 供给过滤
		if (isFastEnable) {
			localCache = getOrCreateLocalCache(ctx);
			hash = buildFastMatchCacheKey(key, fieldMappingList, requireData, isCenterWarehouseCycle,
					considerNullValueMatch);
			// A hit skips the whole matching pipeline. Only the occupied flag is checked again on
			// the cached list.
			quickSupplys = localCache.get(key.toString());
		}

		// Full path, in this order: the bit-set match, the center-warehouse check on the org
		// mapping that was set aside, the flex table, level sorting and plugin filters, and
		// finally (fast mode only) sorting and caching.
		if (quickSupplys == null) {
			MatchContext matchCtx = matchSupplysByFieldMappings(fieldMappingList, supplyTbl, requireMap, requireData,
					ctx, isCenterWarehouseCycle, considerNullValueMatch, isFastEnable, batch, isDependentReplace,
					isProSubstitute, isDepentReq);

			List<Integer> ret = bitSetToList(matchCtx.supplys);
			ret = filterByCenterWarehouse(ret, matchCtx.orgRelation, supplyTbl, requireData, ctx);
			ret = applyFlexAndPluginFilter(ret, matchCtx.flexMetricRelation, requireData, ctx, matchCtx.levelTypes,
					matchCtx.flexSeparator);

			// The list is cached after filtering and sorting, so later hits get the same order.
			// Occupancy is not part of the key, which is why hits are re-filtered.
			if (isFastEnable) { // 快速矩阵缓存过滤后的结果
				ret = sortAndCacheFastMatch(ret, supplyTbl, requireData, ctx, isCenterWarehouseCycle, localCache, hash,
						key, searchMId);
			}
			allRet.addAll(ret);
		} else {
			// Builds a new list, so the cached list keeps every entry for later demands with the
			// same key.
			List<Integer> copy = filterOccupiedSupplys(quickSupplys, supplyTbl);
			allRet.addAll(copy);
			logFastMatchResult(searchMId, requireData, key, hash, supplyTbl, quickSupplys, copy);
		}
		return allRet;
	}
	
	private static void initFastMatchPoolIfNeeded(boolean isFastEnable, IMPSEnvProvider ctx) {
		if (isFastEnable) {
			// The null check runs under the class lock, so concurrent first calls create only one
			// pool.
			synchronized (DataMatchUtils.class) {
				if (fast_match_pool == null) {
					int tCount = ctx.getCfgValue(EnvCfgItem.MRP_THREAD_COUNT);
					fast_match_pool = ThreadPools.newCachedThreadPool(
							"mmc-mps-DataMatchUtils-findSupplysUtil-fastMatch", tCount, 1000);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, List<Integer>> getOrCreateLocalCache(IMPSEnvProvider ctx) {
		// Locks on the shared ctx so threads using the same environment get the same map instance,
		// stored under the __DATA_MATCH_FIND_SUPPLYS__ local parameter.
		synchronized (ctx) {
			Map<String, List<Integer>> localCache = ctx
					.getLocalParams(LocalParamField.__DATA_MATCH_FIND_SUPPLYS__.name());
			if (localCache == null) {
				localCache = new ConcurrentHashMap<>(7);
				ctx.putLocalParam(LocalParamField.__DATA_MATCH_FIND_SUPPLYS__.name(), localCache);
			}
			return localCache;
		}
	}
	
	/**
	 * Appends "from: value-" for each mapping, plus one entry for each demand field its formula
	 * references. Example: mapping MATERIAL with value 100, no formula, both flags false gives
	 * "MATERIAL: 100-isCenterWarehouseCycle: false-considerNullValueMatch: false-". That text is the
	 * map key; its String hash is returned for the log lines.
	 */
	private static Integer buildFastMatchCacheKey(StringBuilder key, List<FieldMapping> fieldMappingList, RowData row,
			boolean isCenterWarehouseCycle, boolean considerNullValueMatch) {
		for (int i = 0; i < fieldMappingList.size(); ++i) {
			FieldMapping relation = fieldMappingList.get(i);
			key.append(relation.getFrom()).append(": ").append(row.getValue(relation.getFrom())).append("-");
			String fStr = relation.getFormulaValue();
			if (fStr == null || fStr.trim().length() == 0) {
				continue;
			}
			Matcher m = REQ_FIELD_SELECTOR.matcher(fStr);
			while (m.find()) {
				StringBuilder field = new StringBuilder();
				int pos = m.end();
				// Reads identifier characters up to the first other character. For
				// "@requireData.#material_id > 0" the field is "material_id".
				while (pos < fStr.length()) {
					char c = fStr.charAt(pos++);
					if (Character.isLetterOrDigit(c) || c == '_') {
						field.append(c);
					} else {
						break;
					}
				}
				// Upper-cased with a fixed locale, so the same field gives the same key on every
				// server.
				String f = field.toString().toUpperCase(Locale.ENGLISH);
				// If the plain field has no value, the ENTRYENTITY-prefixed column is tried.
				Object v = row.getValue(f) == null ? row.getValue("ENTRYENTITY." + f) : row.getValue(f);
				key.append(relation.getFrom()).append(": ").append(v).append("-");
			}
		}

		key.append("isCenterWarehouseCycle: ").append(isCenterWarehouseCycle).append("-");
		key.append("considerNullValueMatch: ").append(considerNullValueMatch).append("-");
		return key.toString().hashCode();
	}
	
	/**
	 * Carries results from the matching stage to the later filters. These are the candidate bit
	 * set, the org mapping held back for the center-warehouse check, the flex mapping, and the
	 * separator and level types its formula produced.
	 */
	protected static class MatchContext {
		IntBitSet supplys;
		FieldMapping orgRelation;
		FieldMapping flexMetricRelation;
		String flexSeparator;
		Object[] levelTypes;
	}

	/**
	 * Each mapping narrows the bit set produced by the ones before it, so the list order decides
	 * which column is searched first. In a center-warehouse cycle the supply-org mapping is
	 * skipped here. Mappings with convert type "5" never take part in the plain dimension match.
	 */
	private static MatchContext matchSupplysByFieldMappings(List<FieldMapping> fieldMappingList,
			SupplymentDataTable supplyTbl, Map<String, Object> requireMap, RowData requireData, IMPSEnvProvider ctx,
			boolean isCenterWarehouseCycle, boolean considerNullValueMatch, boolean isFastEnable, Integer batch,
			boolean isDependentReplace, boolean isProSubstitute, boolean isDepentReq) {
		MatchContext matchCtx = new MatchContext();
		IntBitSet supplys = null;
		for (int i = 0; i < fieldMappingList.size(); ++i) {
			FieldMapping relation = fieldMappingList.get(i);
			Expr formula = relation.getValueFormula();

			ColumnDatas sCol = supplyTbl.getCol(relation.getTo());
			if (isFastEnable) {
				// In fast mode the configured batch size is passed to the column before it is
				// searched.
				sCol.setFastBatch(batch);
			}
			if (isCenterWarehouseCycle && StringUtils.equalsIgnoreCase(relation.getFrom(),
					DefaultField.RequireField.SUPPLYORGUNIT.getName())) {
				matchCtx.orgRelation = relation;
			} else {
				if (!"5".equals(relation.getConverttype())) {
					supplys = matchByDimension(sCol, requireMap, supplyTbl, supplys, relation, requireData, formula,
							considerNullValueMatch);
				}
				// 产品替代维度并且依赖连带替代打开,进行过滤
				if ("5".equals(relation.getConverttype()) && supplys != null && isDependentReplace && isProSubstitute
						&& isDepentReq) {
					matchCtx.flexMetricRelation = relation;
					supplys = matchByFlexDimension(supplys, supplyTbl, requireData, ctx, formula, matchCtx);
				} else {
					// 没有打开依赖连带替代,清空产品维度位集
					if ("5".equals(relation.getConverttype()) && isProSubstitute) {
						// Drops the candidates gathered so far. If no later mapping rebuilds the
						// set, bitSetToList turns this null into an empty result.
						supplys = null;
					}
				}
			}
		}
		matchCtx.supplys = supplys;
		return matchCtx;
	}

	/**
	 * With include-match on, a value such as "A,B" is split on commas. Each non-blank piece is
	 * matched against the same prior set and the results are ORed. Null-value matching applies
	 * only when both the caller and the mapping allow it.
	 */
	private static IntBitSet matchByDimension(ColumnDatas sCol, Map<String, Object> requireMap,
			SupplymentDataTable supplyTbl, IntBitSet supplys, FieldMapping relation, RowData row, Expr formula,
			boolean considerNullValueMatch) {
		Object value = row.getValue(relation.getFrom());

		if (relation.isIncludeMatch() && StringUtils.isNotBlank(value)) {
			String[] values = value.toString().split(",");

			IntBitSet newSupply = null;
			for (String v : values) {
				if (StringUtils.isNotBlank(v)) {
					IntBitSet sup = sCol.getAsBitSet(requireMap, supplyTbl, supplys, v, formula,
							considerNullValueMatch && relation.isNullValueMatch());
					if (newSupply == null) {
						newSupply = sup;
					} else {
						// or() changes the first returned bit set in place, and that set becomes
						// the result.
						newSupply.or(sup);
					}
				}
			}

			if (newSupply == null) {
				// A value made only of commas or blanks, such as ",,", leaves newSupply null and
				// is matched as an empty string.
				return sCol.getAsBitSet(requireMap, supplyTbl, supplys, "", formula,
						considerNullValueMatch && relation.isNullValueMatch());
			}
			return newSupply;
		}
		return sCol.getAsBitSet(requireMap, supplyTbl, supplys, value, formula,
				considerNullValueMatch && relation.isNullValueMatch());

	}

	/**
	 * Runs the mapping formula once for each candidate and keeps those whose first result is true.
	 * The formula receives the demand RowData, the supply as a map, and ctx under
	 * "__MPS_CTX_ID__". The separator and level types come from the last candidate evaluated and
	 * stay null when there are no candidates.
	 */
	private static IntBitSet matchByFlexDimension(IntBitSet supplys, SupplymentDataTable supplyTbl, RowData requireData,
			IMPSEnvProvider ctx, Expr formula, MatchContext matchCtx) {
		IntBitSet flexSupplys = BitSetFactory.createIntBitSet();
		for (Iterator<Integer> iter = supplys.iterator(); iter.hasNext();) {
			int idx = iter.next();
			RowData supply = supplyTbl.fetchRow(idx);

			Map<String, Object> supplyData = supply.toMap();
			ExprContext exprCtx = new ExprContext();
			exprCtx.addPreDefinedParam("requireData", requireData);
			exprCtx.addPreDefinedParam("supplyData", supplyData);
			exprCtx.addPreDefinedParam("__MPS_CTX_ID__", ctx);

			Object[] result = (Object[]) formula.execute(exprCtx);

			if (MPSUtil.isTrue(result[0])) {
				flexSupplys.set(idx);
			}

			matchCtx.flexSeparator = (String) result[1];
			matchCtx.levelTypes = (Object[]) result[2];
		}
		return flexSupplys;
	}
	
	private static List<Integer> bitSetToList(IntBitSet supplys) {
		// A null bit set yields an empty list. Iterating the set visits each index once, so the
		// list has no duplicates.
		List<Integer> ret = new ArrayList<>(supplys == null ? 0 : supplys.cardinate());
		if (supplys != null) { // 获得排重过的供给
			for (Iterator<Integer> bomIter = supplys.iterator(); bomIter.hasNext();) {
				Integer idx = bomIter.next();
				ret.add(idx);
			}
		}
		return ret;
	}
	
	/**
	 * Changes the list in place. A supply that fails the plain org comparison is kept only if
	 * DataBalanceUtil accepts it as a center-warehouse cycle match. Nothing is filtered when no
	 * org mapping was held back.
	 */
	private static List<Integer> filterByCenterWarehouse(List<Integer> ret, FieldMapping orgRelation, 
			SupplymentDataTable supplyTbl, RowData row, IMPSEnvProvider ctx) {
		try (TraceSpan ts = Tracer.create("DataMatchUtils.findSupplysUtil-storageCheck",
				"findSupplysUtil-storageCheck")) {

			if (orgRelation != null && !ret.isEmpty()) {// 中心店仓场景
				for (Iterator<Integer> iterator = ret.iterator(); iterator.hasNext();) {
					RowData supplyData = supplyTbl.fetchRow(iterator.next());
					boolean isMatch = isMatch4Relation(row, supplyData, orgRelation);
					if (!isMatch) {// 不满足普通匹配, 执行中心店仓
						if (!DataBalanceUtil.isCenterWarehouseCycleMatch(ctx, row, supplyData)) {
							iterator.remove();
						}
					}
				}
			}
		}
		return ret;
	}
	
	private static List<Integer> applyFlexAndPluginFilter(List<Integer> ret, FieldMapping flexMetricRelation, RowData requireData,
			IMPSEnvProvider ctx, Object[] levelTypes, String flexSeparator) {
		try (TraceSpan ts = Tracer.create("DataMatchUtils.findSupplysUtil-flexCheck",
				"findSupplysUtil-flexCheck")) {
			
			// The flex data table filters first. Level sorting and the plugin then work on what it
			// returns, and the plugin runs last so it sees the final order.
			ret = ctx.getFlexDataTable().findSupplys(requireData, ret);
 			
			if (flexMetricRelation != null && !ret.isEmpty()) { // 根据维度优先等级过滤
				MethodToken.sortSupplys(ctx, flexMetricRelation, requireData, ret, levelTypes, flexSeparator);
			}

			IMPSDataMatchPlugin plugin = ctx.getMatchResolver();
			if (plugin != null) {
				ret = plugin.resolveSupplys(ctx, requireData, ret);
			}
		}
		return ret;
	}
	
	private static List<Integer> sortAndCacheFastMatch(List<Integer> ret, SupplymentDataTable supplyTbl,
			RowData requireData, IMPSEnvProvider ctx, boolean isCenterWarehouseCycle,
			Map<String, List<Integer>> localCache, Integer hash, StringBuilder key, String searchMId) {
		Object requiretype = requireData.getValue(RequireField.ENTRYREQUIRETYPE.getName());
		String requireProductOrgUnitID = String
				.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
		// 对供给数据排序
		try (TraceSpan ts = Tracer.create("DataMatchUtils.findSupplysUtil-preSort-priority",
				"findSupplysUtil-preSort-priority")) {
			// The priority sort runs first. List.sort is stable, so supplies the comparator treats
			// as equal keep the order that sortByPriority gave them.
			ret = ctx.sortByPriority(supplyTbl, requireProductOrgUnitID, ret,
					requiretype == null ? null : String.valueOf(requiretype),
					isCenterWarehouseCycle);
		}
		try (TraceSpan ts = Tracer.create("DataMatchUtils.findSupplysUtil-preSort-values",
				"findSupplysUtil-preSort-values")) {
			ret.sort(new SupplySortByRequireComparator(ctx, requireData));

			// The cached list is the same object that is returned. Cache hits copy it before use,
			// so this instance is not modified later.
			localCache.put(key.toString(), ret);

			// Demands whose material equals the configured search id also get the first-match
			// result logged.
			if (searchMId != null && searchMId.equals(requireData.getString(RequireField.MATERIAL.getName()))) {
				logger.warn(String.format("mpsrunner-firstMatch, billno=[%s], key=[%s], hash=[%s], supplys=[%s]",
						requireData.getString(RequireField.BILLNUMBER.getName()), key.toString(), hash, list2String(supplyTbl, ret)));
			}
		}
		return ret;
	}
	
	private static List<Integer> filterOccupiedSupplys(List<Integer> quickSupplys, SupplymentDataTable supplyTbl) {
		List<Integer> copy = new ArrayList<>(quickSupplys.size());
		try (TraceSpan ts = Tracer.create("DataMatchUtils.findSupplysUtil-fastMatch-filter",
				"findSupplysUtil-fastMatch-filter")) {
			for (Iterator<Integer> iter = quickSupplys.iterator(); iter.hasNext();) {
				Integer next = iter.next();
				// A missing occupied flag counts as false, so the supply is kept. The order of the
				// cached list is preserved.
				if (MPSUtil.convert(
						supplyTbl.getValue(SupplyField.__IS_OCCUPIED__.getName(), next),
						Boolean.FALSE)) {
					continue;
				}
				copy.add(next);
			}
		}
		
		return copy;
	}
	
	private static void logFastMatchResult(String searchMId, RowData row, StringBuilder key, Integer hash, SupplymentDataTable supplyTbl, List<Integer> quickSupplys, List<Integer> copy) {
		// Logs the cached list and the filtered copy so the two can be compared for the traced
		// material.
		if (searchMId != null && searchMId.equals(row.getString(RequireField.MATERIAL.getName()))) {
			logger.warn(String.format("mpsrunner-fastMatch-origin, billno=[%s], key=[%s], hash=[%s], supplys=[%s]",
					row.getString(RequireField.BILLNUMBER.getName()), key.toString(), hash, list2String(supplyTbl, quickSupplys)));
			logger.warn(String.format("mpsrunner-fastMatch-filter, billno=[%s], key=[%s], hash=[%s], supplys=[%s]",
					row.getString(RequireField.BILLNUMBER.getName()), key.toString(), hash, list2String(supplyTbl, copy)));
		}
	}

	/**
	 * Builds a trailing-comma list, for example [3, 7] gives "3,7,". It also dumps the full row of
	 * every supply flagged as storage data.
	 */
	private static String list2String(SupplymentDataTable supplyTbl, List<Integer> list) {
		StringBuilder sb = new StringBuilder();
		for (Integer idx : list) {			
			sb.append(idx).append(",");
			Boolean isInvData = MPSUtil.convert(
					supplyTbl.getValue(SupplyField.ISSTORAGEDATA.getName(), idx),
					Boolean.FALSE);
			if (isInvData) {
				logger.warn(String.format("mpsrunner-fastMatch-storage: idx: %s, data: %s", idx, 
						supplyTbl.fetchRow(idx).toString()));
			}
		}
		return sb.toString();
	}

	/**
	 * Orders supply indexes best-first for one demand. The checks run in turn: higher priority
	 * level first, then for each null-value-match mapping the supply whose value equals the
	 * demand's, then earlier date, then the same supply org as the demand, then smaller quantity
	 * unless ignored, and finally bill id and entry id compared as strings.
	 */
	public static class SupplySortByRequireComparator implements Comparator<Integer> {

		private IMPSEnvProvider ctx;
		private RowData requireData;
		/**
		 * When true, the quantity step is skipped and ties go straight to the bill ids.
		 */
		private boolean isIgnoreNumber = false;

		public SupplySortByRequireComparator(IMPSEnvProvider ctx, RowData requireData) {
			this.ctx = ctx;
			this.requireData = requireData;
		}

		public SupplySortByRequireComparator(IMPSEnvProvider ctx, RowData requireData, boolean isIgnoreNumber) {
			this.ctx = ctx;
			this.requireData = requireData;
			this.isIgnoreNumber = isIgnoreNumber;
		}

		@Override
		@SuppressWarnings("unchecked")
		public int compare(Integer o1, Integer o2) {
			// The indexes must be positions in ctx.supplyDatas(), because both rows are fetched
			// from that table.
			RowData supply1 = ctx.supplyDatas().fetchRow(o1);
			RowData supply2 = ctx.supplyDatas().fetchRow(o2);

			// 优先等级
			Integer p1 = MPSUtil.convert(supply1.getValue(SupplyField.__PRIORITY_LEVEL__.getName()), 0);
			Integer p2 = MPSUtil.convert(supply2.getValue(SupplyField.__PRIORITY_LEVEL__.getName()), 0);
			int priority = p1.compareTo(p2);

			if (priority != 0) {
				// Negated so the higher level sorts first. With p1=2 and p2=1, compareTo gives 1
				// and the method returns -1, so supply1 comes first.
				return -priority;
			}

			List<FieldMapping> r2s = new ArrayList<>(ctx.r2s());
			for (FieldMapping fieldMapping : r2s) {
				if (fieldMapping.isNullValueMatch()) {
					Object reqValue = requireData.getValue(fieldMapping.getFrom());
					Object supValue1 = supply1.getValue(fieldMapping.getTo());
					Object supValue2 = supply2.getValue(fieldMapping.getTo());

					boolean isEq1 = DataBalanceUtil.isEqual(reqValue, supValue1);
					boolean isEq2 = DataBalanceUtil.isEqual(reqValue, supValue2);

					// Returns only when exactly one supply equals the demand's value. If both or
					// neither match, the next mapping is checked.
					if (isEq1 && !isEq2) {
						return -1;
					} else if (!isEq1 && isEq2) {
						return 1;
					}
				}
			}

			// 供给日期
			Long date1 = MPSUtil.convert(supply1.getValue(SupplyField.DATE.getName()), 0L);
			Long date2 = MPSUtil.convert(supply2.getValue(SupplyField.DATE.getName()), 0L);

			priority = date1.compareTo(date2);

			if (priority != 0) {
				return priority;
			}

			// 生产组织
			Long rOrg = MPSUtil.convert(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
			Long sOrg1 = MPSUtil.convert(supply1.getValue(SupplyField.SUPPLYORGUNIT.getName()), 0L);
			Long sOrg2 = MPSUtil.convert(supply2.getValue(SupplyField.SUPPLYORGUNIT.getName()), 0L);

			// 与需求生产组织相同, 优先排在前面
			if (rOrg.equals(sOrg1) && !rOrg.equals(sOrg2)) {
				return -1;
			} else if (!rOrg.equals(sOrg1) && rOrg.equals(sOrg2)) {
				return 1;
			}

			// 供给数量
			BigDecimal qty1 = MPSUtil.convert(supply1.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
			BigDecimal qty2 = MPSUtil.convert(supply2.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);

			priority = qty1.compareTo(qty2);

			if (!isIgnoreNumber && priority != 0) {
				return priority;
			}

			// 供给单据ID
			String billId1 = MPSUtil.convert(supply1.getValue(SupplyField.BILLID.getName()), "0");
			String billId2 = MPSUtil.convert(supply2.getValue(SupplyField.BILLID.getName()), "0");

			// 供给分录ID
			String billEntryId1 = MPSUtil.convert(supply1.getValue(SupplyField.BILLENTRYID.getName()), "0");
			String billEntryId2 = MPSUtil.convert(supply2.getValue(SupplyField.BILLENTRYID.getName()), "0");

			// Compares entry ids only within one bill, so rows of the same bill stay together.
			if (billId1.equals(billId2)) {
				return billEntryId1.compareTo(billEntryId2);
			} else {
				return billId1.compareTo(billId2);
			}

		}

	}

	/**
	 * 判断需求行和供给行是否满足维度中心仓供给的要求;需求，供给整体生产组织相等：true;需求，供给整体生产组织不相等且配置了公式, 公式判断不成立：true;其他false;
	 * 
	 * @param require
	 *            需求行数据
	 * @param supply
	 *            供给行数据
	 * @param orgRelation
	 *            维度中心仓供给维度配置
	 * @return 满足返回true否则false
	 */
	public static boolean isMatch4Relation(RowData require, RowData supply, FieldMapping orgRelation) {
		Object reqVal = require.getValue(orgRelation.getFrom());
		Object supVal = supply.getValue(orgRelation.getTo());
		boolean isMatch = true;
		// Values that are equal match at once, and the formula is consulted only when they differ.
		// Unlike the flex formula, this one receives both rows as maps.
		if (!DataBalanceUtil.isEqual(reqVal, supVal)) {
			// 判断公式
			Expr formula = orgRelation.getValueFormula();
			// 如果生产组织不等且未配置替代关系；则不满足;
			if (formula == null) {
				isMatch = false;
			} else {
				ExprContext exprCtx = new ExprContext();
				exprCtx.addPreDefinedParam("requireData", require.toMap());
				exprCtx.addPreDefinedParam("supplyData", supply.toMap());
				Object result = formula.execute(exprCtx);

				// The formula's true result means "not a match". With orgs 1 and 2, a formula
				// giving true returns false, and one giving false keeps the result true.
				if (MPSUtil.isTrue(result)) {
					isMatch = false;
				} 
			}
		}
		return isMatch;
	}
	
	/**
	 * Returns a BOM row index, or -1. The cache key joins the demand values of every b2r mapping
	 * in list order, then the material ext props when enabled, then the flex-table part. Only
	 * indexes of 0 or more are cached, so failed lookups run again every time.
	 */
	public static int findBOM(IMPSEnvProvider ctx, StringBuilder keyBuffer, Map<String, Integer> bomCache,
			RowData requireData) {
		Map<String, Object> requireMap = requireData.toMap();

		// The caller's buffer is cleared first. On return it holds this demand's key.
		keyBuffer.setLength(0);

		FieldMapping mFm = null;
		FieldMapping orgRequireFm = null;
		FieldMapping orgSupplyFm = null;
		// A copy, so the iter.remove calls below remove the material and org mappings from this
		// list only, never from ctx.b2r().
		List<FieldMapping> mappings = new ArrayList<>(ctx.b2r());
		Iterator<FieldMapping> iter = mappings.iterator();
		List<FieldMapping> userDefines = new ArrayList<>(3);

		while (iter.hasNext()) {
			FieldMapping relation = iter.next();
			Object value = requireData.getValue(relation.getFrom());
			keyBuffer.append(String.valueOf(value));

			if (RequireField.MATERIAL.getName().equals(relation.getFrom())) {
				mFm = relation;
				iter.remove();
			} else if (RequireField.SUPPLYORGUNIT.getName().equals(relation.getFrom())) {
				orgSupplyFm = relation;
				iter.remove();
			} else if (RequireField.PRODUCTIONORGUNIT.getName().equals(relation.getFrom())) {
				orgRequireFm = relation;
				iter.remove();
			} else {
				userDefines.add(relation);
			}
		}

		// 开启物料扩展属性匹配,拼接物料扩展属性
		boolean isFlexPropMatch = ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
		if (isFlexPropMatch && requireData.get(RequireField.MATERIALFLEXPROPS.getName()) != null) {
			keyBuffer.append(String.valueOf(requireData.get(RequireField.MATERIALFLEXPROPS.getName())));
		}

		// 拼接动态属性
		ctx.getFlexDataTable().appendBOMCacheKey(requireData, keyBuffer);

		// The cache is checked before the material mapping, so a cached key returns even when no
		// material mapping exists.
		if (bomCache.containsKey(keyBuffer.toString())) {
			return bomCache.get(keyBuffer.toString());
		} else if (mFm == null) {
			return -1;
		}

		// 匹配物料
		IntBitSet boms = search(ctx, requireData, requireMap, null, mFm);
		if (boms.cardinate() == 0) {
			return -1;
		}

		// 匹配需求 计划生产组织
		boms = searchByOrg(ctx, requireData, requireMap, boms, orgRequireFm);
		if (boms.cardinate() == 0) {
			return -1;
		}

		// 匹配供给 生产组织
		boms = searchByOrg(ctx, requireData, requireMap, boms, orgSupplyFm);
		if (boms.cardinate() == 0) {
			return -1;
		}

		// The remaining mappings narrow the set in the order b2r lists them.
		iter = userDefines.iterator();
		while (iter.hasNext()) {
			FieldMapping relation = iter.next();
			boms = search(ctx, requireData, requireMap, boms, relation);
			if (boms.cardinate() == 0) {
				return -1;
			}
		}

		List<Integer> arr = ColumnDatas.toList(boms);
		arr = ctx.getFlexDataTable().findBOM(requireData, arr);
		IMPSDataMatchPlugin plugin = ctx.getMatchResolver();
		if (plugin != null) {
			arr = plugin.resolveBoms(ctx, requireData, arr);
		}

		// searchBOM picks one index from the candidates that the flex table and plugin left.
		int ret = ctx.bomDatas().searchBOM(arr, requireData);
		if (ret >= 0) {
			bomCache.put(keyBuffer.toString(), ret);
		}
		return ret;
	}

	/**
	 * Returns the usual dimension match plus every incoming BOM that isUsableBom allows for the
	 * demand's org id. The check uses the super BOM id, or the BOM's own id when that is 0 or
	 * less. A null mapping leaves the set as it was.
	 */
	private static IntBitSet searchByOrg(IMPSEnvProvider ctx, RowData requireData, Map<String, Object> requireMap,
			IntBitSet boms, FieldMapping orgFm) {
		if (orgFm != null) {
			IntBitSet boms2 = search(ctx, requireData, requireMap, boms, orgFm);
			Long orgId = MPSUtil.convert(requireData.getValue(orgFm.getFrom()), 0L);
			// Iterates the incoming set, so the usability check can only add back BOMs that were
			// already candidates.
			for (Iterator<Integer> bomIter = boms.iterator(); bomIter.hasNext();) {
				int bomIdx = bomIter.next();
				Long bomFid = MPSUtil.convert(ctx.bomDatas().getValue(BOMField.__SUPER_BOMID__.getName(), bomIdx), 0L);
				if (bomFid <= 0) {
					bomFid = MPSUtil.convert(ctx.bomDatas().getValue(BOMField.BOMID.getName(), bomIdx), 0L);
				}
				if (ctx.bomDatas().isUsableBom(bomFid, orgId)) {
					boms2.set(bomIdx);
				}
			}
			boms = boms2;
		}
		return boms;
	}

	/**
	 * Looks up the demand's "from" value in the BOM column named by "to". A non-null boms limits
	 * the search to those rows, and the formula and null-match flag come from the mapping.
	 */
	private static IntBitSet search(IMPSEnvProvider ctx, RowData require, Map<String, Object> requireMap,
			IntBitSet boms, FieldMapping fm) {
		Object value = require.getValue(fm.getFrom());
		ColumnDatas sCol = ctx.bomDatas().getCol(fm.getTo());
		return sCol.getAsBitSet(requireMap, ctx.bomDatas(), boms, value, fm.getValueFormula(), fm.isNullValueMatch());
	}

	/**
	 * Returns a copy every time, so callers can change the list without affecting the cache. The
	 * id text is parsed with new BigDecimal, which throws NumberFormatException when it is not
	 * numeric.
	 */
	public static List<Integer> findBOMChildren(IMPSEnvProvider ctx, Map<String, List<Integer>> bomChildrenCache, String bomFID) {
		if (bomChildrenCache.containsKey(bomFID)) {
			return new ArrayList<>(bomChildrenCache.get(bomFID));
		}

		// Clears any filter on the BOM table before the column lookup. The table keeps no filter
		// after this call.
		ctx.bomDatas().setFilter(null);
		List<Integer> ret = ctx.bomDatas().getCol(BOMField.BOMID.getName()).get(new BigDecimal(bomFID));
		bomChildrenCache.put(bomFID, ret);

		return new ArrayList<>(ret);
	}

	/**
	 * Saves the single mapping through the mapping saver and converts the first saved record into
	 * a supply row. It then copies the demand's values over that row for every r2s mapping except
	 * material, the two org fields and mappings with a blank end.
	 */
	public static RowData rsMappingToSupply(IMPSEnvProvider ctx, DataBalanceTable.RSMapping rsMapping) {
		List<DataBalanceTable.RSMapping> dealMappings = new ArrayList<>(1);
		dealMappings.add(rsMapping);
		RequireRowData requireRowData = rsMapping.getRequire();
		List<FieldMapping> r2s = ctx.r2s();

		List<Map<String, Object>> result = ctx.createMappingSaver().saveMapping(ctx, dealMappings);

		if (rsMapping.getPoList() != null) {
			// The PO list is cleared as soon as it has been saved.
			rsMapping.getPoList().clear();
		}

		if (result == null || result.isEmpty()) {
			// 如果PO为空,没有维度映射数据,返回空供给数据
			return getEmptySupplyData(ctx);
		}
		RowData supply = po2SupplyData(ctx, result.get(0));

		// The demand's dimension values take precedence over the values taken from the saved
		// record.
		for (FieldMapping relation : r2s) {
			if (StringUtils.equalsIgnoreCase(relation.getFrom(), RequireField.MATERIAL.getName())
					|| StringUtils.equalsIgnoreCase(relation.getFrom(), RequireField.SUPPLYORGUNIT.getName())
					|| StringUtils.equalsIgnoreCase(relation.getFrom(), RequireField.PRODUCTIONORGUNIT.getName())
					|| StringUtils.isBlank(relation.getFrom()) || StringUtils.isBlank(relation.getTo())) {
				continue;
			}
			// Both field names are upper-cased with a fixed locale to match the row's column keys.
			supply.update(relation.getTo().toUpperCase(Locale.ENGLISH), requireRowData
					.getValue(relation.getFrom().toUpperCase(Locale.ENGLISH)));
		}

		// 填充供给物料扩展属性字段
		ctx.loadSupplyMaterialExtProps(supply);

		return supply;
	}

	public static RowData requireToSupply(IMPSEnvProvider ctx, RequireRowData require, BigDecimal qty) {
		if (qty != null) {
			// Writes the given quantity into the demand row itself before mapping.
			require.update(RequireField.QTY.getName(), qty);
		}
		DataBalanceTable.RSMapping mapping = new DataBalanceTable.RSMapping();
		mapping.setRequire(require);
		BigDecimal rQty = MPSUtil.toBigDecimal(require.getValue(RequireField.QTY.getName()));
		// A quantity of 0 or less is sent to the saver as 1. For example, -5 becomes 1 and 3 stays
		// 3.
		mapping.setrQty(rQty.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ONE : rQty);
		mapping.setMt(DataBalanceTable.MatchType.LESS);

		return rsMappingToSupply(ctx, mapping);
	}

	public static RowData requireToSupply(IMPSEnvProvider ctx, RequireRowData require) {
		return requireToSupply(ctx, require, null);
	}

	/**
	 * Builds a row with one slot per supply column and lets afterFillRowImpl fill the defaults
	 * with the output type and the localized label. It passes -1 as the row index rather than a
	 * table position.
	 */
	private static RowData getEmptySupplyData(IMPSEnvProvider ctx) {
		SupplyDataModel supplyDataModel = ctx.getService(SupplyDataModel.class);
		Map<String, Integer> columns = supplyDataModel.getTable().getColIdx();
		Object[] values = new Object[columns.size()];
		RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
		ctx.supplyDatas().afterFillRowImpl(values, requireDataModel.getOutputType(),
				ResManager.loadKDString("新建计划订单", "DataMatchUtils_0", "mmc-mps-mservice", new Object[0]), null);
		return new RowData(supplyDataModel.getTable().getSrcDatas(), columns, values, -1, ResType.SUPPLY);
	}

	/**
	 * Starts from an empty supply row and applies each po2s mapping in order; a later mapping to
	 * the same field overwrites an earlier one. A "3" mapping writes its formula text as is. A
	 * mapping with both ends set copies poHeader[from in lower case]. A "2" mapping evaluates JSON
	 * conditions, and any other mapping with a formula evaluates that formula.
	 */
	public static RowData po2SupplyData(IMPSEnvProvider ctx, Map<String, Object> poHeader) {
		SupplyDataModel supplyDataModel = ctx.getService(SupplyDataModel.class);
		List<FieldMapping> po2s = supplyDataModel.getPo2s();

		RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
		String outputEntity = requireDataModel.getOutputType();
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(outputEntity);
		Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();

		RowData supply = getEmptySupplyData(ctx);

		String from = null;
		String to = null;
		String formulaValue = null;

		for (FieldMapping fieldMapping : po2s) {
			from = fieldMapping.getFrom();
			to = fieldMapping.getTo();
			formulaValue = fieldMapping.getFormulaValue();

			// The "3" check comes first, so it wins even when from and to are both set. The
			// standard mapping in turn wins over "2".
			if ("3".equals(fieldMapping.getConverttype())) { // 特殊转化关系
				supply.update(to.toUpperCase(Locale.ENGLISH), formulaValue);
			} else if (StringUtils.isNotBlank(from) && StringUtils.isNotBlank(to)) { // 标准映射
				supply.update(to.toUpperCase(Locale.ENGLISH), poHeader.get(from.toLowerCase(Locale.ENGLISH)));
			} else if ("2".equals(fieldMapping.getConverttype())) { // 条件赋值
				String json = fieldMapping.getFormulaValue();
				CRValByConditions valByConditions = SerializationUtils.fromJsonString(json,
						CRValByConditions.class);
				List<CRValByCondition> conditionList = valByConditions.getItems();

				for (CRValByCondition condition : conditionList) {
					// 条件赋值
					FilterCondition filterCondition = condition.getCondition().getFilterCondition();
					FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
					UserService userService = new UserService();
					filterBuilder.setUserService(userService);
					filterBuilder.buildFilter(false);
					QFilter filterBuilderQFilter = filterBuilder.getQFilter();
					String expression = null;
					if (condition.getFormula() == null || StringUtils.isEmpty(condition.getFormula().getExpression())){
						continue;
					}
					expression = condition.getFormula().getExpression();						
					// Removes the output entity prefix. For entity "X", "X.qty" becomes "qty".
					expression = expression.replace(outputEntity + '.', "").trim();
					// A condition without a filter always applies. A failed filter moves on to the
					// next condition.
					if (filterBuilderQFilter != null
							&& !checkQFilter(filterBuilderQFilter, ctx, poHeader, allFields)) {
						continue;
					}
					supply.update(to.toUpperCase(Locale.ENGLISH), getFormValue(poHeader, expression, ctx, allFields));
					// Only the first condition whose filter passes assigns a value.
					break;
				}
			} else if (StringUtils.isNotBlank(to) && StringUtils.isNotBlank(formulaValue)) {
				formulaValue = formulaValue.replace(outputEntity + '.', "").trim();
				supply.update(to.toUpperCase(Locale.ENGLISH),
						getFormValue(poHeader, formulaValue, ctx, allFields));
			}
		}
		// Always set, whatever mappings were applied.
		supply.update(SupplyField.INV_IS_TRACK_MATCH.getName(), true);

		return supply;
	}

	/**
	 * Checks a QFilter in memory against the PO header. The left side is the property resolved
	 * through getFormValue, and the right side is the filter value, itself resolved when its first
	 * dot segment is a header key. Date values become epoch milliseconds. An operator not listed,
	 * or in/not in with a value that is not a collection, gives false.
	 */
	private static boolean checkQFilter(QFilter qFilter, IMPSEnvProvider ctx, Map<String, Object> poHeader, Map<String, IDataEntityProperty> allFields){
		List<QFilterNest> list = qFilter.getNests(false);
		String property = qFilter.getProperty();
		Object value = qFilter.getValue();
		// 提供的条件赋值中标准映射目前为po头或po头.字段的格式，如需要其他进行扩展
		if (value != null && poHeader.containsKey(value.toString()
				.split("\\.")[0])) {
			value = getFormValue(poHeader, value.toString(), ctx, allFields);
		}
		if (value instanceof Timestamp){
			value = ((Timestamp)value).getTime();
		} else if (value instanceof Date){
			value = ((Date)value).getTime();
		}
		Object formValue = getFormValue(poHeader, property, ctx, allFields);
		boolean check = false;
		if (StringUtils.equals("=", qFilter.getCP())){
			check = StringUtils.equals(objectValueToString(formValue), objectValueToString(value));
		} else if (StringUtils.equals("!=", qFilter.getCP()) || StringUtils.equals("<>", qFilter.getCP())){
			check = !StringUtils.equals(objectValueToString(formValue), objectValueToString(value));
		} else if (StringUtils.equalsIgnoreCase("like", qFilter.getCP()) || StringUtils.equalsIgnoreCase("ftlike", qFilter.getCP())){
			check = StringUtils.contains(
					objectValueToString(formValue), 
					objectValueToString(value));
		} else if (StringUtils.equalsIgnoreCase("not like", qFilter.getCP())){
			check = !StringUtils.contains(
					objectValueToString(formValue), 
					objectValueToString(value));
		} else if (StringUtils.equalsIgnoreCase("is null", qFilter.getCP())){
			check = StringUtils.isBlank(formValue);
		} else if (StringUtils.equalsIgnoreCase("is not null", qFilter.getCP())){
			check = StringUtils.isNotBlank(formValue);
		} else if (StringUtils.equals(">", qFilter.getCP())){
			// The ordering operators compare numerically when both sides are numbers, otherwise
			// they compare the string forms with String.compareTo, character by character.
			check = compareFilterValues(formValue, value) > 0;
		} else if (StringUtils.equals(">=", qFilter.getCP())){
			check = compareFilterValues(formValue, value) >= 0;
		} else if (StringUtils.equals("<", qFilter.getCP())){
			check = compareFilterValues(formValue, value) < 0;
		} else if (StringUtils.equals("<=", qFilter.getCP())){
			check = compareFilterValues(formValue, value) <= 0;
		} else if ((StringUtils.equalsIgnoreCase("in", qFilter.getCP()) || StringUtils.equalsIgnoreCase("not in", qFilter.getCP())) 
				&& value instanceof Collection){
			boolean isIn = StringUtils.equalsIgnoreCase("in", qFilter.getCP());
			boolean isContains = false;
			for (Object v : (Collection<?>)value){
				if (StringUtils.equals(objectValueToString(formValue), objectValueToString(v))){
					isContains = true;
					break;
				}
			}
			check = isIn == isContains;
		}

		// Nested filters are applied left to right with no precedence. An AND nest is evaluated
		// only while the result is true. An OR nest is evaluated only when the result is false.
		// Example: base false, then OR true, then AND false gives false.
		for (QFilterNest qFilterNest : list) {
			if (qFilterNest.isAnd()){
				check = check && checkQFilter(qFilterNest.getFilter(), ctx, poHeader, allFields);
			} else {
				if (!check){
					check = checkQFilter(qFilterNest.getFilter(), ctx, poHeader, allFields);
				}
			}
		}
		return check;
	}

	private static String objectValueToString(Object value){
		// Maps null to an empty string so equality and contains checks work on missing values.
		return (value == null) ? "" :value.toString();
	}

	/**
	 * Compares as numbers when both values parse as numbers, else as text.
	 */
	public static int compareFilterValues(Object left, Object right) {
		String l = objectValueToString(left);
		String r = objectValueToString(right);
		try {
			return new BigDecimal(l).compareTo(new BigDecimal(r));
		} catch (NumberFormatException e) {
			return l.compareTo(r);
		}
	}

	/**
	 * Tries three sources in order: a direct header key (lower-cased), then a "field.sub" basedata
	 * lookup, then ExpressionEvaluator over the header. A null from the basedata lookup also falls
	 * through to the expression.
	 */
	private static Object getFormValue(Map<String, Object> poHeader, String formulaValue,
			IMPSEnvProvider ctx, Map<String, IDataEntityProperty> allFields) {
		//那么从po头映射进来的中包含了公式的值
		String lowerFormula = formulaValue.toLowerCase(Locale.ENGLISH);
		if (poHeader.containsKey(lowerFormula)) {
			return poHeader.get(lowerFormula);
		} else {
			Object f7Value = resolveF7FieldValue(poHeader, formulaValue, ctx, allFields);
			if (f7Value != null) {
				return f7Value;
			} else {
				return ExpressionEvaluator.evaluate(poHeader, formulaValue);
			}
		}
	}

	private static Object resolveF7FieldValue(Map<String, Object> poHeader, String formulaValue,
			IMPSEnvProvider ctx, Map<String, IDataEntityProperty> allFields) {
		// Handles only text with exactly two dot segments, such as "material.number"; anything
		// else returns null.
		String[] strs = formulaValue.split("\\.");
		if (strs.length != 2) {
			return null;
		}
		String baseField = strs[0].toLowerCase(Locale.ENGLISH);
		String subField = strs[1].toLowerCase(Locale.ENGLISH);

		IDataEntityProperty property = allFields.get(baseField);
		// The base field must be both present in the header and a field of the output entity.
		if (!poHeader.containsKey(baseField) || property == null) {
			return null;
		}

		Object f7Id = poHeader.get(baseField);
		if (f7Id != null && property instanceof BasedataProp) {
			// A numeric id is passed to reloadDataById as a Long and any other id as a String.
			// Only the requested sub-field is loaded.
			if (NumberUtils.isNumber(f7Id.toString())) {
				f7Id = MPSUtil.convert(f7Id, 0L);
			} else {
				f7Id = f7Id.toString();
			}
			CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
			DynamicObject data = cacheDatas.reloadDataById(((BasedataProp) property).getBaseEntityId(),
					f7Id, subField);
			return data != null ? data.get(subField) : null;
		} else {
			return null;
		}
	}
}
