/*
 * Builds and serves the demand side of a planning run from one resource-register record. At
 * construction it loads that record and derives the field mappings from demand to supply (r2s), to
 * BOM (r2b) and to the output order. It then picks the output entity, lays out every column
 * position of the RequirementDataTable, and registers itself in the environment as the
 * RequireDataModel service. The demand-to-supply mappings are split into a flexible-attribute
 * variant and a plain variant, and getR2s chooses between them. Later calls fill material planning
 * data into rows, either across the whole table or for one RequireRowData, build MergeDataTable
 * objects from merge rules through per-instance caches, and lazily load the match and data-source
 * plugins configured on the register.
 */
package kd.mmc.mps.mservice.planengine.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.mservice.planengine.IMPSDataMatchPlugin;
import kd.mmc.mps.mservice.planengine.IMPSDataSourceResolver;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.strategy.ManustrategyConfirm;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.fomula.token.MethodToken;
import kd.mmc.mps.mservice.planengine.integrate.MPSDefaultEnv;
import kd.mmc.mps.mservice.planengine.model.table.ChooseCycleData;
import kd.mmc.mps.mservice.planengine.model.table.MergeDataTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;
import kd.mmc.mps.mservice.planengine.resolver.query.MPSRequireDataQueryResolver;
import kd.mmc.mps.mservice.planengine.utils.ExtPluginUtil;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;

import org.apache.commons.lang.StringEscapeUtils;

public class RequireDataModel extends ResDataModel{
	
	private static Log logger = LogFactory.getLog(RequireDataModel.class);
	/**
	 * Id of the mrp_resourceregister_cf record that init loads into requireModel.
	 */
	private long resRegId;
	/**
	 * Id of the mrp_billfieldtransfer record holding the demand-to-supply mappings; when null, r2s
	 * and its flex and non-flex splits are never built.
	 */
	private Long r2sTransId;
	private DynamicObject requireModel;
	/**
	 * Created in initTableCols and returned by getTable; every column index set up in this class
	 * lives in its column map.
	 */
	private RequirementDataTable requireDatas;
	/**
	 * Demand-to-BOM mappings from the register's relativetransfer; null when that reference is
	 * empty.
	 */
	private List<FieldMapping> r2b;
	/**
	 * All demand-to-supply mappings, plus the generated combination-dimension mapping when one is
	 * added in findFlexMapping.
	 */
	private List<FieldMapping> r2s;
	/**
	 * Every r2s mapping whose convert type is not "5"; this is what getR2s returns by default.
	 */
	private List<FieldMapping> r2sNoFlex = new ArrayList<>();
	/**
	 * The r2s mappings left after dropping the source-entry fields that point at
	 * flexible-attribute entity types; getR2s(true) returns it when non-empty.
	 */
	private List<FieldMapping> r2sByFlex = new ArrayList<>();
	/**
	 * Set once a mapping of convert type "5" is found or generated, and never cleared afterwards.
	 */
	private boolean isByFlex=false;
	/**
	 * Shared set handed to MethodToken.loadSourceEntityTypes and exposed unchanged through
	 * getMaterialFlexNos.
	 */
	private Set<String> materialFlexNos = new HashSet<>();
	private List<FieldMapping> outputMapping;
	private String outputEntity;
	/**
	 * Source bill entity of the output mapping, or "mrp_demandbill_model_inh" when the register
	 * has no output mapping.
	 */
	private String requireBillModelEntity;
	private boolean isPlanOrderExtendEntity;
	/**
	 * Collaborative order entity paired with the output entity; init switches it to
	 * "mrp_simcolorder" only for simulated orders.
	 */
	private String outputCollaborativeorder="mrp_collaborativeorder";
	/**
	 * Field names of the register, as built by buildFields; they take the first column positions
	 * of the table.
	 */
	private Set<String> requireFields;
	
	/**
	 * The order is required: init loads the register and its fields, initTableCols builds the
	 * table from those fields and from r2s/r2b, and only then is this instance registered so that
	 * other services find a fully built model.
	 */
	public RequireDataModel(long reqResRegId,Long r2sTransId,IMPSEnvProvider env) {
		super(env);
		this.resRegId = reqResRegId;
		this.r2sTransId = r2sTransId;
		init();
		initTableCols();
		env.addService(RequireDataModel.class, this);
	}

	private void init(){
		// Loads the full register; every later step reads its references (relativetransfer,
		// outputmapping, outputtype, the resolver fields).
		this.requireModel = BusinessDataServiceHelper.loadSingle(Long.valueOf(resRegId),"mrp_resourceregister_cf");
		this.requireFields = buildFields(requireModel);
		// r2b must exist before initTableCols, which adds its source fields as index columns.
		this.r2b = checkB2RModelRelation(requireFields);
		this.outputMapping = checkOutputModelRelation(requireFields);
		// The output type reference is optional; when it is absent or its id is empty, the plan
		// order entity is used.
		if(requireModel.get("outputtype")!=null)
			this.outputEntity =requireModel.getDynamicObject("outputtype").getString("id");
		if(StringUtils.isEmpty(outputEntity))
			outputEntity = "mrp_planorder";
		// Cached once here, because outputEntity does not change after init.
		this.isPlanOrderExtendEntity=MPSUtil.isPlanOrderExtendEntity(outputEntity);
		// Only the simulated-order output gets a different collaborative order entity; every other
		// output keeps mrp_collaborativeorder.
		if(outputEntity.equals("mrp_simulateorder"))
			this.outputCollaborativeorder="mrp_simcolorder";
	}
	
	
	/**
	 * Names the task message handler class used for this model's data query.
	 */
	@Override
	public Class<? extends TaskMessageHandler> getEventHandler() {
		return MPSRequireDataQueryResolver.class;
	}
	
	/**
	 * A fixed key, so every instance of this model shares the same cache slot.
	 */
	@Override
	public String getCacheKey() {
		return "REQUIRE_MODELS";
	}
	
	@Override
	public DynamicObject getModel() {
		return requireModel;
	}
	
	@Override
	public RequirementDataTable getTable() {
		return requireDatas;
	}

	@Override
	public Set<String> getFields(){
		return this.requireFields;
	}
	
	/**
	 * Index columns are collected first because the RequirementDataTable constructor takes them.
	 * Column positions are then assigned group by group, each helper receiving the next free
	 * position and returning the one after its last column. Reordering these calls shifts every
	 * later position.
	 */
	@SuppressWarnings("deprecation")
	private void initTableCols(){
		// Also builds r2s, r2sNoFlex and r2sByFlex as a side effect, so it must run before
		// anything reads them.
		Set<String> indexCols = initIndexColsFromR2s();
		//添加转化字段字段映射关系为索引列
		initIndexColsFromR2b(indexCols);
		//添加默认映射字段
		initDefaultIndexCols(indexCols);
		// The table exists only from this point; every init*ColIdx helper below writes into its
		// column map.
		requireDatas = new RequirementDataTable(env,indexCols);
		
		// Register fields come first, starting at position 0, followed by the ID column.
		int size = initBaseColIdx();
		//添加物料信息类型应用的列
		size = initMaterialInfoColIdx(size);
		//添加替代件计算应用的列
		size = initReplaceColIdx(size);
		// Demand details (source bill entity, names, storage org, supplier, and so on) are placed
		// after the substitute-part columns.
		size = initRequireInfoColIdx(size);
		//标签页对应的列
		size = initModuleColIdx(size);
		//从bom中， 初始化的bom行的相关信息
		size = initFromBomColIdx(size);
		//展开批量策略的列信息
		size = initBatchPolicyColIdx(size);
		//场景化相关的列信息
		size = initOtherColIdx(size);
		// Runs last, once all columns are known.
		initNotNullableColMap();

	}
	
	/**
	 * Returns the source fields of every r2s mapping as index columns, plus the generated
	 * combination-dimension field when one is added. When r2sTransId is null it returns an empty
	 * set, leaves r2s null and leaves the flex and non-flex lists empty.
	 */
	private Set<String> initIndexColsFromR2s(){

		Set<String> indexCols = new HashSet<String>(16);
		if(r2sTransId==null){
			return indexCols;
		}
		// Loads the transfer record itself, not the register, to read its entry rows.
		DynamicObject r2sTrans = BusinessDataServiceHelper.loadSingle(r2sTransId, "mrp_billfieldtransfer");
		DynamicObjectCollection entry = r2sTrans.getDynamicObjectCollection("entryentity");
		this.r2s = this.buildModelRelation(entry, this.requireFields, false);
		// Flags mapping objects in r2s in place; since the flex and non-flex lists built later
		// hold the same objects, the flag carries over to them.
		isExclusiveMaterialConsumption(r2s);
		// Index columns are taken from r2s before processFlexDimension runs; a generated flex
		// mapping is added to indexCols inside findFlexMapping.
		for (FieldMapping r : this.r2s) {
			indexCols.add(r.getFrom());
		}
		//展开物料辅助属性
		processFlexDimension(r2sTrans, indexCols);
		
		return indexCols;
	}

	/**
	 * @description:展开物料辅助属性
	 * @param r2sTrans 
	 * @param indexCols
	 */
	private void processFlexDimension(DynamicObject r2sTrans, Set<String> indexCols) {
		// Both lists are reset here, so they are non-null whenever r2sTransId is set, even when no
		// flex mapping exists.
		this.r2sByFlex = new ArrayList<>(5);
		this.r2sNoFlex = new ArrayList<>(5);
		// May append a generated mapping to r2s and indexCols; when it returns null, r2sByFlex
		// stays empty and getR2s(true) falls back to r2sNoFlex.
		FieldMapping flexMapping = findFlexMapping(indexCols);
		if (flexMapping == null)
			return;
		processFlexMapping(r2sTrans, flexMapping);
	}
	
	/**
	 * @description:查找转换类型为基础资料辅助属性
	 * @param indexCols
	 * @return FieldMapping
	 */
	private FieldMapping findFlexMapping(Set<String> indexCols) {
		FieldMapping flexMapping = null;
		// Convert type "5" marks a flexible-attribute mapping. If several carry it, the last one
		// wins. None of them goes into r2sNoFlex.
		for (FieldMapping mapping : this.r2s) {
			if ("5".equals(mapping.getConverttype())) {
				this.isByFlex = true;
				flexMapping = mapping;
			} else {
				this.r2sNoFlex.add(mapping);
			}
		}
		// A combination-dimension mapping is generated only when the transfer itself has no type
		// "5" mapping.
		if (!this.isByFlex) {
			FieldMapping mapping = addGroupMatchDim();
			if (mapping != null) {
				this.isByFlex = true;
				flexMapping = mapping;
				// The generated mapping joins r2s but not r2sNoFlex, like any other type "5"
				// mapping.
				this.r2s.add(mapping);
				indexCols.add(mapping.getFrom());
			}
		}
		return flexMapping;
	}
	
	/**
	 * @description:转换类型为基础资料辅助属性
	 * @param r2sTrans
	 * @param flexMapping 
	 */
	private void processFlexMapping(DynamicObject r2sTrans, FieldMapping flexMapping) {
		// Pulls the quoted numbers between the brackets of the flex expression; see
		// getMetricFlexValues for the parsing.
		String[] types = getMetricFlexValues(flexMapping.getFlexMetricValue()).toArray(new String[] {});
		Set<String> srcEntitys = MethodToken.loadSourceEntityTypes(this.materialFlexNos, types);
		// The transfer's source bill gives the entity whose entryentity properties are checked
		// against the resolved entity types.
		DynamicObject sourceEntity = r2sTrans.getDynamicObject("srcbill");
		MainEntityType type = EntityMetadataCache.getDataEntityType(sourceEntity.getString("number"));
		// Assumes the source entity has an entryentity entry property; the cast fails otherwise.
		DataEntityPropertyCollection props = ((EntryProp) type.getProperty("entryentity")).getItemType().getProperties();
		Set<String> ignores = buildIgnoreSet(props, srcEntitys);
		// r2sByFlex keeps every r2s mapping, the flex mapping included, except those whose source
		// field is in the ignore set.
		for (FieldMapping mapping : this.r2s) {
			if (ignores.contains(mapping.getFrom()))
				continue;
			this.r2sByFlex.add(mapping);
		}
	}
	/**
	 * @description:构建忽略集合
	 * @param props
	 * @param srcEntitys
	 */
	private Set<String> buildIgnoreSet(DataEntityPropertyCollection props, Set<String> srcEntitys) {
		// Collects the uppercased "ENTRYENTITY.<property>" keys of entry properties that reference
		// one of srcEntitys. For example, a complex property named material whose type name is in
		// srcEntitys yields "ENTRYENTITY.MATERIAL", which matches a mapping's uppercased from
		// field.
		Set<String> ignores = new HashSet<>();
		for (int i = 0; i < props.size(); i++) {
			IDataEntityProperty prop = props.get(i);
			// Only reference (complex) properties can point at an entity type, so simple fields
			// are never ignored.
			if (prop instanceof DynamicComplexProperty) {
				String entityNumber = ((DynamicComplexProperty) prop).getComplexType().getName();
				if (srcEntitys.contains(entityNumber))
					ignores.add(("entryentity." + prop.getName()).toUpperCase());
			}
		}
		return ignores;
	}
	
	/**
	 * r2b is null when the register has no relativetransfer; the null check keeps such registers
	 * working.
	 */
	private void initIndexColsFromR2b(Set<String> indexCols){
		//添加转化字段字段映射关系为索引列
		if(this.r2b !=null){
			for (FieldMapping r : this.r2b) {
				indexCols.add(r.getFrom());
			}
		}
	}
	/**
	 * Both columns are indexed on every model, whatever the mappings say.
	 */
	private void initDefaultIndexCols(Set<String> indexCols){
		//添加默认映射字段
		indexCols.add(DefaultField.RequireField.DATE.getName());
		indexCols.add(DefaultField.RequireField.__PRIORITY_LEVEL__.getName());
	}
	
	/**
	 * Gives each register field a position in iteration order, using uppercased names. For
	 * example, three fields get 0, 1 and 2, ID gets 3, and the method returns 4.
	 */
	private int initBaseColIdx(){
		Iterator<String> its = requireFields.iterator();
		int i=0;
		while(its.hasNext()){
			requireDatas.getColIdx().put(its.next().toUpperCase(), i++);
		}
		// Uses the map size rather than the counter, so ID always sits directly after the entries
		// actually stored.
		int size = requireDatas.getColIdx().size();
		//唯一标示id列
		requireDatas.getColIdx().put(DefaultField.CommonField.ID.name(), size++);
		return size;
	}
	
	/**
	 * Columns added through addColIfAbsent keep their existing position when a register field
	 * already has that name. Columns written with a direct put always take a new position.
	 */
	private int initMaterialInfoColIdx(int size){
		//添加物料信息类型应用的列
		size = addColIfAbsent(DefaultField.RequireField.MATERIALATTR,size);
		size = addColIfAbsent(DefaultField.RequireField.INSPECTLEADDAYS,size);
		size = addColIfAbsent(DefaultField.RequireField.LEADTYPE,size);
		size = addColIfAbsent(DefaultField.RequireField.FIXEDLEADDAYS,size);
		size = addColIfAbsent(DefaultField.RequireField.DYNAMICLEADDAYS,size);
		size = addColIfAbsent(DefaultField.RequireField.PREPROCESSDAYS,size);
		size = addColIfAbsent(DefaultField.RequireField.POSTPROCESSDAYS,size);
		size = addColIfAbsent(DefaultField.RequireField.PLAN_STRATEGY,size);
		size = addColIfAbsent(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY,size);
		size = addColIfAbsent(DefaultField.RequireField.PARENT_REQUIRETYPE,size);
		//需求类型
		size = addColIfAbsent(DefaultField.RequireField.REQUIRETYPE,size);
		//分录上需求类型
		size = addColIfAbsent(DefaultField.RequireField.ENTRYREQUIRETYPE,size);
		size = addColIfAbsent(DefaultField.RequireField.STAND_QTY,size);
		size = addColIfAbsent(DefaultField.RequireField.YIELD,size);
		size = addColIfAbsent(DefaultField.RequireField.ADVANCE_ADJUST_PERIOD,size);
		size = addColIfAbsent(DefaultField.RequireField.DELAY_ADJUST_PERIOD,size);
		size = addColIfAbsent(DefaultField.RequireField.TOLER_OF_FORWARD,size);
		size = addColIfAbsent(DefaultField.RequireField.TOLER_OF_DELAY,size);
		size = addColIfAbsent(DefaultField.RequireField.PLANMODE,size);

		size = addColIfAbsent(DefaultField.RequireField.DEMANDMERGERULE,size);
		size = addColIfAbsent(DefaultField.RequireField.EXCEPTIONMESSAGE,size);
		size = addColIfAbsent(DefaultField.RequireField.EXCEPTIONNUMBER,size);
		size = addColIfAbsent(DefaultField.RequireField.REQUIREOPERAOTR,size);
		//是否是合并的需求，在跳转供应时只替换分配不替换需求
		size = addColIfAbsent(DefaultField.RequireField.__IS_MERGE_,size);
        size = addColIfAbsent(DefaultField.RequireField.__MERGE_REQBILL_NUM_,size);
        size = addColIfAbsent(DefaultField.RequireField.__MERGE_REQBILL_ID_,size);
        size = addColIfAbsent(DefaultField.RequireField.__MERGE_REQBILL_ENTRYID_,size);
        size = addColIfAbsent(DefaultField.RequireField.__MERGE_REQBILL_ENTRYSEQ_,size);
        size = addColIfAbsent(DefaultField.RequireField.__MERGE_REQQTY_,size);
        //货源网络
        size = addColIfAbsent(DefaultField.RequireField.SUPPLY_NETWORK,size);

		//需求供应策略
		size = addColIfAbsent(DefaultField.RequireField.DEMAND_SUPPLY_STRATEGY,size);
		//供应策略
		size = addColIfAbsent(DefaultField.RequireField.SUPPLY_STRATEGY,size);
		//需求的物料计划创建组织
		requireDatas.getColIdx().put(DefaultField.RequireField.MATERIALPLAN_CREATEORG.getName(),size++);
		//物料计划信息id
		requireDatas.getColIdx().put(DefaultField.RequireField.MATERIALMFTINFO.getName(),size++);
		// The direct puts in this group and the groups below always advance size, with no check
		// for an existing name.
		requireDatas.getColIdx().put(DefaultField.RequireField.MFTVERSION.getName(),size++);
		//物料分配中的参数
		requireDatas.getColIdx().put(DefaultField.RequireField.REORDERPOINT.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.MAX.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.MIN.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.ISSTOCKALLOT.getName(),size++);


		requireDatas.getColIdx().put(DefaultField.RequireField.__PLAN_TAG__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__MATERIALPLAN__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDMATERIALPLAN__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__PLAN_USER__.name(),size++);
		return size;
	}
	
	/**
	 * Columns the substitute-part calculation reads and writes.
	 */
	private int initReplaceColIdx(int size){
		//计算替代件相关的列表头栏位
		size = addColIfAbsent(DefaultField.RequireField.REPLACEPLAN,size);
		size = addColIfAbsent(DefaultField.RequireField.ISREPLACEPLANMM,size);
		size = addColIfAbsent(DefaultField.RequireField.ISREPLACE,size);
		size = addColIfAbsent(DefaultField.RequireField.REPLACEPRIORITY,size);
		size = addColIfAbsent(DefaultField.RequireField.REPLACESTRA,size);
		size = addColIfAbsent(DefaultField.RequireField.REPLACEMETHOD,size);
		size = addColIfAbsent(DefaultField.RequireField.ISRATIOSPLIT,size);
		size = addColIfAbsent(DefaultField.RequireField.REPLACERATIO,size);
		size = addColIfAbsent(DefaultField.RequireField.ISBYQTY,size);
		size = addColIfAbsent(DefaultField.RequireField.CPSREPLACETYPE,size);
		size = addColIfAbsent(DefaultField.RequireField.BENCHMARK,size);
		size = addColIfAbsent(DefaultField.RequireField.GROUPREPCLASS,size);
		size = addColIfAbsent(DefaultField.RequireField.REPLACEGROUP,size);
		size = addColIfAbsent(DefaultField.RequireField.ISJUMPSUPPLY,size);
		size = addColIfAbsent(DefaultField.RequireField.__BENCHMARK_STRUCT__,size);
		size = addColIfAbsent(DefaultField.RequireField.__BENCH_OLD_MATERIAL__,size);
		//是否是整单（行）替换：true标识整单（行）替换，false标识单行替换
		size = addColIfAbsent(DefaultField.RequireField.ISDEPENTREQ,size);

		// Internal keys linking substitute and benchmark rows to their parent demand rows.
		requireDatas.getColIdx().put(DefaultField.RequireField.__REPLACE_KEY__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__PARENT_REPLACE_KEY__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__MAIN_REPLACE_RATIO__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName(),size++);
		
		requireDatas.getColIdx().put(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__BENCHMARK_REQUIRE_KEY__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__BENCHMARK_SUB_REQUIRE_KEY__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__BENCHMARK_CHILD_REQUIRE_KEY__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__BALANCE_CALC_SEQ__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__BENCH_TYPE__.getName(),size++);
        requireDatas.getColIdx().put(DefaultField.RequireField.__REPLACE_MATERIAL__.name(),size++);
        requireDatas.getColIdx().put(DefaultField.RequireField.__REPLACE_QTY__.name(),size++);
        return size;
	}
	
	/**
	 * Demand details such as names, storage org and supplier, plus matching flags. PRODUCT and
	 * ISVARIANT go through addColIfAbsent, so a register field of the same name keeps its earlier
	 * position.
	 */
	private int initRequireInfoColIdx(int size){
		size = addColIfAbsent(DefaultField.RequireField.BILL_ENTITY,size);
		size = addColIfAbsent(DefaultField.RequireField.__ISONWORK__,size);
		size = addColIfAbsent(DefaultField.RequireField.ADJUST_SOURCE_BILLNO,size);
		size = addColIfAbsent(DefaultField.RequireField.DEPEND_SOURCE_BILLNO,size);
		size = addColIfAbsent(DefaultField.RequireField.MATERIALNAME,size);
		size = addColIfAbsent(DefaultField.RequireField.MATERIALNUMBER,size);
		//主组织和生产组织名称
		size = addColIfAbsent(DefaultField.RequireField.PRODUCTORGNAME,size);
		size = addColIfAbsent(DefaultField.RequireField.PRODUCTORGNUMBER,size);
		size = addColIfAbsent(DefaultField.RequireField.INVALIDDATE,size);
		
		//安全库存影响的列
		size = addColIfAbsent(DefaultField.RequireField.SAFEINVTYPE,size);
		size = addColIfAbsent(DefaultField.RequireField.SAFEINVDAYS,size);

		//组件按照子项物料汇总
		size = addColIfAbsent(DefaultField.RequireField.ISAUXPTYGROUP,size);
		//辅助属性的值存放到计划订单上
		size = addColIfAbsent(DefaultField.RequireField.MATERIALFLEXPROPS,size);
		//不同辅助属性的信息，闭环匹配
		size = addColIfAbsent(DefaultField.RequireField.FLEXMETRICID,size);
		size = addColIfAbsent(DefaultField.RequireField.FLEXMETRICVALUE,size);

		//注册方案的上级方案不相关字段
		size = addColIfAbsent(DefaultField.RequireField.__ISDEPENDENT__,size);
		size = addColIfAbsent(DefaultField.RequireField.PRODUCT,size);

		size = addColIfAbsent(DefaultField.RequireField.ISDEPENDENT,size);
		//允许删除字段
		size = addColIfAbsent(DefaultField.RequireField.ALLOWDROP,size);
		size = addColIfAbsent(DefaultField.RequireField.ISVARIANT,size);
		//入库组织，仓库，货主
		size = addColIfAbsent(DefaultField.RequireField.IN_STORAGE_ORG,size);
		size = addColIfAbsent(DefaultField.RequireField.IN_STORAGE_WAREHOUSE,size);
		size = addColIfAbsent(DefaultField.RequireField.IN_STORAGE_SHIPPING,size);
		size = addColIfAbsent(DefaultField.RequireField.TOP_REQUIRE_DATE,size);
		size = addColIfAbsent(DefaultField.RequireField.PLANSCOPE,size);

		size = addColIfAbsent(DefaultField.RequireField.SUPPLIER,size);

		// The four supplier-side columns after SUPPLIER are always appended.
		requireDatas.getColIdx().put(DefaultField.RequireField.DEMAND_PLANMODE.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLIER_ORG.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLIER_WAREHOUSE.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLIER_SHIPPING.getName(),size++);
		return size;
	}
	
	/**
	 * Columns filled from BOM rows when demand is exploded; only __BOM_VERSION__ can reuse an
	 * existing column.
	 */
	private int initFromBomColIdx(int size){
		//从bom中， 初始化的bom行的相关信息
		size = addColIfAbsent(DefaultField.RequireField.__BOM_VERSION__,size);
		requireDatas.getColIdx().put(DefaultField.RequireField.__COPTYPE__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__COPOPERATION__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDVALIDDATE__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDINVALIDDATE__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__ENTRYAUXPROPERTY__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__REMARK__.name(),size++);
		//bom 中的子项类型，子项数量类型，子项分子，分母，子项用量(分子和分母的比)，子项损耗率，子项生产类型
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDTYPE__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDAMTTYPE__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDNUMERATOR__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDDENOMINATOR__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDQTY__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDSCRAPRATE__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDSUPPLYTYPE__.name(),size++);
		//bom id
		requireDatas.getColIdx().put(DefaultField.RequireField.__BOMID__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__PARENT_BOMID__.name(),size++);
		//bom行的报废率，动态报废率，固定损耗
		requireDatas.getColIdx().put(DefaultField.RequireField.__SCRAPRATIO__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__FIXSCRAP__.name(),size++);
		//动态损耗率公式，前置期
		requireDatas.getColIdx().put(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__LEADTIME__.name(),size++);

		//bom行是否可展开
		requireDatas.getColIdx().put(DefaultField.RequireField.__IS_EXPANDABLE__.name(),size++);
		//真实上级要料方物料
		requireDatas.getColIdx().put(DefaultField.RequireField.__REAL_PARENT_MATERIAL__.name(),size++);
		//所属替代结构
		requireDatas.getColIdx().put(DefaultField.RequireField.__REPLACE_STRUCT__.name(), size++);
		//上级来源物料
		requireDatas.getColIdx().put(DefaultField.RequireField.__PARENT_MATERIAL__.name(), size++);
		//上级物料的BOM编码
		requireDatas.getColIdx().put(DefaultField.RequireField.PARENT_BOMNUMBER.name(), size++);
		//bom分录id
		requireDatas.getColIdx().put(DefaultField.RequireField.__BOM_ENTRYID__.name(), size++);
		//子件是否关键件
		requireDatas.getColIdx().put(DefaultField.RequireField.__EXIST_KEYPART__.getName(),size++);
		//bomidx
		requireDatas.getColIdx().put(DefaultField.RequireField.__BOM_IDX__.getName(),size++);
		return size;
	}
	
	/**
	 * Columns for dates, priority, source model and matching flags, all appended without an
	 * existence check.
	 */
	private int initModuleColIdx(int size){
		//标签页对应的列
		requireDatas.getColIdx().put(DefaultField.RequireField._LAST_DATE_.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__START_DATE__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__END_DATE__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__PRIORITY_LEVEL__.name(),size++);
		//来源的模型的编码
		requireDatas.getColIdx().put(DefaultField.CommonField.__MODEL_NUMBER__.name(), size++);
		//来源的模型
		requireDatas.getColIdx().put(DefaultField.CommonField.__MODEL_ID__.name(), size++);
		
		//需求行被供应数量
		requireDatas.getColIdx().put(DefaultField.RequireField.__SUPPLY_QTY__.name(), size++);
		//真实需求量
		requireDatas.getColIdx().put(DefaultField.RequireField.__REAL_QUATA__.name(), size++);
		
		//原始需求的日期
		requireDatas.getColIdx().put(DefaultField.RequireField.__SRC_DATE__.name(), size++);
		
		//需求来源字段
		requireDatas.getColIdx().put(DefaultField.RequireField.__REQUIRE_SOURCE__.name(), size++);
		//来源和组织链条
		requireDatas.getColIdx().put(DefaultField.RequireField.__REQUIRE_ORG_CHAIN__.name(), size++);
		
		//计划订单日期
		requireDatas.getColIdx().put(DefaultField.RequireField.__ORDER_DATE__.name(), size++);
		//初始需求日期
		requireDatas.getColIdx().put(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.name(), size++);
		//是否追踪匹配，是否wbs匹配，是否项目匹配
		requireDatas.getColIdx().put(DefaultField.RequireField.IS_TRACK_MATCH.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.IS_WBS_MATCH.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.IS_PROJECT_MATCH.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.INV_IS_TRACK_MATCH.getName(),size++);
		//供应追踪号，供应wbs，供应辅助属性
		requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLY_TRACKNUMBER.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLY_WBS.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLY_MATERIALFLEXPROPS.getName(),size++);
		//标记物料配额指定的供应商
		requireDatas.getColIdx().put(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName(),size++);
		return size;
	}
	
	/**
	 * Batch policy columns that infoToRequireMap and updateRowDataBatchPolicyInfo fill from
	 * material plan data.
	 */
	private int initBatchPolicyColIdx(int size){
		//展开批量策略的列信息
		size = addColIfAbsent(DefaultField.RequireField.DYNAMICBATCH,size);
		requireDatas.getColIdx().put(DefaultField.RequireField.BATCHPOLICY.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.BATCHINCQTY.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.BATCHINCREMENT.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.MINBATCHQTY.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.MAXBATCHQTY.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.PARTITIONQTY.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.FIXEDPERIOD.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.DYNAMICCYCLE.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SPECIFIEDPERIOD.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SEPARATORSYMBOL.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.INTERVALPERIOD.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__PO_ID__.getName(),size++);
		
		//批量策略中，所涉及的需求合并的来源
		requireDatas.getColIdx().put(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),size++);
		
		requireDatas.getColIdx().put(DefaultField.RequireField.SUPLEADDAY.getName(),size++);
		return size;
	}
	
	/**
	 * Cross-organisation, reservation and originating-bill columns, appended last.
	 */
	private int initOtherColIdx(int size){
		requireDatas.getColIdx().put(DefaultField.RequireField.__ORIGIN_REQUIRE_ORG__.getName(),size++);
		//内部跨组织相关的字段
		requireDatas.getColIdx().put(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), size++);
        requireDatas.getColIdx().put(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName(), size++);
        requireDatas.getColIdx().put(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName(), size++);
        requireDatas.getColIdx().put(DefaultField.RequireField.__IS_SUB_INTERNAL_.getName(), size++);
        requireDatas.getColIdx().put(DefaultField.RequireField.__INTERNAL_SURPLUS_QTY__.getName(), size++);
        requireDatas.getColIdx().put(DefaultField.RequireField.__INTERNAL_OCCUPY_SUPPLY__.getName(), size++);

        //预留相关字段
        requireDatas.getColIdx().put(DefaultField.RequireField.RESERVEDTYPE.getName(),size++);
        requireDatas.getColIdx().put(DefaultField.RequireField.RESERVE_BILLNO.getName(),size++);
        requireDatas.getColIdx().put(DefaultField.RequireField.RESERVE_BILLID.getName(),size++);
        requireDatas.getColIdx().put(DefaultField.RequireField.RESERVE_BILLENTRYID.getName(),size++);
        requireDatas.getColIdx().put(DefaultField.RequireField.RESERVE_BILLENTRYSEQ.getName(),size++);
		//原始单据信息
		requireDatas.getColIdx().put(DefaultField.RequireField.ORIGIN_BILLENTITY.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.ORIGIN_BILLID.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.ORIGIN_BILLNUMBER.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.ORIGIN_BILLENTRYID.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.ORIGIN_BILLENTRYSEQ.getName(),size++);
        return size;
	}

	
	/**
	 * Adds the column at position size and returns size + 1. If the name is already present, it
	 * returns size unchanged, so no position is consumed. For example, with size 10 and
	 * MATERIALATTR already at 2, the result is 10 and MATERIALATTR stays at 2.
	 */
	private int addColIfAbsent(DefaultField.RequireField field,int size){
		if(!requireDatas.getColIdx().containsKey(field.getName())){
			requireDatas.getColIdx().put(field.getName(),size++);
		}
		return size;
	}
	
	/**
	 * Declares the value type expected for each required column. DATE is declared as Long, not
	 * Date.
	 */
	private void initNotNullableColMap(){
		requireDatas.getNotNullableColMap().put(DefaultField.RequireField.MATERIAL.getName(),Long.class);
		requireDatas.getNotNullableColMap().put(DefaultField.RequireField.BILLID.getName(),Long.class);
		requireDatas.getNotNullableColMap().put(DefaultField.RequireField.QTY.getName(),BigDecimal.class);
		requireDatas.getNotNullableColMap().put(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(),Long.class);
		requireDatas.getNotNullableColMap().put(DefaultField.RequireField.DATE.getName(),Long.class);
	}
	
	/**
	 * Takes effect only when the plan parameter ismtomarginconsume converts to true; otherwise no
	 * mapping is touched.
	 */
	private void isExclusiveMaterialConsumption(List<FieldMapping> r2slist){
		PlanModel planModel = env.getService(PlanModel.class);
		Boolean ismtomarginconsume = MPSUtil.convert(planModel.getPlanDataByParam("ismtomarginconsume"),Boolean.FALSE);
		if(!ismtomarginconsume) return; //未设置 -> 不启用物料定向消耗
		// Exact string comparison against the mapping's from field, so only mappings whose source
		// field equals one of these three names are flagged.
		List<String> fields = new ArrayList<>(3);
		fields.add(DefaultField.RequireField.PROJECTNUMBER.getName());
		fields.add(DefaultField.RequireField.WBS.getName());
		fields.add(DefaultField.RequireField.TRACKNUMBER.getName());
		for(FieldMapping r2smap:r2slist){
			final String field = r2smap.getFrom();
			if(!fields.contains(field)) continue;
			// Mutates the shared FieldMapping object; the result is visible through r2s,
			// r2sNoFlex, r2sByFlex and r2sHavSNullValueMatch.
			r2smap.setNullValueMatch(true);
		}
	}
	
	/**
	 * Builds a synthetic convert type "5" mapping from the plan's combination dimensions, or
	 * returns null when that feature is off.
	 */
	@SuppressWarnings("rawtypes")
	private FieldMapping addGroupMatchDim() {
		PlanModel planModel = env.getService(PlanModel.class);
		Object combiznationdim = planModel.getPlanDataByParam("combiznationdim");
		// Both the enable flag and the dimension data must be present.
		if (!isCombinationDimEnabled(planModel, combiznationdim)) return null;
		FieldMapping mapping = createBaseFieldMapping();
		// buildFlexMetricExpression always returns a builder, so in practice only a disabled
		// feature produces null.
		StringBuilder expr = buildFlexMetricExpression(combiznationdim);
		if (expr == null) return null;
		return parseAndValidateMapping(mapping, expr);
	}
	
	private boolean isCombinationDimEnabled(PlanModel planModel, Object combiznationdim) {
		// A missing flag converts to false.
		Boolean iscombiznationdim = MPSUtil.convert(planModel.getPlanDataByParam("iscombiznationdim"), Boolean.FALSE);
		return iscombiznationdim && combiznationdim != null;
	}
	
	/**
	 * The from and to fields are the uppercased FLEXMETRICID names of the demand and supply sides.
	 * Type "5" is the same marker that findFlexMapping and getR2s rely on.
	 */
	private FieldMapping createBaseFieldMapping() {
		FieldMapping mapping = new FieldMapping();
		String dest = DefaultField.RequireField.FLEXMETRICID.getName();
		String supplyDest = DefaultField.SupplyField.FLEXMETRICID.getName();
		mapping.setFrom(dest.toUpperCase());
		mapping.setTo(supplyDest.toUpperCase());
		mapping.setConverttype("5");
		return mapping;
	}
	
	@SuppressWarnings("rawtypes")
	private StringBuilder buildFlexMetricExpression(Object combiznationdim) {
		// Keeps only the last dotted segment of the field name; a name without dots is used as is.
		String dest = DefaultField.RequireField.FLEXMETRICID.getName();
		if (dest.contains(".")) {
			String[] splits = dest.split("[.]");
			dest = splits[splits.length - 1];
		}

		// Builds a quoted formula such as "ElasticMetricCmp(@requireData.#X, @supplyData.#X,
		// ['A','B'], '-')", where X is that segment and A and B are dimension numbers.
		// getMetricFlexValues later reads the bracketed list back.
		StringBuilder expr = new StringBuilder("\"ElasticMetricCmp(@requireData.");
		expr.append('#').append(dest).append(", @supplyData.").append('#').append(dest).append(", [");
		appendCombinationDimValues(expr, combiznationdim);
		expr.append("], '-')\"");
		return expr;
	}
	
	@SuppressWarnings("rawtypes")
	private void appendCombinationDimValues(StringBuilder expr, Object combiznationdim) {
		// Anything other than a DynamicObjectCollection leaves the brackets empty.
		if (!(combiznationdim instanceof DynamicObjectCollection)) {
			return;
		}
		DynamicObjectCollection combiznations = (DynamicObjectCollection) combiznationdim;
		// Rows that are null, or that have no fbasedataid, are skipped. A comma is written after
		// every entry except the one at the last index, so two numbers give 'A','B'.
		for (int index = 0; index < combiznations.size(); index++) {
			DynamicObject combiznation = combiznations.get(index);
			if (combiznation == null) continue;
			DynamicObject dynamicObject = combiznation.getDynamicObject("fbasedataid");
			if (dynamicObject == null) continue;
			String number = dynamicObject.getString("number");
			if (index < combiznations.size() - 1) {
				expr.append("'").append(number).append("'").append(',');
			} else {
				expr.append("'").append(number).append("'");
			}
		}
	}
	
	/**
	 * Stores the raw expression as the formula value and parses the Java-unescaped text. Any parse
	 * message aborts construction with MPSBizException.
	 */
	private FieldMapping parseAndValidateMapping(FieldMapping mapping, StringBuilder expr) {
		StringBuilder message = new StringBuilder();
		String condition = expr.toString();
		mapping.setFormulaValue(condition);
		// The builder wraps the formula in literal double quotes; unescaping handles Java escape
		// sequences before the text is parsed.
		if (StringUtils.isNotEmpty(condition))
			condition = StringEscapeUtils.unescapeJava(condition);
		MPSUtil.parseFormula(mapping, condition, message);
		// The unescaped text is what processFlexMapping passes to getMetricFlexValues.
		mapping.setFlexMetricValue(condition);
		if (message.length() > 0)
			throw new MPSBizException(Errors.getParseRelationFailed(), message);
		return mapping;
	}
	
	/**
	 * description:得到需求转bom的对应关系
	 * @param fromFields
	 * @return
	 */
	private List<FieldMapping> checkB2RModelRelation(Set<String> fromFields){
		// Returns null when the register has no demand-to-BOM transfer.
		DynamicObject bomModel = requireModel.getDynamicObject("relativetransfer");
		if(bomModel==null) return null;
		// Reloads the transfer as mrp_billfieldtransfer by id to read its entry rows.
		bomModel = BusinessDataServiceHelper.loadSingle(bomModel.get("id"),"mrp_billfieldtransfer");
		DynamicObjectCollection relations = bomModel.getDynamicObjectCollection("entryentity");
		return this.buildModelRelation(relations,fromFields, false);
	}
	
	/**
	 * description:得到需求单转计划订单的对应关系
	 * @param fromFields
	 * @return
	 */
	private List<FieldMapping> checkOutputModelRelation(Set<String> fromFields){
		// Without an output mapping the model falls back to the default demand-bill model entity
		// and an empty mapping list, never null.
		if (requireModel.get("outputmapping") == null){
			requireBillModelEntity = "mrp_demandbill_model_inh";
			return new ArrayList<FieldMapping>();
		}
		
		DynamicObject outputModel = requireModel.getDynamicObject("outputmapping");
		outputModel = BusinessDataServiceHelper.loadSingle(outputModel.get("id"),"mrp_billfieldtransfer");
		// The source bill of the output transfer decides which entity getRequireBillModelEntity
		// reports.
		requireBillModelEntity = outputModel.getString("srcbill.id");
		DynamicObjectCollection relations = outputModel.getDynamicObjectCollection("entryentity");
		return this.buildModelRelation(relations,fromFields,true);
	}
	


	public List<FieldMapping> getR2b() {
		return r2b;
	}
	
	


	/**
	 * Null means not computed yet; r2sHavSNullValueMatch fills it on first call and then keeps it.
	 */
	private Boolean isNullValueMatch = null;
	
	
	/**
	 * True when any mapping returned by getR2s() (the non-flex list) has null-value matching on.
	 * The answer is computed once; changes to the mappings made later are not seen.
	 */
	public boolean r2sHavSNullValueMatch() {
		if(isNullValueMatch==null) {
			isNullValueMatch = false;
			List<FieldMapping> fieldMappings = this.getR2s();
			for (FieldMapping mapping : fieldMappings) {
				if(mapping.isNullValueMatch()) {
					isNullValueMatch = true;
					break;
				}
			}
		}
		
		return isNullValueMatch;
	}

	/**
	 * Same as getR2s(false), so it always returns r2sNoFlex.
	 */
	public List<FieldMapping> getR2s() {
		return getR2s(false);
	}

	/**
	 * The flex list is used only for dependent demand and only when it holds mappings; otherwise
	 * the non-flex list is returned.
	 */
	public List<FieldMapping> getR2s(boolean isDepentReq) {
		if(isDepentReq&&!r2sByFlex.isEmpty())
			return r2sByFlex;
		else
			return r2sNoFlex;
	}

	/**
	 * 解析需求中的辅助属性
	 * @param flexMetricValue 算法需求中属性
	 * @return 方括号内所列的全部编码
	 */
	public Set<String> getMetricFlexValues(String flexMetricValue) {
		// Returns an empty set for an empty input or when either bracket is missing. Otherwise it
		// takes the text between the first '[' and the first ']', splits it on commas, and drops
		// the first and last character of each non-blank piece. For example, "...['A','B'], '-')"
		// gives {"A","B"}. Each piece is therefore expected to be quoted, with no padding.
		Set<String> billNos = new HashSet<>(16);
		if (StringUtils.isEmpty(flexMetricValue))
			return billNos;
		// Only the first bracket pair is read; later brackets are ignored.
		int startIndex = flexMetricValue.indexOf("[");
		int endIndex = flexMetricValue.indexOf("]");
		if (startIndex == -1 || endIndex == -1)
			return billNos;
		String value = flexMetricValue.substring(startIndex + 1, endIndex);
		String[] nums = value.split("[,]");
		for (String num : nums) {
			if (kd.bos.dataentity.utils.StringUtils.isNotBlank(num)){
				// Drops the enclosing single quotes.
				String billNo = num.substring(1,num.length()-1);
				billNos.add(billNo);
			}
		}
		return billNos;
	}

	public boolean isByFlex() {
		return isByFlex;
	}

	public Set<String> getMaterialFlexNos() {
		return materialFlexNos;
	}
	
	public List<FieldMapping> getOutputMapping(){
		return this.outputMapping;
	}

	public String getRequireBillModelEntity() {
		return this.requireBillModelEntity;
	}

	public String getOutputType() {
		return this.outputEntity;
	}

	public boolean isPlanOrderExtendEntity() {
		return isPlanOrderExtendEntity;
	}
	
	public String getOutputCollaborativeorder() {
		return this.outputCollaborativeorder;
	}

	/**
	 * Fills material plan data into every row of the table in one pass. Rows are looked up by
	 * material, supply org, entry require type and production org, and each found info map is
	 * converted and applied through the anonymous applier.
	 */
	@SuppressWarnings("rawtypes")
    public void loadRequireMaterialExtProps(){
		// Refers to the same table object as the field; the local exists so the anonymous class
		// can capture it.
		RequirementDataTable requireDatas = getTable();
		// Plan infos must be initialised before loadMaterialPlanInfo reads them.
		initMaterialPlanInfos();
		// toMap turns one plan info into column values; apply writes the collected values per row
		// index back into the table.
		MPSDefaultEnv.IMaterialPlanInfoApply applier = new MPSDefaultEnv.IMaterialPlanInfoApply() {
			@Override
			public HashMap<String, Object> toMap(Map<String, Object> info) {
				return infoToRequireMap(info);
			}
			@Override
			public void apply(Map<Integer, Map<String, Object>> colVals) {
				requireDatas.applyColValues(colVals);
			}
		};
		loadMaterialPlanInfo(requireDatas, DefaultField.RequireField.MATERIAL.getName()
                , DefaultField.RequireField.SUPPLYORGUNIT.getName()
                ,DefaultField.RequireField.ENTRYREQUIRETYPE.getName()
                ,DefaultField.RequireField.PRODUCTIONORGUNIT.getName(),applier);
	}
	
	/**
	 * Adds nothing to the superclass behaviour; it only delegates.
	 */
	@Override
	protected void colValPut(Map<Integer, Map<String, Object>> colVals,int i, MPSDefaultEnv.IMaterialPlanInfoApply applier, Map<String, Object> info) {
		super.colValPut(colVals, i, applier, info);
	}
	
	
	
	/**
	 * Converts one material plan info into column values, using the same source keys as the
	 * single-row update path but with typed MPSUtil conversions. Four helpers fill the map, each
	 * covering one group of columns.
	 */
	@SuppressWarnings("rawtypes")
	public HashMap<String,Object> infoToRequireMap(Map<String, Object> info){
		HashMap<String,Object> ret = new HashMap<>();
		putBaseInfoToMap(ret,info);
		putLeadTimeInfoToMap(ret,info);
		putAdjustInfoToMap(ret,info);
		putBatchPolicyInfoToMap(ret,info);
		return ret;
	}
	
	@SuppressWarnings("rawtypes")
	private void putBaseInfoToMap(HashMap<String,Object> ret, Map<String, Object> info) {
		// Values are converted to int, long, string or BigDecimal here, whereas the single-row
		// updateRowDataBaseInfo writes most of them raw.
		ret.put(DefaultField.RequireField.MATERIALATTR.getName(), MPSUtil.getInt(info, "materialattr"));
		ret.put(DefaultField.RequireField.__MATERIALPLAN__.getName(), MPSUtil.getLong(info, "id"));
		ret.put(DefaultField.RequireField.MATERIALPLAN_CREATEORG.getName(), MPSUtil.getLong(info, "createorg"));
		ret.put(DefaultField.RequireField.SUPPLY_NETWORK.getName(),info.get("supplynetwork"));
		
		ret.put(DefaultField.RequireField.LEADTYPE.getName(), MPSUtil.getString(info, "leadtimetype"));
		ret.put(DefaultField.RequireField.DYNAMICBATCH.getName(),MPSUtil.getBigDecimal(info, "changebatch"));
		
		ret.put(DefaultField.RequireField.YIELD.getName(), MPSUtil.getBigDecimal(info, "yield"));
		ret.put(DefaultField.RequireField.__PLAN_TAG__.getName(),MPSUtil.getLong(info,"plantags"));
		ret.put(DefaultField.RequireField.__CHILDSCRAPRATE__.getName(),MPSUtil.getBigDecimal(info, "wastagerate"));
		ret.put(DefaultField.RequireField.REQUIREOPERAOTR.getName(), MPSUtil.getLong(info, "operator"));
		// The operator id fills both the require operator and the plan user columns.
		ret.put(DefaultField.RequireField.__PLAN_USER__.getName(), MPSUtil.getLong(info, "operator"));
		ret.put(DefaultField.RequireField.PLANMODE.getName(), MPSUtil.getString(info, "planmode"));
		ret.put(DefaultField.RequireField.DEMANDMERGERULE.getName(),MPSUtil.getLong(info, "demandmergerule"));
		// Writes an explicit null so that any default plan strategy already on the row is cleared
		// when values are applied.
		ret.put(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName(),null);
		
	}
	
	/**
	 * Lead times are converted to int, unlike the raw values written by updateRowDataLeadTimeInfo.
	 */
	private void putLeadTimeInfoToMap(HashMap<String,Object> ret, Map<String, Object> info) {
		ret.put(DefaultField.RequireField.FIXEDLEADDAYS.getName(),MPSUtil.getInt(info, "fixedleadtime"));
		ret.put(DefaultField.RequireField.DYNAMICLEADDAYS.getName(),MPSUtil.getInt(info, "changeleadtime"));
		ret.put(DefaultField.RequireField.INSPECTLEADDAYS.getName(),MPSUtil.getInt(info, "inspectionleadtime"));
		ret.put(DefaultField.RequireField.PREPROCESSDAYS.getName(),MPSUtil.getInt(info, "preprocessingtime"));
		ret.put(DefaultField.RequireField.POSTPROCESSDAYS.getName(),MPSUtil.getInt(info, "postprocessingtime"));
	}
	
	@SuppressWarnings("rawtypes")
	private void putAdjustInfoToMap(HashMap<String,Object> ret, Map<String, Object> info) {
		// The adjustment and tolerance values are passed through unconverted, whatever type the
		// info map holds.
		ret.put(DefaultField.RequireField.ADVANCE_ADJUST_PERIOD.getName(),info.get("allowleadtime"));
		ret.put(DefaultField.RequireField.DELAY_ADJUST_PERIOD.getName(),info.get("allowdelayperiod"));
		ret.put(DefaultField.RequireField.TOLER_OF_FORWARD.getName(),info.get("leadadvance"));
		ret.put(DefaultField.RequireField.TOLER_OF_DELAY.getName(),info.get("delaytolerance"));
	}
	
	/**
	 * Batch policy values use the same conversions as updateRowDataBatchPolicyInfo, so both paths
	 * store the same types.
	 */
	private void putBatchPolicyInfoToMap(HashMap<String,Object> ret,Map<String, Object> info) {
		ret.put(DefaultField.RequireField.BATCHPOLICY.getName(),MPSUtil.getString(info, "lotpolicy"));
		ret.put(DefaultField.RequireField.BATCHINCQTY.getName(),MPSUtil.getBigDecimal(info, "batchqty"));
		ret.put(DefaultField.RequireField.BATCHINCREMENT.getName(),MPSUtil.getBigDecimal(info, "batchincrement"));
		ret.put(DefaultField.RequireField.MINBATCHQTY.getName(),MPSUtil.getBigDecimal(info, "minlotsize"));
		ret.put(DefaultField.RequireField.MAXBATCHQTY.getName(),MPSUtil.getBigDecimal(info, "maxlotsize"));
		ret.put(DefaultField.RequireField.PARTITIONQTY.getName(),MPSUtil.getBigDecimal(info, "partitionbase"));
		ret.put(DefaultField.RequireField.FIXEDPERIOD.getName(),MPSUtil.getInt(info, "fixedperiod"));
		ret.put(DefaultField.RequireField.DYNAMICCYCLE.getName(),MPSUtil.getInt(info, "dynamiccycle"));
		ret.put(DefaultField.RequireField.SPECIFIEDPERIOD.getName(),MPSUtil.getLong(info, "specifiedperiod"));
		ret.put(DefaultField.RequireField.SEPARATORSYMBOL.getName(),MPSUtil.getString(info, "separatorsymbol"));
		ret.put(DefaultField.RequireField.INTERVALPERIOD.getName(),MPSUtil.getInt(info, "intervalperiod"));
	
	}

	/**
	 * Resolves rule, dimension and optional custom cycle through the caches, then builds a new
	 * MergeDataTable each call. Tables are not cached; only the loaded records are.
	 */
	public MergeDataTable createMergeTable(String ruleId) {
		DynamicObject rule = loadMergeRule(ruleId);
		DynamicObject mergeDimen = loadMergeDimension(rule);
		// The split batch is read from the rule itself, not from the dimension.
		BigDecimal splitBatch = rule.getBigDecimal("splitbatch");
		// 创建mergeDataTable
		MergeDataTable mergeDataTable = buildMergeDataTable(mergeDimen, splitBatch);
		// 设置其他属性
		setMergeTableProperties(mergeDataTable, rule);
		// 加载周期合并数据
		loadChooseCycleData(mergeDataTable, rule);
		return mergeDataTable;
	}
	
	/**
	 * @description:加载合并规则
	 * @param ruleId
	 * @return DynamicObject
	 */
	private DynamicObject loadMergeRule(String ruleId) {
		// The cache key is the string form of the id, so "12" and 12 share one entry. A cached
		// value is reused for the lifetime of this model.
		DynamicObject rule = mergeRuleCache.get(String.valueOf(ruleId));
		if (rule == null) {
			rule = reloadDataById("mpdm_mergerule", ruleId);
			mergeRuleCache.put(String.valueOf(ruleId), rule);
		}
		return rule;
	}
	
	/**
	 * @description:加载合并维度
	 * @param rule
	 * @return DynamicObject
	 */
	private DynamicObject loadMergeDimension(DynamicObject rule) {
		// Takes only the id from the rule's dimension reference, then swaps in the fully loaded
		// dimension from the cache or the database.
		DynamicObject mergeDimen = rule.getDynamicObject("mergedimen");
		Long mdId = mergeDimen.getLong("id");
		mergeDimen = mergeDimenCache.get(String.valueOf(mdId));
		if (mergeDimen == null) {
			mergeDimen = reloadDataById("mpdm_mergedimension", mdId);
			mergeDimenCache.put(String.valueOf(mdId), mergeDimen);
		}
		return mergeDimen;
	}
	
	/**
	 * @description:构建mergeDataTable
	 * @param mergeDimen
	 * @param splitBatch
	 * @return MergeDataTable
	 */
	private MergeDataTable buildMergeDataTable(DynamicObject mergeDimen, BigDecimal splitBatch) {
		// Each dimension entry contributes one merge field, in entry order.
		DynamicObjectCollection entrys = mergeDimen.getDynamicObjectCollection("entryentity");
		MergeDataTable mergeDataTable = new MergeDataTable();
		mergeDataTable.setSplitBatch(splitBatch);
		List<String> mergeFields = mergeDataTable.getMergeFields();
		for (DynamicObject entry : entrys) {
			// Uppercased so the field matches the uppercased column names.
			String identif = entry.getString("attridentif").toUpperCase();
			mergeFields.add(identif);
		}
		return mergeDataTable;
	}
	
	/**
	 * @description:设置其他属性
	 * @param mergeDataTable
	 * @param rule
	 */
	private void setMergeTableProperties(MergeDataTable mergeDataTable, DynamicObject rule) {
		mergeDataTable.setCycleType(rule.getString("cycletype"));
		mergeDataTable.setDynamicCycle(rule.getInt("dynamiccycle"));
		mergeDataTable.setFixedCycle(rule.getInt("fixedcycle"));
		mergeDataTable.setDateOffsetDay(rule.getInt("date_offsetday"));
		mergeDataTable.setMergeType(rule.getString("mergetype"));
		// Rules whose type lacks is_require_source are treated as false instead of failing.
		boolean isRequireSource = rule.containsProperty("is_require_source") && rule.getBoolean("is_require_source");
		mergeDataTable.setRequireSource(isRequireSource);
	}
	
	/**
	 * @description:加载自定义周期合并数据
	 * @param mergeDataTable
	 * @param rule
	 */
	private void loadChooseCycleData(MergeDataTable mergeDataTable, DynamicObject rule) {
		// A rule without a custom cycle leaves the table's cycle list as it was created.
		DynamicObject chooseCycle = rule.getDynamicObject("choosecycle");
		if (chooseCycle == null) {
			// 如果没有选择自定义周期合并，这里chooseCycle是null
			return;
		}
		// Like the dimension, the cycle is keyed by its id and reloaded in full once, then served
		// from mergeCycleCache.
		Long cycleId = chooseCycle.getLong("id");
		chooseCycle = mergeCycleCache.get(String.valueOf(cycleId));
		if (chooseCycle == null) {
			chooseCycle = reloadDataById("mpdm_mergecycle", cycleId);
			mergeCycleCache.put(String.valueOf(cycleId), chooseCycle);
		}
		List<ChooseCycleData> cycleDatas = mergeDataTable.getChooseCycleDatas();
		DynamicObjectCollection collection = chooseCycle.getDynamicObjectCollection("entryentity");
		// One ChooseCycleData per entry, in entry order, carrying its start, end and merge dates.
		for (DynamicObject entry : collection) {
			Date startDate = entry.getDate("entrystartdate");
			Date endDate = entry.getDate("entryenddate");
			Date mergeDate = entry.getDate("entrymergedate");
			cycleDatas.add(new ChooseCycleData(startDate, endDate, mergeDate));
		}
	}
	
	//缓存计算过程中用到的合并规则相关的数据，map的key为mpdm_mergerule.id
	private Map<String, DynamicObject> mergeRuleCache = new HashMap<>();
	/**
	 * Dimensions cached by mpdm_mergedimension id, kept for the lifetime of this model.
	 */
	private Map<String, DynamicObject> mergeDimenCache = new HashMap<>();
	/**
	 * Custom merge cycles cached by mpdm_mergecycle id; the getters below expose these live maps.
	 */
	private Map<String, DynamicObject> mergeCycleCache = new HashMap<>();

	public Map<String, DynamicObject> getMergeRuleCache() {
		return mergeRuleCache;
	}

	public Map<String, DynamicObject> getMergeDimenCache() {
		return mergeDimenCache;
	}

	public Map<String, DynamicObject> getMergeCycleCache() {
		return mergeCycleCache;
	}

	/**
	 * Defaults to ignoreException true, so a row with no plan info is left unchanged with no error
	 * recorded.
	 */
	@SuppressWarnings("rawtypes")
    public void loadRequireMaterialExtProps(RequireRowData rowData) {
		loadRequireMaterialExtProps(rowData,true);
	}
	
	/**
	 * Updates a single row from the material plan info of its material and org. The updates run in
	 * the order base, lead time, adjustment, batch policy, material base and strategy. When no
	 * info exists, the row gets an exception message only if ignoreException is false.
	 */
	@SuppressWarnings("rawtypes")
    public void loadRequireMaterialExtProps(RequireRowData rowData, boolean ignoreException){
		MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		// Plan infos must be initialised before getMaterialPlanInfo is called.
		initMaterialPlanInfos();
		// A missing material becomes the string "null", which is then used as the lookup key.
		String materialId = String.valueOf(rowData.getValue(DefaultField.RequireField.MATERIAL.getName()));
		// The supply org is used when present, otherwise the production org.
		String orgId = getOrgId(rowData);
		
		Map<String,Object> info = planInfo.getMaterialPlanInfo(materialId, orgId);
		if(info!=null){
			//基础信息
			updateRowDataBaseInfo(rowData, info);
			//前置期
			updateRowDataLeadTimeInfo(rowData, info);
			//调整
			updateRowDataAdjustInfo(rowData, info);
			//批量策略
			updateRowDataBatchPolicyInfo(rowData, info);
			//物料基础信息
			updateMaterialBaseInfo(rowData, cacheDatas, materialId);
			//策略信息
			updateManustrategyInfo(rowData, info, materialId, orgId);
		}else if(!ignoreException){
				// Appends the not-found error to the row's exception columns instead of throwing.
				handleMaterialPlanInfoNotFound(rowData);
			}
	}

	private String getOrgId(RequireRowData rowData) {
		// String.valueOf never returns null, so the null check cannot trigger. An absent value
		// shows up as the string "null", which is what sends the lookup to the production org.
		// When both orgs are absent, the result is still "null".
		String orgId = String.valueOf(rowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
		if(orgId == null || "null".equals(orgId)) {
			orgId = String.valueOf(rowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
		}
		return orgId;
	}

	@SuppressWarnings("rawtypes")
	private void updateRowDataBaseInfo(RequireRowData rowData, Map<String, Object> info) {
		rowData.update(DefaultField.RequireField.MATERIALATTR.getName(),info.get("materialattr"));
		rowData.update(DefaultField.RequireField.__MATERIALPLAN__.getName(),info.get("id"));
		rowData.update(DefaultField.RequireField.MATERIALPLAN_CREATEORG.getName(),info.get("createorg"));
		rowData.update(DefaultField.RequireField.SUPPLY_NETWORK.getName(),info.get("supplynetwork"));
		
		rowData.update(DefaultField.RequireField.LEADTYPE.getName(),info.get("leadtimetype"));
		rowData.update(DefaultField.RequireField.DYNAMICBATCH.getName(),info.get("changebatch"));
		rowData.update(DefaultField.RequireField.YIELD.getName(),info.get("yield"));
		rowData.update(DefaultField.RequireField.__PLAN_TAG__.getName(),info.get("plantags"));
		rowData.update(DefaultField.RequireField.__PLAN_USER__.getName(),info.get("operator"));
		// Only the require operator is converted to Long; the other columns here receive the raw
		// info values.
		rowData.update(DefaultField.RequireField.REQUIREOPERAOTR.getName(), MPSUtil.getLong(info, "operator"));
		rowData.update(DefaultField.RequireField.PLANMODE.getName(),info.get("planmode"));
		rowData.update(DefaultField.RequireField.__CHILDSCRAPRATE__.getName(), info.get("wastagerate"));
		rowData.update(DefaultField.RequireField.DEMANDMERGERULE.getName(), info.get("demandmergerule"));
		// Clears any default plan strategy left on the row, matching the null written by
		// putBaseInfoToMap.
		rowData.update(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName(), null);
	}
	
	/**
	 * Raw lead time values, with no int conversion.
	 */
	@SuppressWarnings("rawtypes")
    private void updateRowDataLeadTimeInfo(RequireRowData rowData, Map<String, Object> info) {
		rowData.update(DefaultField.RequireField.FIXEDLEADDAYS.getName(),info.get("fixedleadtime"));
		rowData.update(DefaultField.RequireField.DYNAMICLEADDAYS.getName(),info.get("changeleadtime"));
		rowData.update(DefaultField.RequireField.INSPECTLEADDAYS.getName(),info.get("inspectionleadtime"));
		rowData.update(DefaultField.RequireField.PREPROCESSDAYS.getName(),info.get("preprocessingtime"));
		rowData.update(DefaultField.RequireField.POSTPROCESSDAYS.getName(),info.get("postprocessingtime"));
	}
	
	/**
	 * Adjustment and tolerance values copied as they are.
	 */
	@SuppressWarnings("rawtypes")
    private void updateRowDataAdjustInfo(RequireRowData rowData, Map<String, Object> info) {
		rowData.update(DefaultField.RequireField.ADVANCE_ADJUST_PERIOD.getName(),info.get("allowleadtime"));
		rowData.update(DefaultField.RequireField.DELAY_ADJUST_PERIOD.getName(),info.get("allowdelayperiod"));
		rowData.update(DefaultField.RequireField.TOLER_OF_FORWARD.getName(),info.get("leadadvance"));
		rowData.update(DefaultField.RequireField.TOLER_OF_DELAY.getName(),info.get("delaytolerance"));
	}
	
	/**
	 * Typed conversions, the same as putBatchPolicyInfoToMap.
	 */
	@SuppressWarnings("rawtypes")
    private void updateRowDataBatchPolicyInfo(RequireRowData rowData, Map<String, Object> info) {
		rowData.update(DefaultField.RequireField.BATCHPOLICY.getName(),MPSUtil.getString(info, "lotpolicy"));
		rowData.update(DefaultField.RequireField.BATCHINCQTY.getName(),MPSUtil.getBigDecimal(info, "batchqty"));
		rowData.update(DefaultField.RequireField.BATCHINCREMENT.getName(),MPSUtil.getBigDecimal(info, "batchincrement"));
		rowData.update(DefaultField.RequireField.MINBATCHQTY.getName(),MPSUtil.getBigDecimal(info, "minlotsize"));
		rowData.update(DefaultField.RequireField.MAXBATCHQTY.getName(),MPSUtil.getBigDecimal(info, "maxlotsize"));
		rowData.update(DefaultField.RequireField.PARTITIONQTY.getName(),MPSUtil.getBigDecimal(info, "partitionbase"));
		rowData.update(DefaultField.RequireField.FIXEDPERIOD.getName(),MPSUtil.getInt(info, "fixedperiod"));
		rowData.update(DefaultField.RequireField.DYNAMICCYCLE.getName(),MPSUtil.getInt(info, "dynamiccycle"));
		rowData.update(DefaultField.RequireField.SPECIFIEDPERIOD.getName(),MPSUtil.getLong(info, "specifiedperiod"));
		rowData.update(DefaultField.RequireField.SEPARATORSYMBOL.getName(),MPSUtil.getString(info, "separatorsymbol"));
		rowData.update(DefaultField.RequireField.INTERVALPERIOD.getName(),MPSUtil.getInt(info, "intervalperiod"));
	}
	
	/**
	 * Fills the configuration properties and the variant flag from CacheDatas, keyed by the
	 * material id string.
	 */
	private void updateMaterialBaseInfo(RequireRowData rowData, CacheDatas cacheDatas, String materialId) {
		String configProperties = cacheDatas.getConfigProperties(materialId);
		Boolean isVariant = cacheDatas.getmIsVariantCache(materialId);
		rowData.update(DefaultField.RequireField.CONFIGPROPERTIES.getName(), configProperties);
		rowData.update(DefaultField.RequireField.ISVARIANT.getName(), isVariant);
	}
	
	@SuppressWarnings("rawtypes")
    private void updateManustrategyInfo(RequireRowData rowData, Map<String, Object> info, String materialId, String orgId) {
		// Stays 0 unless the strategy is inherited from the parent, so resolveRequireTypeId
		// ignores it in that case.
		Long parentRequireType = 0L;
		String isEntryManustrategy = MPSUtil.getString(info,"isentrymanustrategy");
		// Starts from the parent row's strategy; a missing value converts to 0.
		Long manustrategy = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.PARENT_STRATEGY.getName()), 0L);
		// When the plan info does not confirm the strategy at the super-parent level, the
		// material's own strategy for this org replaces the parent's. Otherwise the parent's
		// strategy is kept and the parent's require type is also read.
		if(!ManustrategyConfirm.SUPERPARENT.getValue().equals(isEntryManustrategy)) {
			manustrategy = getManustrategyId(env, materialId, orgId);
		}else {
			parentRequireType = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.PARENT_REQUIRETYPE.getName()), 0L);
		}
		
		// The resolved type and the strategy are then written to the row, together with the
		// matching flags of the type.
		Long requireTypeId = resolveRequireTypeId(rowData,parentRequireType, manustrategy);
		applyRequireTypeParams(rowData, requireTypeId, manustrategy);
	}
	
	/**
	 * @description:确定最终的需求类型
	 * @param rowData
	 * @param parentRequireType
	 * @param manustrategy
	 */
	private Long resolveRequireTypeId(RequireRowData rowData, Long parentRequireType, Long manustrategy) {
		// The parent's type is used only when the row has no entry type and the parent has a
		// positive one. For example, an entry type of 0 and a parent type of 42 give 42. A row that
		// already has its own type keeps it; otherwise the type is derived from the strategy.
		Long requireTypeId = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.ENTRYREQUIRETYPE.getName()), 0L);
		if(requireTypeId == 0L && parentRequireType>0L){   //分录需求类型为空且存在上级需求类型
			requireTypeId=parentRequireType;
		}else if(requireTypeId == 0L){
			requireTypeId = getRequireTypeId(manustrategy);
		}
		return requireTypeId;
	}
	
	/**
	 * @description:应用参数
	 * @param rowData
     */
	private void applyRequireTypeParams(RequireRowData rowData, Long requireTypeId, Long manustrategy) {
		// The flags come from the type resolved above. Positions 0, 2, 3 and 4 are read here;
		// position 1 is not used.
		boolean[] param = getRequireTypeParam(env, requireTypeId);
		boolean isTrackMatch = param[0];
		boolean allowdrop = param[2];
		boolean isWbsMatch = param[3];
		boolean isProMatch = param[4];
		
		// The entry require type is written only when the row has none. A row that already has a
		// type keeps it, while its flags are still taken from requireTypeId.
		if(MPSUtil.convert(rowData.getValue(DefaultField.RequireField.ENTRYREQUIRETYPE.getName()), 0L)==0L){
			rowData.update(DefaultField.RequireField.ENTRYREQUIRETYPE.getName(),requireTypeId);
		}
		rowData.update(DefaultField.RequireField.IS_TRACK_MATCH.getName(),isTrackMatch);
		rowData.update(DefaultField.RequireField.IS_WBS_MATCH.getName(), isWbsMatch);
		rowData.update(DefaultField.RequireField.IS_PROJECT_MATCH.getName(), isProMatch);
		rowData.update(DefaultField.RequireField.ALLOWDROP.getName(),allowdrop);
		// Inventory track matching is always switched on, whatever the require type says.
		rowData.update(DefaultField.RequireField.INV_IS_TRACK_MATCH.getName(),true);
		//物料计划策略
		rowData.update(DefaultField.RequireField.PLAN_STRATEGY.getName(), manustrategy > 0L ? manustrategy : null);
	}
	
	/**
	 * @description:处理找不到物料计划信息的情况
	 * @param rowData
	 */
	private void handleMaterialPlanInfoNotFound(RequireRowData rowData) {
		// Takes the not-found message and number from the environment and combines them with any
		// exception already on the row, so earlier errors are kept.
		String errorMsg = ModelUtil.getMaterialNotFoundError(env);
		String errorNumber = ModelUtil.getMaterialNotFoundNumber(env);
		String expMsgFiled = DefaultField.RequireField.EXCEPTIONMESSAGE.getName();
		String expNumFiled = DefaultField.RequireField.EXCEPTIONNUMBER.getName();
		
		errorMsg = MPSUtil.appendExceptionMsg(rowData.getValue(expMsgFiled), errorMsg);
		rowData.update(expMsgFiled, errorMsg);
		errorNumber = MPSUtil.appendExceptionNumber(rowData.getValue(expNumFiled), errorNumber);
		rowData.update(expNumFiled, errorNumber);
	}
	
	/**
	 * Set after the first lookup, so a lookup that finds no plugin is not repeated on every call.
	 */
	private boolean isMatchResolverLoaded=false;//避免重复加载
	private IMPSDataMatchPlugin matchResolver;
	/**
	 * Returns the class configured in the register's matchresolver field if present, otherwise the
	 * extension proxy registered under MPS_DATAMATCH_EXT. The lookup runs at most once per model.
	 */
	public IMPSDataMatchPlugin getMatchResolver() {
		if(isMatchResolverLoaded){
			return matchResolver;
		}
		if(matchResolver==null){
			// A configured class that fails to load throws KDBizException instead of falling back
			// to the proxy.
			matchResolver = loadResolver(IMPSDataMatchPlugin.class, "matchresolver");
			if(matchResolver==null)
				matchResolver=ExtPluginUtil.getProxyPlugin(null, IMPSDataMatchPlugin.class, "MPS_DATAMATCH_EXT", null);
			isMatchResolverLoaded=true;
		}
		return matchResolver;
	}
	
	/**
	 * Same once-only guard as the match resolver, for the data-source plugin.
	 */
	private boolean isDataResolverLoaded=false;//避免重复加载
	private IMPSDataSourceResolver dataResolver;
	/**
	 * Configured dataresolver class first, then the MPS_DATASOURCERESOLVER_EXT proxy, resolved
	 * once and cached.
	 */
	public IMPSDataSourceResolver getDataSourceResolver() {
		if(isDataResolverLoaded) {
			return dataResolver;
		}
		if(dataResolver==null){
			dataResolver = loadResolver(IMPSDataSourceResolver.class, "dataresolver");
			if(this.dataResolver==null)
				dataResolver=ExtPluginUtil.getProxyPlugin(null, IMPSDataSourceResolver.class, "MPS_DATASOURCERESOLVER_EXT", null);
			isDataResolverLoaded=true;
		}
		return dataResolver;
	}
	
	/**
	 * Returns null when the register field is empty. Otherwise it reads the implementation class
	 * name of the referenced algorithm record and creates an instance through its no-argument
	 * constructor.
	 */
	private <T> T loadResolver(Class<T> clazz,String field){
		DynamicObject algoModule = requireModel.getDynamicObject(field);
		if (algoModule != null) {
			// Only the implementation class name column is queried; the reference on the register
			// supplies the id.
			algoModule = QueryServiceHelper.queryOne("mrp_algoregister", "algoimpletcalss", new QFilter[] { new QFilter("id", "=", algoModule.get("id")) });
			String implClassName = algoModule.getString("algoimpletcalss");
			try {
				// Loaded by name through Class.forName, so the class must be visible to this
				// class's loader.
				Class<?> impl = Class.forName(implClassName);
				// The cast checks that the instance implements the requested interface; a mismatch
				// is caught below like any other failure.
				return clazz.cast(impl.newInstance());
			} catch (Throwable e) {
				// Every failure (missing class, constructor error, wrong type) is logged and
				// rethrown as KDBizException with the code FAILED_TO_INIT_DATA_RESOLVER_PLUGIN,
				// for both resolver kinds.
				logger.error("mpsrunner-ext-class-init: failed.", e);
				throw new KDBizException(e, new ErrorCode("FAILED_TO_INIT_DATA_RESOLVER_PLUGIN", "FAILED_TO_INIT_DATA_RESOLVER_PLUGIN"), new Object[0]);
			}
		}
		return null;
	}
	
}
