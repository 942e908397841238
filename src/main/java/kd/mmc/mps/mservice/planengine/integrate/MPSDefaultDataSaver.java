/*
 * Turns one requirement-to-supply mapping from the planning run into plan-order data held as plain
 * maps. resolveMapping picks the path from the material attribute and the output settings: it
 * builds a purchase-style header, a fabricated header with one BOM child entry per child
 * requirement, or a minimal model header. It then applies the configured output field mappings
 * (source field, constant, formula or condition) and adds co-product supply rows and entries.
 * Requirement row values are swapped in place while an order is built and swapped back afterwards,
 * and the isSwap field carries that state from createPurPO back to resolveMapping.
 */
package kd.mmc.mps.mservice.planengine.integrate;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;

import kd.bos.context.RequestContext;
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
import kd.bos.entity.validate.BillStatus;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.BOMField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.CommonField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.SupplyField;
import kd.mmc.mps.mservice.planengine.enums.ResType;
import kd.mmc.mps.mservice.planengine.enums.replace.ReplaceStrategy;
import kd.mmc.mps.mservice.planengine.enums.select.PlanOrderGenType;
import kd.mmc.mps.mservice.planengine.enums.status.PlanOrderStatus;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSupplyStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;
import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.integrate.entity.CacheDatas;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.model.struct.Fraction;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.SupplymentDataTable;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;
import kd.mmc.mps.mservice.planengine.model.wrapper.SimplePlanOrder;
import kd.mmc.mps.mservice.planengine.utils.DataMatchUtils;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mmc.mps.mservice.planengine.utils.ReplaceUtil;

import org.apache.commons.lang.math.NumberUtils;

public class MPSDefaultDataSaver extends AbstractMPSDataSaver{ 
    /**
     * Set by createPurPO when it swaps the origin requirement org into the production-org field;
     * resolveMapping swaps the values back and resets this flag, so the two calls must stay paired
     * on the same instance.
     */
    private boolean isSwap = false;
    /**
     * Only checked for null by the updatePoHead and updateFabPOEntry hooks.
     */
    private final IMPSEnvProvider ctx;
    /**
     * Values of FieldMapping.getConverttype() that applyFieldMapping dispatches on; any other
     * value leaves the target key unset.
     */
    private final static String CONVERT_TYPE_SOURCE_FIELD = "0";
    private final static String CONVERT_TYPE_FORMULA = "1";
    private final static String CONVERT_TYPE_CONDITION = "2";
    private final static String CONVERT_TYPE_CONSTANT = "3";
    public MPSDefaultDataSaver(IMPSEnvProvider ctx) {
        this.ctx = ctx;
    }
    /**
     * Builds the plan-order header for one mapping, registers a SimplePlanOrder on the mapping,
     * then applies the output mappings and co-product data. Returns null when extended entities
     * are on and the material attribute has no case below.
     */
    @Override
    protected Map<String, Object> resolveMapping(IMPSEnvProvider provider, RSMapping mapping, List<FieldMapping> outputMappings ) {
        // The material attribute code read from the requirement row picks the header builder in
        // the switch below.
        final MaterialAttribute materialAttr = MaterialAttribute.valueOf(MPSUtil.convert(mapping.getRequire().getValue(RequireField.MATERIALATTR.getName()), 10040));
        Map<String, Object> poHeader=null;
        RequireDataModel require = provider.getService(RequireDataModel.class);
        final String outputType = require.getOutputType();
        // With extended plan-order entities, headers are full purchase or fabricated orders;
        // otherwise only the minimal model header is built.
        boolean extendEntity=require.isPlanOrderExtendEntity();
        if(extendEntity){
            switch(materialAttr){
				// Phantom parts fall through to the same fabricated-order path as fabricated
				// parts.
				case FABRICATEDPART:
				case PHANTOMPART:
					// toFabPO has already added the SimplePlanOrder to the mapping, so ordertype
					// is overwritten here only on the header map.
					poHeader = toFabPO(provider, mapping);
					poHeader.put("ordertype", MaterialAttribute.FABRICATEDPART.getValue());
					// Every extended-entity branch stamps this same fixed bill type id.
					poHeader.put("billtype", 2402367574601082880L);
					break;
				case PURCHASEDPART:
					// The assignment inside the argument sets poHeader before toSimplePO reads it,
					// so the billtype put on the next line sees a non-null map.
					mapping.addPo(toSimplePO(poHeader = createPurPO(provider, mapping)));
					poHeader.put("billtype", 2402367574601082880L);
					break;
                case EXTERNALPROCESSINPART:
                    poHeader = toFabPO(provider, mapping);
                    poHeader.put("ordertype", MaterialAttribute.EXTERNALPROCESSINPART.getValue());
                    poHeader.put("billtype", 2402367574601082880L);
                    break;
				case STORAGEPART:
					poHeader = toFabPO(provider, mapping);
					poHeader.put("ordertype", MaterialAttribute.STORAGEPART.getValue());
					poHeader.put("billtype", 2402367574601082880L);
					break;
                // poHeader stays null, so no output mappings or co-product rows are produced and
                // null is returned.
                default:
                    break;
            }
        }else{
            // The minimal header carries only id, number, status, material, quantity and audit
            // fields.
            mapping.addPo(toSimplePO(poHeader = createModelHeader(provider, outputType, mapping)));
        }
		// Records whether the origin bill fields were swapped in, so exactly one matching swap
		// back runs below.
		boolean isSwapOriginRequireBill = false;
		if (poHeader != null) {
			// When the requirement came from an origin bill, its origin bill fields are swapped
			// into the current bill fields so the output mappings below read the origin values.
			if (mapping.getRequire().getValue(RequireField.ORIGIN_BILLNUMBER.getName()) != null) {
				swapOriginRequireBill(mapping);
				isSwapOriginRequireBill = true;
			}
			// Output mappings run before the co-product step, so a mapping that writes orderqty,
			// availabledate, proorpurorg, billno or id changes what the co-product rows read.
			printOrderModels(poHeader, provider, outputType, mapping, outputMappings);
			createCopSupplyData(poHeader, provider, mapping, outputType);
		}
        // Undoes the org swap made in createPurPO; swapping the same two fields again restores
        // both values.
        if (isSwap) {
            swapValue(mapping.getRequire(), RequireField.__ORIGIN_REQUIRE_ORG__.getName(),
					RequireField.PRODUCTIONORGUNIT.getName());
			isSwap = false;
		}
		// Second swap restores the requirement row's own bill fields after the order has been
		// built.
		if (isSwapOriginRequireBill) {
			swapOriginRequireBill(mapping);
		}
		// Child requirements are released once the entries have been copied into the header.
		mapping.setChildren(null);
		return poHeader;
	}

	/**
	 * Exchanges five origin/current bill field pairs on the requirement row; calling it twice
	 * leaves the row as it was.
	 */
	private void swapOriginRequireBill(RSMapping mapping) {
		swapValue(mapping.getRequire(), RequireField.ORIGIN_BILLENTITY.getName(), RequireField.BILL_ENTITY.getName());
		swapValue(mapping.getRequire(), RequireField.ORIGIN_BILLID.getName(), RequireField.BILLID.getName());
		swapValue(mapping.getRequire(), RequireField.ORIGIN_BILLNUMBER.getName(), RequireField.BILLNUMBER.getName());
		swapValue(mapping.getRequire(), RequireField.ORIGIN_BILLENTRYID.getName(),
				RequireField.BILLENTRYID.getName());
		swapValue(mapping.getRequire(), RequireField.ORIGIN_BILLENTRYSEQ.getName(),
				RequireField.BILLENTRYSEQ.getName());
	}
    /**
     * 生成联副产品的供应数据及订单联副产品分录
     */
    public void createCopSupplyData(Map<String, Object> poHeader,
									IMPSEnvProvider provider,
									RSMapping mapping, String outputType) {
      // Null means no co-products, and then the header gets no copentry key at all.
      List<RequireRowData> cops = mapping.getCops();
      if (cops == null) return;
	  SupplymentDataTable supplyTbl = provider.supplyDatas();
	  // Header quantity, availability date and org are taken after the output mappings ran; a
	  // missing quantity becomes zero and a missing date becomes 0.
	  BigDecimal qty = MPSUtil.convert(poHeader.get("orderqty"), BigDecimal.ZERO);
	  Long enableDate = MPSUtil.convert(poHeader.get("availabledate"), 0L);
	  Object org = poHeader.get("proorpurorg");

	  Object billNo = poHeader.get("billno");
	  Object id = poHeader.get("id");
	  // Width of the supply table row, so each co-product row array holds every column the table
	  // knows.
	  int size = supplyTbl.getColIdx().size();
	  List<Map<String, Object>> copEntrys = Lists.newArrayListWithCapacity(cops.size());
	  // The list is put on the header first and filled in place during the loop.
	  poHeader.put("copentry", copEntrys);
	  // Sequence numbers start at 1 and are shared between the supply row's BILLENTRYSEQ and the
	  // co-product entry's seq.
	  int seq = 1;
	  for (RequireRowData cop : cops) {
          // The co-product's quota per unit of the order quantity, used for both the supply
          // quantity and the entry.
          BigDecimal quota = MPSUtil.toBigDecimal(cop.getValue(RequireField.__REAL_QUATA__.name()));

          RowData supply = buildCopSupplyRow(supplyTbl, size, org, enableDate, billNo, id, qty, quota, cop, outputType, seq);
          // Adds the new row to the provider's supply table, so the co-product appears as supply
          // alongside the order.
          supplyTbl.fill(supply);

          Map<String, Object> entry = buildCopEntry(cop, quota, qty, seq);
          copEntrys.add(entry);

          seq++;
      }
  }

  /**
   * Builds one supply-table row for a co-product produced by the new order; columns not set here
   * stay null.
   */
  private RowData buildCopSupplyRow(SupplymentDataTable supplyTbl,
                                     int size,
                                     Object org,
                                     Long enableDate,
                                     Object billNo,
                                     Object id,
                                     BigDecimal qty,
                                     BigDecimal quota,
                                     RequireRowData cop,
                                     String outputType,
                                     int seq) {
      // Each lookup below unboxes a column index, so every listed field must exist in the table's
      // column map.
      Object[] data = new Object[size];
      Map<String, Integer> colIdx = supplyTbl.getColIdx();
      data[colIdx.get(CommonField.__MODEL_NUMBER__.name())] = ResManager.loadKDString("新建计划订单", "MPSDefaultDataSaver_0", "mmc-mps-mservice");
      data[colIdx.get(SupplyField.SUPPLYORGUNIT.getName())] = org;
      data[colIdx.get(SupplyField.DATE.getName())] = enableDate;
      data[colIdx.get(SupplyField.BILLNUMBER.getName())] = billNo;
      data[colIdx.get(SupplyField.BILLID.getName())] = id;
      // Supply quantity is quota times order quantity; for example a quota of 0.2 on an order of
      // 50 gives 10.
      data[colIdx.get(SupplyField.QTY.getName())] = MPSUtil.multiply(quota, qty);
      data[colIdx.get(SupplyField.MATERIAL.getName())] = cop.getValue(RequireField.MATERIAL.getName());
      // Both flags mark the row as a co-product supply created here rather than one loaded from an
      // existing bill.
      data[colIdx.get(SupplyField.__IS_COP_SUPPLY__.getName())] = Boolean.TRUE;
      data[colIdx.get(SupplyField.__MANUAL_CREATE_COP__.getName())] = Boolean.TRUE;
      // The output bill type passed in is recorded as the supply's bill entity.
      data[colIdx.get(SupplyField.BILL_ENTITY.getName())] = outputType;
      data[colIdx.get(SupplyField.BILLENTRYSEQ.getName())] = seq;
      data[colIdx.get(SupplyField.TRACKNUMBER.getName())] = cop.getValue(RequireField.TRACKNUMBER.getName());
      data[colIdx.get(SupplyField.CONFIGUREDCODE.getName())] = cop.getValue(RequireField.CONFIGUREDCODE.getName());
      data[colIdx.get(SupplyField.MATERIALFLEXPROPS.getName())] = cop.getValue(RequireField.__ENTRYAUXPROPERTY__.getName());

      // Row index -1 because the row has no position among the source data rows.
      return new RowData(supplyTbl.getSrcDatas(), supplyTbl.getColIdx(), data, -1, ResType.SUPPLY);
  }

  /**
   * Builds one co-product entry map for the header's copentry list.
   */
  private Map<String, Object> buildCopEntry(RequireRowData cop, BigDecimal quota, BigDecimal qty, int seq) {
      Map<String, Object> entry = new HashMap<>(10);
      entry.put("copentrytype", cop.getValue(RequireField.__COPTYPE__.getName()));
      entry.put("copentrymaterial", cop.getValue(RequireField.MATERIAL.getName()));
      entry.put("copentryversion", cop.getValue(RequireField.__BOM_VERSION__.getName()));
      entry.put("copentryunit", cop.getValue(RequireField.BASEUNIT.getName()));
      // copentryqty holds the per-unit quota and copentryallqty the total; a quota of 2 on an
      // order of 10 gives 2 and 20.
      entry.put("copentryqty", quota);
      entry.put("copentryallqty", MPSUtil.multiply(quota, qty));
      entry.put("copentryoperation", cop.getValue(RequireField.__COPOPERATION__.getName()));
      entry.put("copentryvaliddate", cop.getValue(RequireField.__CHILDVALIDDATE__.getName()));
      entry.put("copentryinvaliddate", cop.getValue(RequireField.__CHILDINVALIDDATE__.getName()));
      entry.put("copentryauxproperty", cop.getValue(RequireField.__ENTRYAUXPROPERTY__.getName()));
      entry.put("copentryremark", cop.getValue(RequireField.__REMARK__.getName()));
      entry.put("seq", seq);
      return entry;
    }



	/**
	 * Builds the minimal header used when extended plan-order entities are off; outputType and
	 * most requirement fields are not used.
	 */
	public Map<String, Object> createModelHeader(IMPSEnvProvider provider, String outputType,
												RSMapping mapping) {
        Map<String, Object> poHeader = new HashMap<>(16);
        // 需求行
        String material = String.valueOf(mapping.getRequire().getValue(RequireField.MATERIAL.getName()));
        poHeader.put("material", material);
        // Reuses a plan-order id already on the requirement, otherwise generates a new one.
        poHeader.put("id", getPoId(mapping.getRequire()));
        poHeader.put("billno", getPoNum(provider, mapping.getRequire(),
				String.valueOf(mapping.getRequire().getValue(RequireField.PRODUCTIONORGUNIT.getName()))));
        poHeader.put("billstatus", 'A');
		poHeader.put("orderqty", mapping.getrQty());
		fillAuditFields(poHeader, provider);
		return poHeader;
	}


	/**
	 * Applies every configured output field mapping to the header; entry-level targets are
	 * skipped.
	 */
	public void printOrderModels(Map<String, Object> poHeader, IMPSEnvProvider provider, String outputType,
								 RSMapping mapping, List<FieldMapping> outputMappings) {
		// No mappings means the header is left unchanged.
		if (outputMappings == null || outputMappings.isEmpty()) {
			return;
		}
		RequireDataModel require = provider.getService(RequireDataModel.class);
		// Metadata of the requirement bill entity supplies the field map used to resolve basedata
		// references.
		MainEntityType requireBillEntityType = MetadataServiceHelper
				.getDataEntityType(require.getRequireBillModelEntity());
		final Map<String, IDataEntityProperty> allFields = requireBillEntityType.getAllFields();
		for (FieldMapping fieldMapping : outputMappings) {
			// Targets containing a dot point into an entry, so only header-level targets are
			// written here.
			if (fieldMapping.getTo().contains(".")) {
				continue;
			}
			applyFieldMapping(poHeader, fieldMapping, provider, mapping.getRequire(), allFields, requireBillEntityType);
		}
	}

	/**
	 * Writes one mapped value into the header under the lowercased target key, chosen by the
	 * convert type.
	 */
	private void applyFieldMapping(Map<String, Object> poHeader, FieldMapping fieldMapping, IMPSEnvProvider provider,
			RequireRowData require, Map<String, IDataEntityProperty> allFields,
			MainEntityType requireBillEntityType) {
		String targetKey = fieldMapping.getTo().toLowerCase(Locale.ENGLISH);
		String convertType = fieldMapping.getConverttype();
		if (CONVERT_TYPE_SOURCE_FIELD.equals(convertType)) {
			// A basedata path such as material.name is looked up first; otherwise the raw
			// requirement value under the uppercased source name is used.
			Object v = getF7ReferPropertyValue(provider, fieldMapping.getFrom(), require, allFields);
			poHeader.put(targetKey, v != null ? v : require.getValue(fieldMapping.getFrom().toUpperCase(Locale.ENGLISH)));
			return;
		}
		if (CONVERT_TYPE_CONSTANT.equals(convertType)) {
			poHeader.put(targetKey, fieldMapping.getFormulaValue());
			return;
		}
		// A formula mapping with an empty formula writes nothing.
		if (CONVERT_TYPE_FORMULA.equals(convertType) && !StringUtils.isEmpty(fieldMapping.getFormulaValue())) {
			poHeader.put(targetKey, getFormValue(require, fieldMapping.getFormulaValue(), provider, allFields));
			return;
		}
		if (CONVERT_TYPE_CONDITION.equals(convertType)) {
			applyConditionMapping(poHeader, targetKey, fieldMapping, provider, require, allFields, requireBillEntityType);
		}
	}

	/**
	 * Evaluates condition items in order and writes the formula value of the first item whose
	 * filter matches; when none matches the key is left unset.
	 */
	private void applyConditionMapping(Map<String, Object> poHeader, String targetKey, FieldMapping fieldMapping,
			IMPSEnvProvider provider, RequireRowData require, Map<String, IDataEntityProperty> allFields,
			MainEntityType requireBillEntityType) {
		String json = fieldMapping.getFormulaValue();
		// The mapping's formula text holds the JSON form of the conditions.
		CRValByConditions valByConditions = SerializationUtils.fromJsonString(json, CRValByConditions.class);
		List<CRValByCondition> conditionList = valByConditions.getItems();
		for (CRValByCondition condition : conditionList) {
			FilterCondition filterCondition = condition.getCondition().getFilterCondition();
			// Each item's filter condition is built into a QFilter against the requirement bill
			// entity.
			FilterBuilder filterBuilder = new FilterBuilder(requireBillEntityType, filterCondition);
			UserService userService = new UserService();
			filterBuilder.setUserService(userService);
			filterBuilder.buildFilter(false);
			QFilter filterBuilderQFilter = filterBuilder.getQFilter();
			String expression = null;
			// Items without a formula expression are skipped before their filter is checked.
			if (condition.getFormula() == null || StringUtils.isEmpty(condition.getFormula().getExpression())) {
				continue;
			} else {
				expression = condition.getFormula().getExpression();
			}
			// An item whose filter builds to null matches unconditionally.
			if (filterBuilderQFilter == null || checkQFilter(filterBuilderQFilter, provider, require, allFields)) {
				poHeader.put(targetKey, getFormValue(require, expression, provider, allFields));
				// Stops at the first match, so later items cannot overwrite it.
				break;
			}
		}
	}

	/**
	 * Evaluates a QFilter in memory against one requirement row instead of querying the database.
	 * Nested filters are folded in from left to right: an AND nest is checked only while the
	 * result is true, and an OR nest only while it is false, with no precedence between them.
	 */
	private boolean checkQFilter(QFilter qFilter, IMPSEnvProvider provider, RequireRowData require,
			Map<String, IDataEntityProperty> allFields) {
		List<QFilterNest> list = qFilter.getNests(false);
		String property = qFilter.getProperty();
		Object value = qFilter.getValue();
		// A filter value that names a requirement entry field is replaced by that field's value on
		// the row.
		if (value != null && value.toString().contains("entryentity.")) {
			value = getFormValue(require, value.toString(), provider, allFields);
		}
		// Timestamps and dates become epoch milliseconds so their text form lines up with date
		// values held as Long on the row.
		if (value instanceof Timestamp) {
			value = ((Timestamp) value).getTime();
		}else if (value instanceof Date) {
			value = ((Date) value).getTime();
		}
		// The filter's property is resolved like a formula expression, through a basedata lookup
		// first and then a direct field read.
		Object formValue = getFormValue(require, property, provider, allFields);
		boolean check = evaluateComparison(qFilter.getCP(), formValue, value);
		for (QFilterNest qFilterNest : list) {
			if (qFilterNest.isAnd()) {
				check = check && checkQFilter(qFilterNest.getFilter(), provider, require, allFields);
			} else if (!check) {
				check = checkQFilter(qFilterNest.getFilter(), provider, require, allFields);
			}
		}
		return check;
	}

	/**
	 * Compares the row value with the filter value using the operator text; unknown operators, and
	 * in or not in with a non-collection value, give false.
	 */
	private boolean evaluateComparison(String cp, Object formValue, Object value) {
		if (StringUtils.equals("=", cp)) {
			// Equality is on string forms, with null treated as the empty string.
			return StringUtils.equals(objectValueToString(formValue), objectValueToString(value));
		}
		if (StringUtils.equals("!=", cp) || StringUtils.equals("<>", cp)) {
			return !StringUtils.equals(objectValueToString(formValue), objectValueToString(value));
		}
		// like and ftlike both mean the row value's text contains the filter text.
		if (StringUtils.equalsIgnoreCase("like", cp) || StringUtils.equalsIgnoreCase("ftlike", cp)) {
			return StringUtils.contains(objectValueToString(formValue), objectValueToString(value));
		}
		if (StringUtils.equalsIgnoreCase("not like", cp)) {
			return !StringUtils.contains(objectValueToString(formValue), objectValueToString(value));
		}
		if (StringUtils.equalsIgnoreCase("is null", cp)) {
			// The null checks look only at the row value and ignore the filter value.
			return StringUtils.isBlank(formValue);
		}
		if (StringUtils.equalsIgnoreCase("is not null", cp)) {
			return StringUtils.isNotBlank(formValue);
		}
		// Ordering operators compare the two string forms as numbers when both parse as decimals,
		// otherwise with compareTo.
		if (StringUtils.equals(">", cp)) {
			return DataMatchUtils.compareFilterValues(formValue, value) > 0;
		}
		if (StringUtils.equals(">=", cp)) {
			return DataMatchUtils.compareFilterValues(formValue, value) >= 0;
		}
		if (StringUtils.equals("<", cp)) {
			return DataMatchUtils.compareFilterValues(formValue, value) < 0;
		}
		if (StringUtils.equals("<=", cp)) {
			return DataMatchUtils.compareFilterValues(formValue, value) <= 0;
		}
		if ((StringUtils.equalsIgnoreCase("in", cp) || StringUtils.equalsIgnoreCase("not in", cp))
				&& value instanceof Collection) {
			return evaluateInComparison(cp, formValue, (Collection<?>) value);
		}
		return false;
	}

	/**
	 * in is true when any collection element has the same string form as the row value, and not in
	 * when none does; an empty collection gives false for in and true for not in.
	 */
	private boolean evaluateInComparison(String cp, Object formValue, Collection<?> values) {
		boolean isIn = StringUtils.equalsIgnoreCase("in", cp);
		boolean isContains = false;
		for (Object v : values) {
			if (StringUtils.equals(objectValueToString(formValue), objectValueToString(v))) {
				isContains = true;
				break;
			}
		}
		return (isIn && isContains) || (!isIn && !isContains);
	}

	private String objectValueToString(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * Resolves an expression against the requirement row: a basedata path lookup first, then the
	 * literal and field rules in getExpressionValue.
	 */
	private Object getFormValue(RequireRowData require, String expression, IMPSEnvProvider provider,
			Map<String, IDataEntityProperty> allFields) {
		if (expression == null) {
			return null;
		}
		Object v = getF7ReferPropertyValue(provider, expression, require, allFields);
		return v != null ? v : getExpressionValue(require, expression);
	}

	/**
	 * Reads a value from an expression: an entry field reference, a quoted literal or field
	 * selector, an integer or a decimal. Anything else gives null.
	 */
	private Object getExpressionValue(RequireRowData require, String expression) {
		// Entry field references are read straight from the row under their uppercased name.
		if (expression.startsWith("entryentity.") || expression.startsWith("ENTRYENTITY.")) {
			return require.getValue(expression.toUpperCase(Locale.ENGLISH));
		}
		// For text wrapped in quote characters the quotes are stripped first.
		if (expression.matches("^['|\"](.*?)['|\"]$")) {
			String value = expression.substring(1, expression.length() - 1);
			// If the selector pattern matches, the letters, digits and underscores right after the
			// match form a field name, read from the row directly or with the ENTRYENTITY. prefix.
			Matcher m = DataMatchUtils.REQ_FIELD_SELECTOR.matcher(value);
			if (m.find()) {
				StringBuilder field = new StringBuilder();
				for (int pos = m.end(); pos < value.length();) {
					char c = value.charAt(pos++);
					if (!Character.isLetterOrDigit(c) && c != '_') {
						break;
					}
					field.append(c);
				}
				String f = field.toString().toUpperCase(Locale.ENGLISH);
				Object v = require.getValue(f) == null ? require.getValue("ENTRYENTITY." + f) : require.getValue(f);
				// A leading "!" negates the field value read as a boolean, with null counting as
				// false.
				if (value.startsWith("!")) {
					v = !MPSUtil.convert(v, false);
				}
				return v;
			}
			// Quoted text with no selector match is returned as the literal without its quotes.
			return value;
		}
		// Digit-only text becomes an int below ten digits and a long from ten digits on: "12345"
		// gives 12345 and "1234567890" gives a long.
		if (expression.matches("[0-9]*")) {
			if (expression.length() >= 10) {
				return MPSUtil.convert(expression, 0L);
			}
			return MPSUtil.convert(expression, 0);
		}
		// Decimal text such as "3.5" or ".5" becomes a BigDecimal.
		if (expression.matches("[0-9]*\\.?[0-9]+")) {
			return new BigDecimal(expression);
		}
		return null;
	}

	/**
	 * Follows a basedata path from the requirement row. For "entryentity.material.name" the prefix
	 * is dropped, the row value of ENTRYENTITY.MATERIAL is taken as the id, and "name" is read
	 * from the basedata object loaded through CacheDatas. Returns null for a single-segment path,
	 * a non-basedata field or a missing id.
	 */
	private Object getF7ReferPropertyValue(IMPSEnvProvider provider, String scrFields, RequireRowData require,
			Map<String, IDataEntityProperty> allFields) {
		scrFields = scrFields.toLowerCase(Locale.ENGLISH);
		CacheDatas cacheDatas = provider.getService(CacheDatas.class);
		String[] splitField = scrFields.replaceAll("entryentity.", "").split("\\.");
		IDataEntityProperty pro = allFields.get(splitField[0]);
		String fieldName = "ENTRYENTITY." + splitField[0].toUpperCase(Locale.ENGLISH);
		Object realValue = null;
		Object F7Id = require.getValue(fieldName);
		if (splitField.length <= 1 || !(pro instanceof BasedataProp) || F7Id == null) {
			return realValue;
		}
		String F7key = ((BasedataProp) pro).getBaseEntityId();
		// Numeric ids are loaded as long, any other id as text.
		if (NumberUtils.isNumber(F7Id.toString())) {
			F7Id = MPSUtil.convert(F7Id, 0L);
		} else {
			F7Id = F7Id.toString();
		}
		StringBuilder param = new StringBuilder();
		// Rejoins the remaining segments, so deeper paths such as a.b.c load and read "b.c".
		for (int i = 1; i < splitField.length; i++) {
			if (param.length() > 0) {
				param.append('.');
			}
			param.append(splitField[i]);
		}
		DynamicObject data = cacheDatas.reloadDataById(F7key, F7Id, param.toString());
		if (data != null) {
			realValue = data.get(param.toString());
		}
		return realValue;
	}


    /**
     * Builds a fabricated-order header when the mapping has a BOM; without one the mapping is
     * flagged as exception data and a purchase-style header is built instead. Either way the
     * SimplePlanOrder is registered and the BOM expansion date is set.
     */
    private Map<String, Object> toFabPO(IMPSEnvProvider provider, RSMapping mapping) {
		Map<String, Object> poHeader = null;
		if (mapping.getBom() != null) {
			poHeader = createFabPO(provider, mapping);
			mapping.addPo(toSimplePO(poHeader));
		} else {
			mapping.setExceptionData(true);
			mapping.addPo(toSimplePO(poHeader = createPurPO(provider, mapping)));
		}
		poHeader.put("unfoldbomdate", MPSUtil.getExpendBomTime(provider, mapping.getRequire()));
		return poHeader;
	}

	/**
	 * Copies the header fields the planning model needs into a SimplePlanOrder; it must run after
	 * the header's id, number and quantity are set.
	 */
	private SimplePlanOrder toSimplePO(Map<String, Object> poHeader) {
        SimplePlanOrder poDetails = new SimplePlanOrder();
		poDetails.setId(String.valueOf(poHeader.get("id")));
		poDetails.setNumber(String.valueOf(poHeader.get("billno")));
		poDetails.setAuxProperty(poHeader.get("auxproperty"));
		Object org = poHeader.get("proorpurorg");
		// Under the inventory supply rule the order is tied to the demand org rather than the
		// producing or purchasing org.
		if (BillSupplyStrategy.INVENTORY.getValue().equals(poHeader.get("supplyrule"))) {
			org = poHeader.get("org");
		}
		poDetails.setProductOrgUnit(org);
		poDetails.setTrackNumber(poHeader.get("tracknumber"));
		poDetails.setProject(poHeader.get("project"));
		poDetails.setSupplier(poHeader.get("supplier"));
		poDetails.setPlanScope(poHeader.get("planscope"));
		poDetails.setWbs(poHeader.get("wbs"));
		// The cast expects orderqty to be a BigDecimal or null.
		BigDecimal orderQty = (BigDecimal) poHeader.get("orderqty");
		poDetails.setQty(orderQty);
		return poDetails;
	}

    /**
     * Exchanges two field values on a row; applying it twice restores the original values.
     */
    private void swapValue(RowData rowData, String fieldOne, String fieldTwo) {
		Object v1 = rowData.getValue(fieldOne);
		Object v2 = rowData.getValue(fieldTwo);
		rowData.update(fieldOne, v2);
		rowData.update(fieldTwo, v1);
	}

    /**
     * Reuses the plan-order id preset on the requirement, otherwise generates a new one.
     */
    private Long getPoId(RequireRowData require) {
		Long id = require.getLong(RequireField.__PO_ID__.getName());
		if (id == null) {
			id = ID.genLongId();
		}
        return id;
    }

	/**
	 * A number already assigned by the batch policy takes precedence; otherwise a number is
	 * generated for the given org.
	 */
	private String getPoNum(IMPSEnvProvider provider, RequireRowData require, String org) {
		String order = require.getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
		return StringUtils.isNotBlank(order) ? order : MPSUtil.genPONum(provider, org);
	}

	/**
	 * Returns the origin field value when it is set, otherwise the current field value.
	 */
	private Object getOriginOrDefault(RequireRowData require, RequireField originField,
			RequireField defaultField) {
		Object originValue = require.getValue(originField.getName());
		return originValue != null ? originValue : require.getValue(defaultField.getName());
	}

	/**
	 * Demand bill links point at the origin bill when the requirement carries one, and otherwise
	 * at its own bill.
	 */
	private void fillDemandBillInfo(Map<String, Object> po, RequireRowData require) {
		po.put("demandbillentity", getOriginOrDefault(require,
				RequireField.ORIGIN_BILLENTITY, RequireField.BILL_ENTITY));
		po.put("demandbill", getOriginOrDefault(require,
				RequireField.ORIGIN_BILLNUMBER, RequireField.BILLNUMBER));
		po.put("demandbillid", getOriginOrDefault(require,
				RequireField.ORIGIN_BILLID, RequireField.BILLID));
		po.put("demandseq", getOriginOrDefault(require,
				RequireField.ORIGIN_BILLENTRYSEQ, RequireField.BILLENTRYSEQ));
		po.put("demandbillentryid", getOriginOrDefault(require,
				RequireField.ORIGIN_BILLENTRYID, RequireField.BILLENTRYID));
	}

	/**
	 * Stamps the run's plan program and log number, and uses the current user as both creator and
	 * modifier.
	 */
	private void fillAuditFields(Map<String, Object> po, IMPSEnvProvider provider) {
		po.put("datasource", PlanOrderGenType.CALCCREATE.getValue());
		po.put("planprogram", provider.getPlanId());
		po.put("planoperatenum", provider.getRunLogNumber());
		po.put("creator", RequestContext.get().getCurrUserId());
		po.put("createtime", System.currentTimeMillis());
		po.put("modifier", RequestContext.get().getCurrUserId());
		po.put("modifytime", System.currentTimeMillis());
	}

	/**
	 * When past dates are not allowed, pulls dates up to the plan date. If the end date is before
	 * it, order, start and end dates all become the plan date; otherwise, if the start is before
	 * it, only order and start dates do.
	 */
	private void adjustDatesIfNotAllowPast(Map<String, Object> po, IMPSEnvProvider provider, RequireRowData require) {
		if (provider.isAllowPast()) {
			return;
		}
		long planDateTime = provider.getPlanDate().getTime();
		Long finish = 0L;
		if (require.getValue(RequireField.__END_DATE__.getName()) != null) {
			finish = (Long) require.getValue(RequireField.__END_DATE__.getName());
		}
		// A missing end date counts as 0, so it is always before the plan date and all three dates
		// are moved.
		if (finish < planDateTime) {
			po.put("orderdate", planDateTime);
			po.put("startdate", planDateTime);
			po.put("enddate", planDateTime);
			return;
		}
		Long start = (Long) require.getValue(RequireField.__START_DATE__.getName());
		if (start < planDateTime) {
			po.put("orderdate", planDateTime);
			po.put("startdate", planDateTime);
			return;
		}
		Long plan = (Long) require.getValue(RequireField.__ORDER_DATE__.getName());
		// With no order date the start date is used, which this branch has already found to be on
		// or after the plan date.
		if (plan == null) {
			po.put("orderdate", require.getValue(RequireField.__START_DATE__.getName()));
		} else if (plan < planDateTime) {
			po.put("orderdate", planDateTime);
		}
	}

	/**
	 * Tracking number, WBS and project are copied only when their match flags are true on the
	 * requirement; the configured code is always copied.
	 */
	private void fillTrackingFields(Map<String, Object> po, RequireRowData require) {
		po.put("configuredcode", require.getValue(RequireField.CONFIGUREDCODE.getName()));
		if (MPSUtil.convert(require.getValue(RequireField.IS_TRACK_MATCH.getName()), false)) {
			po.put("tracknumber", require.getValue(RequireField.TRACKNUMBER.getName()));
		}
		if (MPSUtil.convert(require.getValue(RequireField.IS_WBS_MATCH.getName()), false)) {
			po.put("wbs", require.getValue(RequireField.WBS.getName()));
		}
		if (MPSUtil.convert(require.getValue(RequireField.IS_PROJECT_MATCH.getName()), false)) {
			po.put("project", require.getValue(RequireField.PROJECTNUMBER.getName()));
		}
	}

	/**
	 * A stock-in org already above zero is kept; otherwise it follows the supply rule, using the
	 * demand org for inventory and the producing or purchasing org for anything else.
	 */
	private void fillDefaultInWarOrg(Map<String, Object> po) {
		if (MPSUtil.convert(po.get("inwarorg"), 0L) > 0L) {
			return;
		}
		if (BillSupplyStrategy.INVENTORY.getValue().equals(po.get("supplyrule"))) {
			po.put("inwarorg", po.get("org"));
		} else {
			po.put("inwarorg", po.get("proorpurorg"));
		}
	}

	/**
	 * Builds a full purchase-style header from the requirement row; createFabPO starts from it as
	 * well. Field order matters: supplyrule is set before the default stock-in org, and the r2po
	 * mappings run after all defaults so they can overwrite any key.
	 */
	private Map<String, Object> createPurPO(IMPSEnvProvider provider, RSMapping mapping) {
		RequireRowData require = mapping.getRequire();
		Map<String, Object> po = new HashMap<>(64);
		Object originRequireOrg = require.getValue(RequireField.__ORIGIN_REQUIRE_ORG__.getName());
		// Without an origin requirement org, the production org is both the order's org and its
		// number's org.
		if (originRequireOrg == null) {
			originRequireOrg = require.getValue(RequireField.PRODUCTIONORGUNIT.getName());
		} else {
			// Otherwise the origin org is swapped into the production-org field and isSwap is set,
			// so resolveMapping swaps it back afterwards.
			swapValue(require, RequireField.__ORIGIN_REQUIRE_ORG__.getName(),
				RequireField.PRODUCTIONORGUNIT.getName());
			isSwap = true;
		}
		po.put("id", getPoId(require));
		po.put("billno", getPoNum(provider, require, String.valueOf(originRequireOrg)));
		po.put("org", originRequireOrg);
		po.put("ordertype", MaterialAttribute.PURCHASEDPART.getValue());
		// 供应组织为空时取需求组织
		if (require.getValue(RequireField.SUPPLYORGUNIT.getName()) == null) {
			po.put("proorpurorg", originRequireOrg);
		} else {
			po.put("proorpurorg", require.getValue(RequireField.SUPPLYORGUNIT.getName()));
		}
		String material = String.valueOf(require.getValue(RequireField.MATERIAL.getName()));
		po.put("material", material);
		String materialAttr = String.valueOf(require.getValue(RequireField.MATERIALATTR.getName()));
		po.put("materialattr", materialAttr);
		po.put("billstatus", PlanOrderStatus.SAVED.getValue());
		po.put("unit", require.getValue(RequireField.BASEUNIT.getName()));
		po.put("plantags", require.getValue(RequireField.__PLAN_TAG__.getName()));
		po.put("materiallock", Boolean.TRUE);
		Object supplier = require.getValue(RequireField.__QUOTA_SUPPLIER__.getName());
		// A quota supplier takes precedence over the requirement's own supplier.
		supplier = supplier == null ? require.getValue(RequireField.SUPPLIER.getName()) : supplier;
		po.put("supplier", supplier);
		BigDecimal yield = BigDecimal.ONE;
		BigDecimal rQty = mapping.getrQty();
		// Yield stays 1 unless yield is enabled for the run, in which case the requirement's yield
		// is used.
		if (provider.isYield()) {
			Object myield = require.getValue(RequireField.YIELD.getName());
			yield = MPSUtil.toBigDecimal(myield);
		}
		BigDecimal orderQty = MPSUtil.calcYield(yield, require.getValue(RequireField.BASEUNIT.getName()), rQty,
				provider, true);
		// orderqty keeps the required quantity, while endproqty holds the value MPSUtil.calcYield
		// computes from yield, unit and that quantity.
		po.put("orderqty", rQty);
		po.put("dropqty", BigDecimal.ZERO);
		po.put("yield", yield);
		po.put("endproqty", orderQty);
		po.put("dropstatus", BillStatus.A.name());
		po.put("ecnversion", require.getValue(RequireField.ECN.getName()));
		po.put("planpersonid", require.getValue(RequireField.__PLAN_USER__.getName()));
		po.put("orderdate", require.getValue(RequireField.__ORDER_DATE__.getName()));
		po.put("startdate", require.getValue(RequireField.__START_DATE__.getName()));
		po.put("enddate", require.getValue(RequireField.__END_DATE__.getName()));
		fillDemandBillInfo(po, require);
		// Runs after the raw dates are put, so the plan-date adjustments overwrite them.
		adjustDatesIfNotAllowPast(po, provider, require);
		Long date = (Long) require.getValue(RequireField.DATE.getName());
		po.put("availabledate", date);
		fillAuditFields(po, provider);
		po.put("materialplanid", require.getValue(RequireField.__MATERIALPLAN__.getName()));
		po.put("planmode", require.getValue(RequireField.PLANMODE.getName()));
		fillTrackingFields(po, require);
		po.put("auxproperty", require.getValue(RequireField.MATERIALFLEXPROPS.getName()));
		Long demandplanscope = MPSUtil.convert(require.getValue(RequireField.DEMANDPLANSCOPE.getName()), 0L);
		// A demand plan scope above zero takes precedence over the requirement's plan scope.
		po.put("planscope",
				demandplanscope > 0 ? demandplanscope
						: require.getValue(RequireField.PLANSCOPE.getName()));
		po.put("inwarorg", require.getValue(RequireField.IN_STORAGE_ORG.getName()));
		po.put("inwarehouse", require.getValue(RequireField.IN_STORAGE_WAREHOUSE.getName()));
		po.put("inwarelocation", require.getValue(RequireField.IN_STORAGE_SHIPPING.getName()));
		po.put("manuversion", require.getValue(RequireField.MFTVERSION.getName()));
		po.put("isjumporder",
				MPSUtil.convert(require.getValue(RequireField.IS_VIRTUAL_REQUIRE.getName()), false));
		po.put("dependsourceno", require.getValue(RequireField.DEPEND_SOURCE_BILLNO.getName()));
		String supply_strategy = MPSUtil.convert(require.getValue(RequireField.DEMAND_SUPPLY_STRATEGY.getName()), "");
		// A non-blank demand supply strategy overrides the requirement's supply strategy.
		po.put("supplyrule", StringUtils.isNotBlank(supply_strategy) ? supply_strategy : require.getValue(RequireField.SUPPLY_STRATEGY.getName()));
		fillDefaultInWarOrg(po);
		List<FieldMapping> r2po = provider.r2po();
		if (r2po != null) {
			// Each mapping copies a requirement value to the header; if it has a value formula,
			// the formula's result is used instead, evaluated with the requirement and the
			// mapping's BOM, which may be null on the purchase path.
			for (FieldMapping m : r2po) {
				Object value = require.getValue(m.getFrom());
				if (m.getValueFormula() != null) {
					ExprContext ctx = new ExprContext();
					ctx.addPreDefinedParam("require", require);
					ctx.addPreDefinedParam("bom", mapping.getBom());
					value = m.getValueFormula().execute(ctx);
				}
				po.put(m.getTo(), value);
			}
		}
		// Subclass hook runs last, after all fields are filled.
		updatePoHead(po, require);
		return po;
	}

	/**
	 * Builds the purchase-style header and adds a BOM child entry for each child requirement of
	 * the mapping.
	 */
	private Map<String, Object> createFabPO(IMPSEnvProvider provider, RSMapping mapping) {
		Map<String, Object> poHeader = createPurPO(provider, mapping);
		List<Map<String, Object>> entrys = new ArrayList<Map<String, Object>>();
		poHeader.put("entryentity", entrys);
		Long superBomId = MPSUtil.convert(mapping.getBom().getValue(BOMField.__SUPER_BOMID__.getName()),
				0L);
		// A missing or zero top-level BOM id falls back to the mapping's own BOM id.
		if (superBomId == null || superBomId <= 0)
			superBomId = MPSUtil.convert(mapping.getBom().getValue(BOMField.BOMID.getName()), 0L);
		// 将顶层BOMID放到来源BOM
		poHeader.put("bom", superBomId);
		// 取BOM来源需求的“父项替代关系key”,取到生产订单上
		if (mapping.getRequire()
				.getValue(RequireField.__PARENT_REPLACE_KEY__.getName()) != null) {
			// The parent replace key is copied only when present, under the requirement field's
			// name as key.
			poHeader.put(RequireField.__PARENT_REPLACE_KEY__.getName(),
					mapping.getRequire().getValue(RequireField.__PARENT_REPLACE_KEY__.getName()));
		}
		// This call passes no usage ratios, so replace-plan rows get the fallback ratios in
		// fillFabPOEntryUsageRatio.
		createFabPOEntry(provider, poHeader, entrys, mapping.getChildrenIterator(),
				mapping.getChildrenSize());
		return poHeader;
	}

	/**
	 * @description	计算替代计划物料优先级使用情况，获取替代计划主件需求数量总数
	 */
	@Override
	public void createFabPOEntry(IMPSEnvProvider provider,
								 Map<String, Object> poHeader,
								 List<Map<String, Object>> entrys,
								 List<RequireRowData> childs) {
		// 存储替代计划主件需求数量总数，用于后续计算实际优先级使用比例
		Map<Long, BigDecimal> replaceplanQty = new HashMap<>(16);
		// 存储替代计划不同优先级下主件需求数量，用于后续计算实际优先级使用比例
		Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityQty = new HashMap<>(16);
		// Only main-material rows of a replace plan add to the totals; other rows are ignored here
		// but still become entries.
		for (RequireRowData entry : childs) {
			Long replacePlan = MPSUtil.convert(entry.getValue(RequireField.REPLACEPLAN.getName()), 0L);
			boolean isreplaceplanmm = MPSUtil
					.convert(entry.getValue(RequireField.ISREPLACEPLANMM.getName()), false);
			// 标记使用过该替代计划中主件物料
			if (replacePlan > 0 && isreplaceplanmm) {
				String replacepriority = String.valueOf(entry.getValue(RequireField.REPLACEPRIORITY.getName()));
				Map<String, BigDecimal> replacepriorityQty = replaceplanReplacepriorityQty
						.computeIfAbsent(replacePlan, k -> new HashMap<>());
				// 该替代计划主件需求数量,非下级总需求量
				BigDecimal qty = replaceplanQty.get(replacePlan);
				// Missing running totals start at zero for the first row of a plan or priority.
				if (qty == null) qty = BigDecimal.ZERO;
				BigDecimal priorityQty = replacepriorityQty.get(replacepriority);
				if (priorityQty == null) priorityQty = BigDecimal.ZERO;
                BigDecimal entryrequireqty = MPSUtil.convert(entry.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);

                // 获取替代比例，考虑替代物料比例
                Fraction ratio = ReplaceUtil.getMainReplaceRatio(entry);
                // The row quantity is scaled by its main replace ratio to ten decimals; a quantity
                // of 30 with a ratio of 1/2 counts as 15.
                entryrequireqty = ratio.multiply(entryrequireqty, 10, RoundingMode.HALF_UP);
                // 替代计划中，主件优先级下的需求数量
                priorityQty = priorityQty.add(entryrequireqty);
                // 替代计划下主件总需求数量
                qty = qty.add(entryrequireqty);
                // Both the plan total and the total for this priority grow by the same scaled
                // quantity.
                replaceplanQty.put(replacePlan, qty);
                replacepriorityQty.put(replacepriority, priorityQty);
            }
        }
		// 实际优先级使用比例<replaceplan,<replacepriority,userratio>>
		Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityUseratio = calcReplacePriorityUsageRatio(replaceplanQty,
				replaceplanReplacepriorityQty);

		// Entries are then built from the same child list with the computed ratios.
		createFabPOEntry(provider, poHeader, entrys, childs.iterator(), childs.size(), replaceplanReplacepriorityUseratio);
	}

	/**
	 * @description 计算替代计划物料组优先级在替代计划中使用比例
	 * @param replaceplanQty		替代计划对应的主件需求数量
	 * @param replaceplanReplacepriorityQty	替代计划对应的主件使用各优先级需求数量
	 */
	private Map<Long, Map<String, BigDecimal>> calcReplacePriorityUsageRatio(Map<Long, BigDecimal> replaceplanQty,
																			 Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityQty) {
		// Turns per-priority quantities into percentages of their plan's total, to four decimals.
		// For a plan with priority "1" at 60 and priority "2" at 40 the total is 100, giving
		// 60.0000 and 40.0000.
		Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityUseratio = new HashMap<>();
		for (Entry<Long, Map<String, BigDecimal>> replaceplanReplacepriorityEnty : replaceplanReplacepriorityQty
				.entrySet()) {
			Long replaceplan = replaceplanReplacepriorityEnty.getKey();
			BigDecimal qtysum = replaceplanQty.getOrDefault(replaceplan, BigDecimal.ZERO);
			Map<String, BigDecimal> replacepriorityQty = replaceplanReplacepriorityEnty.getValue();
			Map<String, BigDecimal> replacepriorityUseratio = replaceplanReplacepriorityUseratio
					.computeIfAbsent(replaceplan, k -> new HashMap<>(16));
			for (Entry<String, BigDecimal> replacepriorityEntry : replacepriorityQty.entrySet()) {
				String replacepriority = replacepriorityEntry.getKey();
				BigDecimal qty = replacepriorityEntry.getValue();
				BigDecimal useratio;
				// A zero plan total gives a ratio of 0 instead of dividing by zero.
				if (qty == null || BigDecimal.ZERO.compareTo(qtysum) == 0) {
					useratio = BigDecimal.valueOf(0);
				} else {
					useratio = qty
							.multiply(BigDecimal.valueOf(100))
							.divide(qtysum, 4, RoundingMode.HALF_UP);
				}
				replacepriorityUseratio.put(replacepriority, useratio);
			}
		}
		return replaceplanReplacepriorityUseratio;
	}

	/**
	 * Builds entries with no usage ratios, so replace-plan rows use the fallback rule.
	 */
	@Override
	public void createFabPOEntry(IMPSEnvProvider provider, Map<String, Object> poHeader,
								 List<Map<String, Object>> entrys, Iterator<RequireRowData> iter, int childrenSize) {
		createFabPOEntry(provider, poHeader, entrys, iter, childrenSize, new HashMap<>(0));
	}

	/**
	 * 替代计划实际使用替代比例按照默认建模思想，比例直接累加，可能超过100%，因此需要特殊处理该部分，计算实际比例
	 * @param replaceplanReplacepriorityUseratio	替代计划优先级实际使用比例
	 */
	public void createFabPOEntry(IMPSEnvProvider provider,
								 Map<String, Object> poHeader,
								 List<Map<String, Object>> entrys,
								 Iterator<RequireRowData> iter,
								 int childrenSize,
								 Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityUseratio) {
		// Sequence numbers continue after entries already in the list, and ids are generated up
		// front for childrenSize rows. The iterator must yield no more rows than childrenSize, or
		// entryIds[i] goes out of bounds.
		int seq = entrys.size() + 1;
		long[] entryIds = ID.genLongIds(childrenSize);
		int i = 0;
		while(iter.hasNext()){
			RequireRowData entry = iter.next();
			// Each entry is filled in steps: base fields, replace fields, extra fields, usage
			// ratio, then the subclass hook.
			Map<String, Object> poe = buildFabPOEntryBase(entry, entryIds[i], seq);
			fillFabPOEntryReplaceFields(poe, entry);
			fillFabPOEntryExtendFields(poe, entry);
			fillFabPOEntryUsageRatio(poe, entry, provider, replaceplanReplacepriorityUseratio);
			updateFabPOEntry(poe, entry);
			entrys.add(poe);
			i++;
			seq++;
		}
	}

	/**
	 * Copies the child requirement's BOM and quantity fields into a new entry map with the given
	 * id and sequence.
	 */
	private Map<String, Object> buildFabPOEntryBase(RequireRowData entry, long entryId, int seq) {
		Map<String, Object> poe = new HashMap<>(64);
		poe.put("id", entryId);
		poe.put("seq", seq);
		poe.put("entrymode", "B");
		poe.put("entrymaterial", String.valueOf(entry.getValue(RequireField.MATERIAL.getName())));
		poe.put("entryversion", entry.getValue(RequireField.__BOM_VERSION__.getName()));
		poe.put("entryauxproperty", entry.getValue(RequireField.MATERIALFLEXPROPS.getName()));
		poe.put("entryunit", entry.getValue(RequireField.BASEUNIT.getName()));
		poe.put("entrytype", entry.getValue(RequireField.__CHILDTYPE__.getName()));
		poe.put("entryqtytype", entry.getValue(RequireField.__CHILDAMTTYPE__.getName()));
		poe.put("entryqtynumerator", entry.getValue(RequireField.__CHILDNUMERATOR__.getName()));
		poe.put("entryqtydenominator", entry.getValue(RequireField.__CHILDDENOMINATOR__.getName()));
		poe.put("entryrequireqty", entry.getValue(RequireField.QTY.getName()));
		poe.put("entryrequiredate", entry.getValue(RequireField.DATE.getName()));
		poe.put("entryfixscrap", entry.getValue(RequireField.__FIXSCRAP__.getName()));
		poe.put("entryscraprate", entry.getValue(RequireField.__DYNAMICSCRAPRATIO__.getName()));
		poe.put("entrystandqty", entry.getValue(RequireField.STAND_QTY.getName()));
		// Loss quantity is required minus standard quantity: 105 required against 100 standard
		// gives 5.
		BigDecimal lossQty = MPSUtil.toBigDecimal(entry.getValue(RequireField.QTY.getName()))
				.subtract(MPSUtil.toBigDecimal(entry.getValue(RequireField.STAND_QTY.getName())));
		poe.put("entrylossqty", lossQty);
		poe.put("entrysupplyorg", entry.getValue(RequireField.SUPPLYORGUNIT.getName()));
		poe.put("entrybomid", entry.getValue(RequireField.__PARENT_BOMID__.getName()));
		poe.put("entrybomentryid", entry.getValue(RequireField.__BOM_ENTRYID__.getName()));
		poe.put("entrymaterialplanid", entry.getValue(RequireField.__CHILDMATERIALPLAN__.getName()));
		return poe;
	}

	/**
	 * Copies the replace-plan settings of the child requirement into the entry; a missing replace
	 * plan is stored as 0.
	 */
	private void fillFabPOEntryReplaceFields(Map<String, Object> poe, RequireRowData entry) {
		Long replacePlan = MPSUtil.convert(entry.getValue(RequireField.REPLACEPLAN.getName()), 0L);
		poe.put("entryreplaceplan", replacePlan);
		poe.put("entryreplacematerial", entry.getValue(RequireField.ISREPLACEPLANMM.getName()));
		poe.put("entryisreplace", entry.getValue(RequireField.ISREPLACE.getName()));
		poe.put("entryreplacepriority", entry.getValue(RequireField.REPLACEPRIORITY.getName()));
		poe.put("entryreplacestra", entry.getValue(RequireField.REPLACESTRA.getName()));
		poe.put("entryreplacemethod", entry.getValue(RequireField.REPLACEMETHOD.getName()));
		poe.put("entryrepmaterials", entry.getValue(RequireField.__REPLACE_MATERIAL__.getName()));
		poe.put("entryrepqty", entry.getValue(RequireField.__REPLACE_QTY__.getName()));
		poe.put("entryisjumpsupply", entry.getValue(RequireField.ISJUMPSUPPLY.getName()));
		poe.put("entryreplaceratio", entry.getValue(RequireField.REPLACERATIO.getName()));
		poe.put("entryisratiosplit", entry.getValue(RequireField.ISRATIOSPLIT.getName()));
		poe.put("entryisbyqty", entry.getValue(RequireField.ISBYQTY.getName()));
		poe.put("entrycpsreplacetype", entry.getValue(RequireField.CPSREPLACETYPE.getName()));
		poe.put("entrygrouprepclass", entry.getValue(RequireField.GROUPREPCLASS.getName()));
		poe.put("entryreplacegroup", entry.getValue(RequireField.REPLACEGROUP.getName()));
	}

	/**
	 * Copies lead time, supplier warehouse and location, and other extra child fields.
	 */
	private void fillFabPOEntryExtendFields(Map<String, Object> poe, RequireRowData entry) {
		poe.put("wastagerateformula", entry.getValue(RequireField.__DYNAMICSCRAPFORMULA__.getName()));
		poe.put("entryleadtime", entry.getValue(RequireField.__LEADTIME__.getName()));
		poe.put("entryconfiguredcode", entry.getValue(RequireField.CONFIGUREDCODE.getName()));
		poe.put("entrysupplyorgunitid", entry.getValue(RequireField.SUPPLIER_ORG.getName()));
		poe.put("entrywarehouse", entry.getValue(RequireField.SUPPLIER_WAREHOUSE.getName()));
		poe.put("entrylocation", entry.getValue(RequireField.SUPPLIER_SHIPPING.getName()));
		poe.put("entryisstockallot", entry.getValue(RequireField.ISSTOCKALLOT.getName()));
		poe.put("entryisjumplevel", entry.getValue(RequireField.IS_VIRTUAL_REQUIRE.getName()));
		poe.put("entryparentmaterial",
				entry.getValue(RequireField.__REAL_PARENT_MATERIAL__.getName()));
		poe.put("entryrequiretype", entry.getValue(RequireField.ENTRYREQUIRETYPE.getName()));
		poe.put("iskeypart", entry.getValue(RequireField.__IS_KEYPART__.getName()));
		poe.put("entrydependsourceno", entry.getValue(RequireField.DEPEND_SOURCE_BILLNO.getName()));
	}

	/**
	 * Sets the entry's usage percentage. Rows without a replace plan get 100. With a manual
	 * strategy, replace turned off for the run or no ratios, replace rows get 0 and main rows 100.
	 * Otherwise the row gets its priority's computed ratio, or 0 when the plan or priority has
	 * none.
	 */
	private void fillFabPOEntryUsageRatio(Map<String, Object> poe, RequireRowData entry, IMPSEnvProvider provider,
			Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityUseratio) {
		Long replacePlan = MPSUtil.convert(entry.getValue(RequireField.REPLACEPLAN.getName()), 0L);
		if (replacePlan == null || replacePlan <= 0) {
			poe.put("entryuseratio", BigDecimal.valueOf(100.0));
			return;
		}
		String replacestra = String.valueOf(entry.getValue(RequireField.REPLACESTRA.getName()));
		boolean isreplace = MPSUtil.convert(entry.getValue(RequireField.ISREPLACE.getName()), false);
		boolean isRatioEmpty = replaceplanReplacepriorityUseratio == null || replaceplanReplacepriorityUseratio.isEmpty();
		if (ReplaceStrategy.MANUAL.getValue().equals(replacestra) || !provider.isReplace() || isRatioEmpty) {
			poe.put("entryuseratio", isreplace ? BigDecimal.ZERO : BigDecimal.valueOf(100.0));
			return;
		}
		Map<String, BigDecimal> replacepriorityUseratio = replaceplanReplacepriorityUseratio.get(replacePlan);
		String replacepriority = String.valueOf(entry.getValue(RequireField.REPLACEPRIORITY.getName()));
		if (replacepriorityUseratio == null) {
			poe.put("entryuseratio", BigDecimal.ZERO);
			return;
		}
		BigDecimal useratio = replacepriorityUseratio.getOrDefault(replacepriority, BigDecimal.ZERO);
		poe.put("entryuseratio", useratio);
	}

	/**
	 * Called for each entry after all other fill steps, so an override sees the complete entry map
	 * and can overwrite any key.
	 */
	protected void updateFabPOEntry(Map<String, Object> poe, RequireRowData entry) {
		if (ctx != null) {
		}
	}

	/**
	 * 扩展点，供子类重写
	 */
	protected void updatePoHead(Map<String, Object> po, RequireRowData require) {
		if (ctx != null) {
		}
	}

}
