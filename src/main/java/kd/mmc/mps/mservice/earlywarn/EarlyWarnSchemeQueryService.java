/*
 * Builds the early-warning "today focus" card data for an application, and resolves the document
 * IDs behind a clicked card, using the warning schedules bound to that application. Both public
 * methods follow the same path. The app number is resolved to an app ID, and the schedule IDs for
 * that app are queried. Each schedule is loaded and grouped by the name text before its first
 * dash, and only schemes whose data source is one of the two target entities are kept. The card
 * path orders the categories, derives card keys, counts matching rows per scheme and picks a donut
 * or timeout layout; the click path matches schemes by composed name and merges their row IDs.
 * Failures are logged and become empty results instead of exceptions.
 */
package kd.mmc.mps.mservice.earlywarn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.entity.earlywarn.warnschedule.FormulaCondition;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.earlywarn.warn.EarlyWarnMetadata;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.impl.DefaultEarlyWarnBillDataSource;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.earlywarn.EarlyWarnMetaServicHelper;
import kd.bos.servicehelper.earlywarn.WarnScheduleMetaServiceHelper;

/**
 * Holds no instance state; the only shared state is the static lookup tables below. SchemeDetail
 * objects are created anew on each public call, so concurrent calls do not share scheme counts.
 */
public class EarlyWarnSchemeQueryService {

	private static final Log logger = LogFactory.getLog(EarlyWarnSchemeQueryService.class);

	/**
	 * Entity queried in queryEnabledSchemeIds, filtered by its biz_app field.
	 */
	private static final String ENTITY_WARN_SCHEDULE = "bos_warnschedule";

	/**
	 * 目标数据源ID列表：仅统计这些实体的方案，跳过其他实体的方案
	 */
	private static final String[] TARGET_DATA_SOURCES = {
			"mps_orderpoolmodel",
			"mps_batchxorderpoolmodel"
	};
	/**
	 * Resource module passed to ResManager for every localized string in this class.
	 */
	private static final String MODULE_NAME = "mmc-mps-mservice";
	/**
	 * 预设分类名 -> 卡片key映射，顺序决定在预警卡片中的排列顺序
	 */
	private static Map<String, String> knownCategoryKeyMap() {
		// The keys are localized texts, built on each call, so a category parsed from a scheme name
		// is recognized as known only if it equals the text in the current locale. The insertion
		// order is the order that sortByKnownOrder imposes on known cards.
		Map<String, String> map = new LinkedHashMap<>(8);
		map.put( ResManager.loadKDString("逾期订单", "EarlyWarnSchemeQueryService_0", MODULE_NAME), "overdue");
		map.put( ResManager.loadKDString("即将逾期", "EarlyWarnSchemeQueryService_1", MODULE_NAME), "almostOverdue");
		map.put( ResManager.loadKDString("订单超时", "EarlyWarnSchemeQueryService_2", MODULE_NAME), "timeout");
		map.put( ResManager.loadKDString("异常挂起", "EarlyWarnSchemeQueryService_3", MODULE_NAME), "suspend");
		map.put( ResManager.loadKDString("变更待处理", "EarlyWarnSchemeQueryService_4", MODULE_NAME), "change");
		return map;
	}

	/**
	 * 卡片icon颜色映射
	 */
	private static final Map<String, String> CARD_ICON_COLORS;
	private static final Map<String, String> CARD_DONUT_COLORS;
	private static final Map<String, String[]> LEGEND_COLOR_MAP;

	static {
		// Looked up by card key in getCardIconColor; keys not listed here fall back to the default
		// blue there.
		CARD_ICON_COLORS = new LinkedHashMap<>(8);
		CARD_ICON_COLORS.put("overdue", "#f53f3f");
		CARD_ICON_COLORS.put("almostOverdue", "#ff7d00");
		CARD_ICON_COLORS.put("timeout", "#3370ff");
		CARD_ICON_COLORS.put("suspend", "#3370ff");
		CARD_ICON_COLORS.put("change", "#ff7d00");

		CARD_DONUT_COLORS = new LinkedHashMap<>(8);
		CARD_DONUT_COLORS.put("overdue", "#f53f3f");
		CARD_DONUT_COLORS.put("almostOverdue", "#ff7d00");
		CARD_DONUT_COLORS.put("timeout", "#3370ff");
		CARD_DONUT_COLORS.put("suspend", "#3370ff");
		CARD_DONUT_COLORS.put("change", "#faad14");

		// There is no "timeout" entry and no entry for dynamic keys; getLegendColors falls back to
		// its default pair for those.
		LEGEND_COLOR_MAP = new LinkedHashMap<>(8);
		LEGEND_COLOR_MAP.put("overdue", new String[]{"#f53f3f", "#ff8f8f"});
		LEGEND_COLOR_MAP.put("almostOverdue", new String[]{"#ff7d00", "#ffbd69"});
		LEGEND_COLOR_MAP.put("suspend", new String[]{"#3370ff", "#85b1ff"});
		LEGEND_COLOR_MAP.put("change", new String[]{"#faad14", "#ffe58f"});
	}

	/**
	 * 根据方案分类、分组标题和行标签查询对应的单据ID列表
	 *
	 * @param appNumber 应用编码
	 * @param title     分类标题，如"逾期订单"、"订单超时"
	 * @param groupTitle 分组标题（订单超时类有三段名称时使用），可为null
	 * @param label     行标签（如计划类型），可为null
	 * @return 包含匹配单据ID列表(ids)和数据源ID(dataSourceId)的Map，未匹配时ids为空
	 */
	public Map<String, Object> queryMatchedDocIdsByScheme(String appNumber, String title, String groupTitle, String label) {
		// 默认返回空列表
		Map<String, Object> result = new LinkedHashMap<>(4);
		// Both keys are present from the start, so every early return still gives callers "ids"
		// (empty) and "dataSourceId" (null).
		result.put("ids", new ArrayList<Object>(0));
		result.put("dataSourceId", null);

		// resolveAppId returns null when the lookup throws, so a failed lookup ends here with the
		// empty result.
		String appId = resolveAppId(appNumber);
		if (appId == null || appId.isEmpty()) {
			return result;
		}

		// 1. 查询预警方案列表
		List<String> schemeIds = queryEnabledSchemeIds(appId);
		if (schemeIds.isEmpty()) {
			return result;
		}

		// 2. 加载方案详情并分组
		Map<String, List<SchemeDetail>> grouped = loadAndGroupSchemes(schemeIds);

		// 3. 仅保留目标实体的方案
		grouped = filterByEntityDataSources(grouped);

		// 4. 根据参数匹配方案
		List<SchemeDetail> matchedSchemes = new ArrayList<>(4);

		// With a label and groupTitle, schemes match when the group title and row label parsed from
		// their names equal them, as on the timeout card. With a label alone, the full name must
		// equal "title-label". Without a label, groupTitle is ignored and every scheme of the
		// category matches.
		if (label != null && !label.isEmpty()) {
			// 订单超时类：使用标题-分组标题-行标签匹配
			if (groupTitle != null && !groupTitle.isEmpty()) {
				// 三段名称：标题-分组标题-行标签
				List<SchemeDetail> candidates = grouped.get(title);
				if (candidates != null) {
					for (SchemeDetail s : candidates) {
						if (groupTitle.equals(extractTimeoutGroupTitle(s.name))
								&& label.equals(extractTimeoutRowLabel(s.name))) {
							matchedSchemes.add(s);
						}
					}
				}
			} else {
				// 两段名称：标题-行标签
				String targetName = title + "-" + label;
				findSchemeByName(grouped, title, targetName, matchedSchemes);
			}
		} else {
			// 非超时类：使用标题匹配，返回该分类下所有方案
			List<SchemeDetail> candidates = grouped.get(title);
			if (candidates != null) {
				matchedSchemes.addAll(candidates);
			}
		}

		if (matchedSchemes.isEmpty()) {
			logger.warn("[EarlyWarnSchemeQuery] 未找到匹配方案, title={}, groupTitle={}, label={}",
					title, groupTitle, label);
			return result;
		}

		// 5. 收集所有匹配方案的单据ID
		// Only schemes on the first scheme's data source count, since the IDs are reported under
		// that one entity.
		Set<Object> idSet = new LinkedHashSet<>();
		for (SchemeDetail scheme : matchedSchemes) {
			if (!matchedSchemes.get(0).dataSourceId.equals(scheme.dataSourceId)) {
				continue;
			}
			List<Object> ids = collectMatchedDocIds(scheme);
			idSet.addAll(ids);
		}

		// 6. 返回第一个方案的dataSourceId
		String dataSourceId = matchedSchemes.get(0).dataSourceId;
		logger.info("[EarlyWarnSchemeQuery] 卡片点击匹配方案={}, 合并文档ID={}, dataSourceId={}",
				matchedSchemes.size(), idSet.size(), dataSourceId);
		result.put("ids", new ArrayList<>(idSet));
		result.put("dataSourceId", dataSourceId);
		return result;
	}

	/**
	 * 在指定分类组中按名称查找方案
	 */
	private void findSchemeByName(Map<String, List<SchemeDetail>> grouped, String title,
								  String targetName, List<SchemeDetail> result) {
		List<SchemeDetail> candidates = grouped.get(title);
		if (candidates == null) {
			return;
		}
		for (SchemeDetail s : candidates) {
			if (targetName.equals(s.name)) {
				result.add(s);
			}
		}
	}

	/**
	 * 查询今日关注卡片数据（已过滤，仅保留指定实体的方案）
	 *
	 * @param appNumber 应用编码
	 * @return 完整的今日关注卡片数据
	 */
	public Map<String, Object> queryTodayFocusData(String appNumber) {
		// The header fields are set before any lookup, so even the failure results carry them.
		Map<String, Object> result = new LinkedHashMap<>(4);
		result.put("headerTitle", ResManager.loadKDString("今日关注", "EarlyWarnSchemeQueryService_5", MODULE_NAME));
		result.put("headerColor", "#ff7d00");

		String appId = resolveAppId(appNumber);
		if (appId == null || appId.isEmpty()) {
			logger.warn("[EarlyWarnSchemeQuery] 无法解析应用编码[{}]为应用ID，返回空卡片", appNumber);
			result.put("cards", new ArrayList<>(0));
			return result;
		}

		// 1. 查询预警方案列表
		List<String> schemeIds = queryEnabledSchemeIds(appId);
		List<Map<String, Object>> cards;
		if (schemeIds.isEmpty()) {
			cards = new ArrayList<>(0);
		} else {
			// 2. 加载方案详情并分组
			Map<String, List<SchemeDetail>> grouped = loadAndGroupSchemes(schemeIds);

			// 3. 仅保留目标实体的方案
			grouped = filterByEntityDataSources(grouped);

			// 4. 解析分类
			List<String> categories = resolveCategories(grouped);
			Map<String, String> categoryKeyMap = resolveCategoryKeys(categories);

			// 5. 构建卡片
			cards = buildCards(categories, categoryKeyMap, grouped);
		}
		result.put("cards", cards);
		return result;
	}

	/**
	 * 将应用编码解析为应用ID
	 */
	private String resolveAppId(String appNumber) {
		try {
			return BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		} catch (Exception e) {
			logger.error("[EarlyWarnSchemeQuery] 解析应用编码失败, appNumber={}", appNumber, e);
			return null;
		}
	}

	/**
	 * 查询指定应用下的预警方案ID列表
	 *
	 * @param mpsAppId 应用ID
	 * @return 预警方案ID列表
	 */
	private List<String> queryEnabledSchemeIds(String mpsAppId) {
		try {
			ORM orm = ORM.create();
			// biz_app is the only filter, so every schedule bound to the app is returned, whatever
			// its status.
			QFilter appFilter = new QFilter("biz_app", "=", mpsAppId);
			// 预警方案使用 biz_app 字段关联应用
			DynamicObjectCollection objs = orm.query(ENTITY_WARN_SCHEDULE, "id", new QFilter[]{appFilter});
			if (objs == null || objs.isEmpty()) {
				return new ArrayList<>(0);
			}
			List<String> ids = new ArrayList<>(objs.size());
			for (DynamicObject obj : objs) {
				String id = obj.getString("id");
				// Null or empty IDs are skipped, so the loaders never see a blank scheme ID.
				if (id != null && !id.isEmpty()) {
					ids.add(id);
				}
			}
			return ids;
		} catch (Exception e) {
			logger.error("[EarlyWarnSchemeQuery] 查询预警方案列表失败, appId={}", mpsAppId, e);
			return new ArrayList<>(0);
		}
	}

	/**
	 * 批量加载方案详情并按分类名称分组
	 *
	 * @param schemeIds 方案ID列表
	 * @return Map的key为分类名称，value为该分类下的方案详情列表
	 */
	private Map<String, List<SchemeDetail>> loadAndGroupSchemes(List<String> schemeIds) {
		// LinkedHashMap keeps categories in the order each first appears across schemeIds. The
		// dynamic categories in resolveCategories keep this order.
		Map<String, List<SchemeDetail>> grouped = new LinkedHashMap<>();
		for (String schemeId : schemeIds) {
			try {
				SchemeDetail detail = loadSchemeDetail(schemeId);
				if (detail == null) {
					continue;
				}
				String category = extractCategory(detail.name);
				// Names with no dash, or with a dash as the first character, give no category, and
				// such schemes are dropped.
				if (category != null) {
					grouped.computeIfAbsent(category, k -> new ArrayList<>(4)).add(detail);
				}
			} catch (Exception e) {
				logger.warn("[EarlyWarnSchemeQuery] 加载方案详情失败, schemeId={}", schemeId, e);
			}
		}
		return grouped;
	}

	/**
	 * 仅保留数据源为目标实体的方案分组
	 *
	 * @param grouped 按分类分组的方案详情Map
	 * @return 过滤后的新Map
	 */
	private Map<String, List<SchemeDetail>> filterByEntityDataSources(Map<String, List<SchemeDetail>> grouped) {
		Set<String> targetSet = new HashSet<>(TARGET_DATA_SOURCES.length);
		Collections.addAll(targetSet, TARGET_DATA_SOURCES);
		Map<String, List<SchemeDetail>> filtered = new LinkedHashMap<>(grouped.size());
		for (Map.Entry<String, List<SchemeDetail>> entry : grouped.entrySet()) {
			List<SchemeDetail> matched = new ArrayList<>(entry.getValue().size());
			for (SchemeDetail detail : entry.getValue()) {
				// Schemes whose early-warning object could not be loaded have a null data source
				// and are dropped here.
				if (detail.dataSourceId != null && targetSet.contains(detail.dataSourceId)) {
					matched.add(detail);
				}
			}
			// Categories left with no schemes are omitted, so downstream code never sees an empty
			// group from this method.
			if (!matched.isEmpty()) {
				filtered.put(entry.getKey(), matched);
			}
		}
		logger.info("[EarlyWarnSchemeQuery] 实体过滤前分组={}, 过滤后分组={}", grouped.size(), filtered.size());
		return filtered;
	}

	/**
	 * 加载单个预警方案详情
	 *
	 * @param schemeId 方案ID
	 * @return 方案详情，加载失败返回null
	 */
	private SchemeDetail loadSchemeDetail(String schemeId) {
		WarnScheduleMetadata meta = WarnScheduleMetaServiceHelper.loadMetaById(schemeId, true);
		if (meta == null) {
			return null;
		}
		WarnSchedule schedule = meta.getWarnSchedule();
		if (schedule == null) {
			return null;
		}

		// Only logs the expression; the counting methods read the formula again from the schedule.
		if (schedule.getWarnCondition() != null) {
			FormulaCondition fc = schedule.getWarnCondition().getFormulaCondition();
			logger.info("[EarlyWarnSchemeQuery] 方案[{}] 高级条件={}", schedule.getNumber(),
					fc != null ? fc.getExpression() : "null");
		}

		// 提取方案名称
		LocaleString localeName = schedule.getName();
		// The name is read in the current locale and falls back to the schedule number when no
		// LocaleString is set. All category and label parsing works on this text.
		String name = localeName != null ? localeName.getLocaleValue() : schedule.getNumber();

		// 提取数据源ID：通过earlyWarnId加载早期预警对象获取数据源ID
		String dataSourceId = null;
		EarlyWarnElement earlyWarnElement = null;
		// The data source is reached through the linked early-warning object. If the ID is missing
		// or the load fails, dataSourceId and earlyWarnElement stay null, and the scheme is later
		// removed by filterByEntityDataSources.
		String earlyWarnId = schedule.getEarlyWarnId();
		if (earlyWarnId != null && !earlyWarnId.isEmpty()) {
			try {
				EarlyWarnMetadata ewMeta = EarlyWarnMetaServicHelper.loadMetaById(earlyWarnId, true);
				if (ewMeta != null) {
					earlyWarnElement = ewMeta.getWarnElement();
					if (earlyWarnElement != null) {
						dataSourceId = earlyWarnElement.getDataSourceId();
					}
				}
			} catch (Exception e) {
				logger.warn("[EarlyWarnSchemeQuery] 加载早期预警对象失败, earlyWarnId={}", earlyWarnId, e);
			}
		}

		SchemeDetail detail = new SchemeDetail();
		detail.schemeId = schemeId;
		detail.name = name;
		detail.dataSourceId = dataSourceId;
		detail.warnSchedule = schedule;
		detail.earlyWarnElement = earlyWarnElement;
		return detail;
	}

	/**
	 * 统计方案匹配的单据条数（基本条件 + 高级条件表达式过滤）
	 *
	 * @param detail 方案详情
	 * @return 匹配条数
	 */
	private int countMatchedDocuments(SchemeDetail detail) {
		// Returns 0 without querying when the data source, schedule or element is missing.
		if (detail.dataSourceId == null || detail.dataSourceId.isEmpty()) {
			return 0;
		}
		if (detail.warnSchedule == null || detail.earlyWarnElement == null) {
			return 0;
		}
		try {
			EarlyWarnContext context = new EarlyWarnContext(detail.warnSchedule, detail.earlyWarnElement, 0L);
			DefaultEarlyWarnBillDataSource dataSource = new DefaultEarlyWarnBillDataSource();
			// Fetches the base rows for the scheme's data source. The formula filter below narrows
			// these rows in memory.
			DynamicObjectCollection allRows = dataSource.getData(
					detail.dataSourceId,
					Collections.emptyList(),
					context
			);
			if (allRows == null || allRows.isEmpty()) {
				return 0;
			}

			// 提取高级条件表达式
			FormulaCondition formulaCondition = null;
			if (detail.warnSchedule.getWarnCondition() != null) {
				formulaCondition = detail.warnSchedule.getWarnCondition().getFormulaCondition();
			}
			// With no formula expression, every fetched row counts. For example, 12 rows give 12.
			if (formulaCondition == null || formulaCondition.getExpression() == null
					|| formulaCondition.getExpression().isEmpty()) {
				return allRows.size();
			}

			String expression = formulaCondition.getExpression();
			// The expression is parsed once and the parsed tree is reused for every row.
			Expr parsedExpr = FormulaEngine.parseFormula(expression);

			// 收集表达式中使用的函数
			UDFunctionVisitor funcVisitor = new UDFunctionVisitor();
			parsedExpr.accept(funcVisitor);
			Set<String> funcNames = funcVisitor.getFuncNames();
			FunctionManage funcLib = FunctionManage.get(FunctionTypes.getCommonFuncs());

			int matched = 0;
			for (DynamicObject row : allRows) {
				try {
					// Function instances are rebuilt for each row. A name missing from the library
					// is skipped, and then the evaluation may throw, which the row-level catch
					// turns into "not matched".
					BOSUDFunction[] funcInstances = null;
					if (!funcNames.isEmpty()) {
						List<BOSUDFunction> instances = new ArrayList<>(funcNames.size());
						for (String funcName : funcNames) {
							BOSUDFunction funcDef = (BOSUDFunction) funcLib.getFuncMap().get(funcName);
							if (funcDef != null) {
								instances.add(funcDef.getInstance(null));
							}
						}
						funcInstances = instances.toArray(new BOSUDFunction[0]);
					}
					// 构建变量上下文：属性名 -> 字段值
					Map<String, Object> params = new LinkedHashMap<>(row.getDataEntityType().getProperties().size() * 4 / 3 + 1);
					for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
						String key = prop.getName();
						Object value = row.get(key);
						params.put(key, value);
					}
					Object evalResult = FormulaEngine.execExcelFormula(parsedExpr, params, (UDFunction[]) funcInstances);
					// Only a Boolean true counts. Numbers, strings and null results count as not
					// matched.
					if (evalResult instanceof Boolean && (Boolean) evalResult) {
						matched++;
					}
				} catch (Exception e) {
					logger.debug("[EarlyWarnSchemeQuery] 表达式[{}]评估失败, fid={}", expression, row.get("id"), e);
				}
			}
			logger.info("[EarlyWarnSchemeQuery] 方案[{}] 基本条件命中={}, 高级条件过滤后={}",
					detail.name, allRows.size(), matched);
			return matched;
		} catch (Exception e) {
			logger.warn("[EarlyWarnSchemeQuery] 统计方案[{}]匹配单据失败, dataSource={}",
					detail.name, detail.dataSourceId, e);
			return 0;
		}
	}

	/**
	 * 收集方案匹配的单据ID列表（基本条件 + 高级条件表达式过滤）
	 *
	 * @param detail 方案详情
	 * @return 匹配的单据ID列表
	 */
	private List<Object> collectMatchedDocIds(SchemeDetail detail) {
		if (detail.dataSourceId == null || detail.dataSourceId.isEmpty()) {
			return new ArrayList<>(0);
		}
		if (detail.warnSchedule == null || detail.earlyWarnElement == null) {
			return new ArrayList<>(0);
		}
		try {
			EarlyWarnContext context = new EarlyWarnContext(detail.warnSchedule, detail.earlyWarnElement, 0L);
			DefaultEarlyWarnBillDataSource dataSource = new DefaultEarlyWarnBillDataSource();
			DynamicObjectCollection allRows = dataSource.getData(
					detail.dataSourceId,
					Collections.emptyList(),
					context
			);
			if (allRows == null || allRows.isEmpty()) {
				return new ArrayList<>(0);
			}

			// 提取高级条件表达式
			FormulaCondition formulaCondition = null;
			if (detail.warnSchedule.getWarnCondition() != null) {
				formulaCondition = detail.warnSchedule.getWarnCondition().getFormulaCondition();
			}
			if (formulaCondition == null || formulaCondition.getExpression() == null
					|| formulaCondition.getExpression().isEmpty()) {
				// 无高级条件，返回所有行的ID
				List<Object> ids = new ArrayList<>(allRows.size());
				for (DynamicObject row : allRows) {
					// Every row is expected to carry an "id" property. The same key is used for
					// the formula-filtered rows.
					ids.add(row.get("id"));
				}
				return ids;
			}

			String expression = formulaCondition.getExpression();
			Expr parsedExpr = FormulaEngine.parseFormula(expression);

			UDFunctionVisitor funcVisitor = new UDFunctionVisitor();
			parsedExpr.accept(funcVisitor);
			Set<String> funcNames = funcVisitor.getFuncNames();
			FunctionManage funcLib = FunctionManage.get(FunctionTypes.getCommonFuncs());

			List<Object> matchedIds = new ArrayList<>(allRows.size());
			for (DynamicObject row : allRows) {
				try {
					BOSUDFunction[] funcInstances = null;
					if (!funcNames.isEmpty()) {
						List<BOSUDFunction> instances = new ArrayList<>(funcNames.size());
						for (String funcName : funcNames) {
							BOSUDFunction funcDef = (BOSUDFunction) funcLib.getFuncMap().get(funcName);
							if (funcDef != null) {
								instances.add(funcDef.getInstance(null));
							}
						}
						funcInstances = instances.toArray(new BOSUDFunction[0]);
					}
					// 构建变量上下文：属性名 -> 字段值
					Map<String, Object> params = new LinkedHashMap<>(row.getDataEntityType().getProperties().size() * 4 / 3 + 1);
					for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
						// Each property name maps to the row value, so the formula refers to
						// fields by their property names.
						params.put(prop.getName(), row.get(prop.getName()));
					}
					Object evalResult = FormulaEngine.execExcelFormula(parsedExpr, params, (UDFunction[]) funcInstances);
					// Only rows whose expression gives Boolean true contribute their ID; failing
					// rows are skipped in the catch below.
					if (evalResult instanceof Boolean && (Boolean) evalResult) {
						matchedIds.add(row.get("id"));
					}
				} catch (Exception e) {
					logger.debug("[EarlyWarnSchemeQuery] collectIds 表达式评估失败, fid={}", row.get("id"), e);
				}
			}
			return matchedIds;
		} catch (Exception e) {
			logger.warn("[EarlyWarnSchemeQuery] collectMatchedDocIds 失败, scheme={}", detail.name, e);
			return new ArrayList<>(0);
		}
	}

	/**
	 * 从方案名称中提取分类（"-" 前的部分）
	 *
	 * @param schemeName 方案名称
	 * @return 分类名称，无法提取时返回null
	 */
	private String extractCategory(String schemeName) {
		// "逾期订单-生产订单" gives "逾期订单"; "-abc" and "abc" both give null, because the dash must sit
		// after at least one character.
		if (schemeName == null || schemeName.isEmpty()) {
			return null;
		}
		int dashIdx = schemeName.indexOf('-');
		if (dashIdx <= 0) {
			return null;
		}
		return schemeName.substring(0, dashIdx).trim();
	}

	/**
	 * 从方案名称中提取子名称（分类后的部分）
	 * 如 "逾期订单-生产订单" → "生产订单"
	 * 如 "即将逾期-生产订单" → "生产订单"
	 *
	 * @param schemeName 方案名称
	 * @return 子名称，无法提取时返回原始名称
	 */
	private String extractSubName(String schemeName) {
		if (schemeName == null || schemeName.isEmpty()) {
			return schemeName;
		}
		int dashIdx = schemeName.indexOf('-');
		// A trailing dash keeps the whole name. For example, "逾期订单-" returns "逾期订单-" and not an
		// empty string.
		if (dashIdx > 0 && dashIdx < schemeName.length() - 1) {
			return schemeName.substring(dashIdx + 1).trim();
		}
		return schemeName;
	}

	/**
	 * 从方案名称中提取时间超期的分组标题（第二段）
	 * 如 "订单超时-超期3天内-PO批量订单" → "超期3天内"
	 * 如 "订单超时-超期3天内-MO单到工序" → "超期3天内"
	 *
	 * @param schemeName 方案名称
	 * @return 分组标题（如"超期3天内"），无法提取时返回null
	 */
	private String extractTimeoutGroupTitle(String schemeName) {
		if (schemeName == null || schemeName.isEmpty()) {
			return null;
		}
		// 以'-'分割，至少需要3段：分类-分组标题-行标签
		String[] parts = schemeName.split("-");
		if (parts.length >= 3) {
			return parts[1].trim();
		}
		// 降级：使用两段名称的第二段
		if (parts.length == 2) {
			return parts[1].trim();
		}
		// 无法提取时，使用整个子名称
		return extractSubName(schemeName);
	}

	/**
	 * 从方案名称中提取时间超期的行标签（第三段）
	 * 如 "订单超时-超期3天内-PO批量订单" → "PO批量订单"
	 *
	 * @param schemeName 方案名称
	 * @return 行标签，无法提取时返回原始名称
	 */
	private String extractTimeoutRowLabel(String schemeName) {
		if (schemeName == null || schemeName.isEmpty()) {
			return schemeName;
		}
		String[] parts = schemeName.split("-");
		if (parts.length >= 3) {
			// Only the third segment is used. For "a-b-c-d" the label is "c" and "d" is dropped.
			return parts[2].trim();
		}
		// Two-segment names use the part after the dash as the label. For example, "订单超时-其他" gives
		// "其他".
		return extractSubName(schemeName);
	}

	/**
	 * 综合分类解析：先收集同时满足"主数据源+已知名称"的卡片（按已知名称顺序排列）
	 * 再追加仅主数据源满足条件的动态卡片，然后追加仅已知名称匹配的卡片，
	 * 最后追加其余分类。
	 */
	private List<String> resolveCategories(Map<String, List<SchemeDetail>> grouped) {
		// The first entry of TARGET_DATA_SOURCES is the primary source, so reordering that array
		// changes the order of the cards.
		String primaryDs = TARGET_DATA_SOURCES[0];
		List<String> primaryKnown = new ArrayList<>(4);    // 主数据源 + 已知名称
		List<String> primaryDynamic = new ArrayList<>(4);  // 主数据源 + 动态名称
		List<String> secondaryKnown = new ArrayList<>(4);  // 其他数据源 + 已知名称
		List<String> secondaryDynamic = new ArrayList<>(4); // 其他数据源 + 动态名称

		for (Map.Entry<String, List<SchemeDetail>> entry : grouped.entrySet()) {
			String category = entry.getKey();
			List<SchemeDetail> details = entry.getValue();
			if (details.isEmpty()) {
				continue;
			}
			// A category counts as primary if any one of its schemes uses the primary source, even
			// when its other schemes use the second one.
			boolean isPrimary = isCategoryDataSource(details, primaryDs);
			boolean isKnown = knownCategoryKeyMap().containsKey(category);
			if (isPrimary && isKnown) {
				primaryKnown.add(category);
			} else if (isPrimary) {
				primaryDynamic.add(category);
			} else if (isKnown) {
				secondaryKnown.add(category);
			} else {
				secondaryDynamic.add(category);
			}
		}

		// 已知名称按预设顺序排列
		primaryKnown = sortByKnownOrder(primaryKnown);
		secondaryKnown = sortByKnownOrder(secondaryKnown);

		List<String> result = new ArrayList<>(grouped.size());
		result.addAll(primaryKnown);
		result.addAll(primaryDynamic);
		result.addAll(secondaryKnown);
		result.addAll(secondaryDynamic);
		return result;
	}

	/**
	 * 判断指定分类下是否包含来自指定数据源的方案
	 */
	private boolean isCategoryDataSource(List<SchemeDetail> schemes, String dataSourceId) {
		for (SchemeDetail s : schemes) {
			// equals is called on the given ID, so a scheme with a null data source simply
			// compares false.
			if (dataSourceId.equals(s.dataSourceId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 对已知分类按 knownCategoryKeyMap 的预设顺序重新排列
	 */
	private List<String> sortByKnownOrder(List<String> categories) {
		List<String> sorted = new ArrayList<>(categories.size());
		// At most five known keys are walked, so the linear contains check stays cheap.
		for (String known : knownCategoryKeyMap().keySet()) {
			if (categories.contains(known)) {
				sorted.add(known);
			}
		}
		return sorted;
	}

	/**
	 * 为每个分类解析卡片key
	 * 已知名称直接使用预设映射，动态名称去除空白、连字符和下划线并转为驼峰命名
	 */
	private Map<String, String> resolveCategoryKeys(List<String> categories) {
		Map<String, String> map = new LinkedHashMap<>(categories.size());
		for (String category : categories) {
			String knownKey = knownCategoryKeyMap().get(category);
			if (knownKey != null) {
				map.put(category, knownKey);
				continue;
			}
			// 动态名称：去除空白、连字符和下划线，其后的字符转为大写
			StringBuilder sb = new StringBuilder();
			boolean upper = false;
			for (char c : category.toCharArray()) {
				if (Character.isWhitespace(c) || c == '-' || c == '_') {
					upper = true;
				} else if (upper) {
					sb.append(Character.toUpperCase(c));
					upper = false;
				} else {
					sb.append(c);
				}
			}
			map.put(category, sb.toString());
		}
		return map;
	}

	/**
	 * 根据分类名称和关联方案构建卡片列表（根据方案结构选择卡片类型）
	 */
	private List<Map<String, Object>> buildCards(List<String> categories,
												 Map<String, String> categoryKeyMap,
												 Map<String, List<SchemeDetail>> grouped) {
		List<Map<String, Object>> cards = new ArrayList<>(categories.size());
		for (String category : categories) {
			String key = categoryKeyMap.get(category);
			// resolveCategories returns only keys of grouped, so the empty default list is
			// normally not used.
			List<SchemeDetail> schemes = grouped.getOrDefault(category, new ArrayList<>());
			// 统计每个方案的匹配条数
			for (SchemeDetail scheme : schemes) {
				// The count is stored on the SchemeDetail so that both card builders read it
				// without querying again.
				scheme.count = countMatchedDocuments(scheme);
			}
			boolean hasGroupedScheme = false;
			for (SchemeDetail s : schemes) {
				// One scheme with two or more dashes turns the whole category into a timeout card.
				// A two-segment sibling such as "订单超时-其他" then becomes a group "其他" with a single
				// row labelled "其他".
				if (countDashes(s.name) >= 2) {
					hasGroupedScheme = true;
					break;
				}
			}
			if (hasGroupedScheme) {
				cards.add(buildTimeoutCard(category, key, schemes));
			} else {
				cards.add(buildDonutCardForSchemes(category, key, schemes));
			}
		}
		return cards;
	}

	/**
	 * Counts every dash in the name, not only the separators meant to split it.
	 */
	private int countDashes(String str) {
		if (str == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '-') {
				count++;
			}
		}
		return count;
	}

	/**
	 * 构建环形图卡片（根据方案列表，方案只有两段名称）
	 */
	private Map<String, Object> buildDonutCardForSchemes(String category, String key, List<SchemeDetail> schemes) {
		int total = 0;
		List<Map<String, Object>> legends = new ArrayList<>(schemes.size());
		// Math.max keeps the array non-empty. Since its length equals schemes.size() whenever
		// there are schemes, every index in the loop has its own color.
		String[] dotColors = getLegendColors(key, Math.max(schemes.size(), 1));
		for (int i = 0; i < schemes.size(); i++) {
			SchemeDetail s = schemes.get(i);
			total += s.count;
			Map<String, Object> legend = new LinkedHashMap<>(4);
			// 使用方案名称的第二段作为图例文本
			legend.put("label", extractSubName(s.name));
			legend.put("value", s.count);
			legend.put("dotColor", i < dotColors.length ? dotColors[i] : dotColors[0]);
			legends.add(legend);
		}
		return buildDonutCard(category, key, total, legends);
	}

	private Map<String, Object> buildDonutCard(String category, String key, int total,
											   List<Map<String, Object>> legends) {
		Map<String, Object> card = new LinkedHashMap<>(8);
		card.put("key", key);
		card.put("title", category);
		card.put("icon", key);
		card.put("iconColor", getCardIconColor(key));
		card.put("type", "donut");
		card.put("donutValue", total);
		// The ring total is three times the value, with a minimum of 1. A total of 7 gives 7 of
		// 21, and a total of 0 gives 0 of 3, so a non-empty ring is always filled to one third.
		card.put("donutTotal", Math.max(total, 1) * 3);
		card.put("donutColor", getCardColor(key));
		card.put("legends", legends);
		return card;
	}

	/**
	 * 构建订单超时卡片（方案结构多层级展示）
	 * 根据方案名称分组，构建 timeoutGroups 结构：
	 * 方案名"订单超时-超期3天内-PO批量订单" → 分组标题"超期3天内" + 行(label="PO批量订单", value=count)
	 */
	private Map<String, Object> buildTimeoutCard(String category, String key, List<SchemeDetail> schemes) {
		Map<String, Object> card = new LinkedHashMap<>(8);
		card.put("key", key);
		card.put("title", category);
		card.put("icon", key);
		// The icon color is fixed here and does not use CARD_ICON_COLORS.
		card.put("iconColor", "#3370ff");
		card.put("type", "timeout");

		// 按分组标题（第二段）分组，同一个标题下的方案汇总到一起（使用保留顺序的 Map）
		Map<String, List<SchemeDetail>> groupedByTitle = new LinkedHashMap<>();
		for (SchemeDetail scheme : schemes) {
			String groupTitle = extractTimeoutGroupTitle(scheme.name);
			if (groupTitle == null) {
				groupTitle = extractSubName(scheme.name);
			}
			// "订单超时-超期3天内-PO批量订单" and "订单超时-超期3天内-MO单到工序" share the group "超期3天内", and each adds
			// one row with its own count.
			groupedByTitle.computeIfAbsent(groupTitle, k -> new ArrayList<>()).add(scheme);
		}

		// 将分组构建为 timeout groups（按分组标题出现的顺序）
		List<Map<String, Object>> groups = new ArrayList<>(groupedByTitle.size());
		for (Map.Entry<String, List<SchemeDetail>> entry : groupedByTitle.entrySet()) {
			Map<String, Object> group = new LinkedHashMap<>(4);
			group.put("title", entry.getKey());
			List<Map<String, Object>> rows = new ArrayList<>(entry.getValue().size());
			for (SchemeDetail scheme : entry.getValue()) {
				Map<String, Object> row = new LinkedHashMap<>(4);
				row.put("label", extractTimeoutRowLabel(scheme.name));
				row.put("value", scheme.count);
				rows.add(row);
			}
			group.put("rows", rows);
			groups.add(group);
		}
		card.put("timeoutGroups", groups);
		return card;
	}

	private String getCardColor(String key) {
		String color = CARD_DONUT_COLORS.get(key);
		// Keys with no entry, such as dynamic category keys, get the default blue.
		return color != null ? color : "#3370ff";
	}

	private String getCardIconColor(String key) {
		String color = CARD_ICON_COLORS.get(key);
		return color != null ? color : "#3370ff";
	}

	/**
	 * 根据卡片类型key和指标数量，返回图例的点颜色（首个为深色，其余为浅色）。
	 */
	private String[] getLegendColors(String key, int count) {
		// Keys missing from the map, including "timeout" and all dynamic keys, use the default
		// pair. The first dot is dark and the rest are light. For example, "overdue" with count 3
		// gives #f53f3f, #ff8f8f, #ff8f8f.
		String[] pair = LEGEND_COLOR_MAP.getOrDefault(key, new String[]{"#3370ff", "#85b1ff"});
		String dark = pair[0];
		String light = pair[1];
		String[] colors = new String[count];
		for (int i = 0; i < count; i++) {
			colors[i] = (i == 0) ? dark : light;
		}
		return colors;
	}

	/**
	 * 预警方案详情内部模型
	 */
	static class SchemeDetail {
		String schemeId;
		String name;
		String dataSourceId;
		WarnSchedule warnSchedule;
		EarlyWarnElement earlyWarnElement;
		int count;
	}
}
