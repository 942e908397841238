/*
 * Holds the state of one order status conversion rule while a data provider runs it. The
 * constructor loads the mps_statusrule record, finds or creates its single mps_statusrulelog
 * record, and resolves the source and destination entity types. It also builds the destination
 * filter and, for each update entry, compiles its pre-condition formula and its true and false
 * rule actions, keyed by entry id. Every field those formulas and actions reference is gathered
 * into updateFields. Match and write fields, the match filter, the cache id and the order status
 * config are filled only through setters, and getAllSelectFields merges the field lists into one
 * select list.
 */
package kd.mmc.mps.mservice.orderpool.statusrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.runtime.CRBizRuleAction;
import kd.bos.entity.botp.runtime.CRBizRuleContext;
import kd.bos.entity.function.FunctionManage;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.StatusRuleFetchDataUtils;
import kd.mmc.mps.mservice.orderpool.StausRuleLog;

/**
 * 订单转换规则上下文
 */
public class StatusRuleContext {
    
    private static final Log log = LogFactory.getLog(StatusRuleContext.class);
    /**
     * Loaded rule record; getRuleFieldValue reads its fields.
     */
    private DynamicObject ruleObj;
    private MainEntityType srcEntityType;
    /**
     * Destination filter parsed from desfiltertxt_tag. It stays null when the rule yields none,
     * and desFilterFields then stays empty.
     */
    private QFilter desFilter;
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    public MainEntityType getDestEntityType() {
        return destEntityType;
    }
    private MainEntityType destEntityType;
    private String ruleName;
    
    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }
    public QFilter getMatchFilter() {
        return matchFilter;
    }

    public void setMatchFilter(QFilter matchFilter) {
        this.matchFilter = matchFilter;
    }
    
    /**
     * The field arrays start empty so getAllSelectFields can flatten them before any setter runs.
     * A setter given null makes that flatten throw NullPointerException.
     */
    private String[] matchEntryFields = new String[0];
    private String[] matchFields = new String[0];
    private String[] writeEntryFields = new String[0];
    private String[] writeFields = new String[0];
    private String[] updateFields = new String[0];
    /**
     * Stays null when the log save in the constructor returns no keys.
     */
    private StausRuleLog statusLog;
    
    public StausRuleLog getStatusLog() {
		return statusLog;
	}

	public String[] getDesFilterFields() {
        return desFilterFields;
    }

    public void setDesFilterFields(String[] desFilterFields) {
        this.desFilterFields = desFilterFields;
    }

    public QFilter getDesFilter() {
        return desFilter;
    }

    public void setDesFilter(QFilter desFilter) {
        this.desFilter = desFilter;
    }

    /**
     * Distinct property names used by desFilter's nested conditions.
     */
    private String[] desFilterFields = new String[0];

    public Map<Long, CRBizRuleAction> getTrueRuleActionMap() {
        return trueRuleActionMap;
    }

    public Map<Long, CRBizRuleAction> getFalseRuleActionMap() {
        return falseRuleActionMap;
    }

    public Map<Long, GetFormulaValue> getPreRuleActionMap() {
        return preRuleActionMap;
    }

    /**
     * Actions parsed from each update entry's utruerulejson_tag, keyed by entry id; an entry whose
     * element names no run action class has no key here.
     */
    private Map<Long,CRBizRuleAction> trueRuleActionMap=new HashMap<>(2);

    /**
     * Same as the true map, but parsed from ufalserulejson_tag.
     */
    private Map<Long,CRBizRuleAction> falseRuleActionMap=new HashMap<>(2);

    /**
     * Compiled formulas from uprejson_tag, keyed by update entry id; entries with a blank formula
     * are absent.
     */
    private Map<Long,GetFormulaValue> preRuleActionMap=new HashMap<>(2);

    private QFilter matchFilter;

    private String matchDataSetCacheId;

    private DynamicObject orderStatusCfg;

    public String getMatchDataSetCacheId() {
        return matchDataSetCacheId;
    }

    public void setMatchDataSetCacheId(String matchDataSetCacheId) {
        this.matchDataSetCacheId = matchDataSetCacheId;
    }

    public DynamicObject getOrderStatusCfg() {
        return orderStatusCfg;
    }

    public void setOrderStatusCfg(DynamicObject orderStatusCfg) {
        this.orderStatusCfg = orderStatusCfg;
    }

    /**
     * Throws KDBizException when no mps_statusrule record has this id. The rule's srcentity and
     * desentity must both be set, since their number is read without a null check.
     */
    public StatusRuleContext(Long ruleId) {
        ruleObj = BusinessDataServiceHelper.loadSingle(ruleId, "mps_statusrule");

        if(ruleObj == null) {
            throw new KDBizException(ResManager.loadKDString("订单状态转换规则不存在。", "StatusRuleContext_0", "mmc-mps-mservice", new Object[0]));
        }

        // 通过状态转换规则字段statusrule关联查询订单转换规则数据日志单据。
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("mps_statusrulelog", new QFilter("statusrule", QCP.equals, ruleId).toArray(), "", 1);
        // 若查询到单据，则获取该单据；若无单据，则新增一张订单转换规则数据日志单据，并将状态转换规则字段赋值为当前规则。
        if(objects.isEmpty()) {
            // A new log gets billstatus A and takes the rule number as billno; its id is read from
            // the first saved object.
            DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("mps_statusrulelog");
            logObject.set("statusrule", ruleId);
            logObject.set("billstatus", "A");
            logObject.set("billno", ruleObj.getString("number"));
            Object[] logPKs = SaveServiceHelper.save(new DynamicObject[]{logObject});

            // An empty save result leaves statusLog null.
            if(logPKs != null && logPKs.length > 0) {
                this.statusLog = new StausRuleLog(((DynamicObject) logPKs[0]).getLong("id"));
            }
        } else {
            this.statusLog = new StausRuleLog((Long) objects.get(0));
        }

        DynamicObject srcEntity = ruleObj.getDynamicObject("srcentity");
        srcEntityType = MetadataServiceHelper.getDataEntityType(srcEntity.getString("number"));
        DynamicObject destEntity = ruleObj.getDynamicObject("desentity");
        destEntityType = MetadataServiceHelper.getDataEntityType(destEntity.getString("number"));

        //处理目标单的过滤信息
        desFilter =StatusRuleFetchDataUtils.getQFilter(ruleObj, "desfiltertxt_tag");
        if(desFilter != null) {
            // Each nested condition contributes its property name once; if the conditions test
            // qty, status and qty again, the array is [qty, status].
            desFilterFields = desFilter.getNests(true).stream().map(d -> d.getFilter().getProperty()).distinct().toArray(String[]::new);
        }
        //处理动作体的信息
        DynamicObjectCollection updateEntry = ruleObj.getDynamicObjectCollection("updateentry");
        // Collects every field the formulas and actions read, in entry order with duplicates kept;
        // it becomes updateFields.
        List<String> ls = new ArrayList<>(2);
        for (DynamicObject entry : updateEntry) {
            //加载前置规则的公式
            String preformulaJson = entry.getString("uprejson_tag");
            if(StringUtils.isNotBlank(preformulaJson)){
                CRCondition condition = SerializationUtils.fromJsonString(preformulaJson, CRCondition.class);
                // destEntityType is cast to BillEntityType here and below, so the destination must
                // be a bill entity or a ClassCastException is thrown.
                GetFormulaValue preFormulaValue = new GetFormulaValue((BillEntityType) destEntityType,condition.buildFullFormula(destEntityType), FunctionManage.get());
                // The formula's variables add their field names so those fields are selected with
                // the data.
                ls.addAll(preFormulaValue.getVars().stream().map(p -> p.getFieldProp().getName()).collect(Collectors.toList()));
                preRuleActionMap.put(entry.getLong("id"),preFormulaValue);
            }

            String trueRule = entry.getString("utruerulejson_tag");
            if (StringUtils.isNotBlank(trueRule)){

               CRBizRuleElement truleElement= SerializationUtils.fromJsonString(trueRule, CRBizRuleElement.class);
               // Only an element naming a run action class yields an action. TypesContainer
               // creates it from that class name, and its context binds the destination type with
               // no write-back rule.
               if (truleElement!=null && StringUtils.isNotBlank(truleElement.getRunActionClass())) {
                   CRBizRuleAction trueRuleAction = TypesContainer.createInstance(truleElement.getRunActionClass());
                   CRBizRuleContext bizRuleContext = new CRBizRuleContext((BillEntityType) destEntityType, (WriteBackRuleElement) null, truleElement);
                   bizRuleContext.setFuncLib(FunctionManage.get());
                   trueRuleAction.setContext(bizRuleContext);
                   trueRuleActionMap.put(entry.getLong("id"), trueRuleAction);

                   Map<String, IDataEntityProperty> fieldProps = trueRuleAction.getFieldProps();

                   // Field properties the action declares are added to the select list.
                   fieldProps.values().stream().map(IMetadata::getName).forEach(ls::add);
               }
            }


            String falseRule = entry.getString("ufalserulejson_tag");
            if (StringUtils.isNotBlank(falseRule)){


                CRBizRuleElement fruleElement= SerializationUtils.fromJsonString(falseRule, CRBizRuleElement.class);
                // Built the same way as the true action.
                if (fruleElement!=null && StringUtils.isNotBlank(fruleElement.getRunActionClass())) {
                    CRBizRuleAction falseRuleAction = TypesContainer.createInstance(fruleElement.getRunActionClass());

                    CRBizRuleContext  bizRuleContext = new CRBizRuleContext((BillEntityType) destEntityType, (WriteBackRuleElement) null, fruleElement);
                    bizRuleContext.setFuncLib(FunctionManage.get());
                    falseRuleAction.setContext(bizRuleContext);
                    falseRuleActionMap.put(entry.getLong("id"), falseRuleAction);

                    Map<String, IDataEntityProperty> fieldProps = falseRuleAction.getFieldProps();

                    fieldProps.values().stream().map(IMetadata::getName).forEach(ls::add);
                }
            }
        }

        // Computed once here; setUpdateFields replaces the whole array.
        updateFields = ls.toArray(new String[0]);
    }
    
    public String[] getMatchEntryFields() {
        return matchEntryFields;
    }
    
    public void setMatchEntryFields(String[] matchEntryFields) {
        this.matchEntryFields = matchEntryFields;
    }
    
    public String[] getUpdateFields() {
        return updateFields;
    }
    
    public void setUpdateFields(String[] updateFields) {
        this.updateFields = updateFields;
    }
    
    public String[] getMatchFields() {
        return matchFields;
    }
    
    public void setMatchFields(String[] matchFields) {
        this.matchFields = matchFields;
    }
    
    public String[] getWriteEntryFields() {
        return writeEntryFields;
    }
    
    public void setWriteEntryFields(String[] writeEntryFields) {
        this.writeEntryFields = writeEntryFields;
    }
    
    public String[] getWriteFields() {
        return writeFields;
    }
    
    public void setWriteFields(String[] writeFields) {
        this.writeFields = writeFields;
    }
    
    public DynamicObject getRuleObj() {
        return ruleObj;
    }
    
    /**
     * Unchecked cast: the caller's expected type must match the stored value, or a
     * ClassCastException is thrown at the call site.
     */
    public <T> T getRuleFieldValue(String fieldName) {
        return (T) ruleObj.get(fieldName);
    }
    
    public String[] getAllSelectFields() {
        // Concatenates writeFields, updateFields, matchFields and desFilterFields in that order
        // without removing duplicates; for example, [a], [b, a], [] and [c] give [a, b, a, c].
        // matchEntryFields and writeEntryFields are not included.
        return Stream.of(writeFields, updateFields, matchFields,desFilterFields).flatMap(Stream::of).toArray(String[]::new);
    }


}
