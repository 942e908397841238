package kd.mmc.mps.mservice.planengine.step.sub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.IMPSResult;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.Tips;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.manager.MPSWorkCalendarManager;
import kd.mmc.mps.mservice.planengine.model.date.OrgBasedCalendarModel;
import kd.mmc.mps.mservice.planengine.model.table.ChooseCycleData;
import kd.mmc.mps.mservice.planengine.model.table.MergeDataTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 * 需求数据的生成物料及生产部门应用合并规则
 */
public class MPSMergeRuleSubStep extends AbstractMPSSubStep {
	
	private static Log logger = LogFactory.getLog(MPSMergeRuleSubStep.class);
	protected boolean isDetailLogEnabled() {
		return "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG));
	}
	protected void logDetail(String message) {
		if(isDetailLogEnabled()) logger.warn(message);
	}
	private static final String CYCLE_TYPE_DYNAMIC = "A";
	private static final String CYCLE_TYPE_FIXED = "B";
	private static final String CYCLE_TYPE_CHOOSE = "C";
	private static final String MERGE_TYPE_EARLIEST = "A";
	private static final String MERGE_TYPE_LATEST = "B";
	
	public MPSMergeRuleSubStep(IMPSEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected IMPSResult executeImpl() {
		requireDataMerge();
		this.dataAmount = ctx.requireDatas().getSrcDatas().getDatas().size();
		return null;
	}
	@Override
	public String getDesc() {
		return Tips.getApplyMergeRule();
	}
	
	
	/**
	 * 需求数据合并
	 * 
	 */
	protected void requireDataMerge() {
		RequirementDataTable requireTbl = ctx.requireDatas();
		int size = requireTbl.getSrcDatas().getDatas().size();
		if (size <= 0) 
			return;
		//主循环：1.锁定行直接跳过；2.有异常跳过；
		// 物料+供应组织 -》 合并规则表
		// 合并组key -》 需求行号
		Map<String, MergeDataTable> mergeDataTableMap = new HashMap<>(2);
		Map<String, List<Integer>> mergeGroupMap = new HashMap<>(16);
		for (int i = 0; i < size; i++) {
			RequireRowData requireData = requireTbl.fetchRow(i);
			BigDecimal qty = MPSUtil.toBigDecimal(requireData.getValue(RequireField.QTY.getName()));
			Object mId = requireData.getValue(RequireField.MATERIAL.getName());
			Object org = requireData.getValue(RequireField.SUPPLYORGUNIT.getName());
			requireData.getValue(RequireField.MATERIALFLEXPROPS.getName());
			String mIdStr = String.valueOf(mId);
			
			if(shouldSkipRequireData(requireTbl, requireData, i, mIdStr, qty)) {
				continue;
			}
			
			String key = String.format("%s\u0001%s", mIdStr, org);
			MergeDataTable mergeDataTable = mergeDataTableMap.get(key);
			if(mergeDataTable == null) {
				Long ruleId = MPSUtil.convert(requireData.getValue(RequireField.DEMANDMERGERULE.getName()), 0L);
				if (ruleId <= 0L) {//没有规则，直接跳下条数据
					continue;
				}
				if(isDetailLogEnabled()) logger.warn(String.format("ctxid: %s, mpsrunner mid: %s, ruleid: %s", ctx.getMPSContextId(), key, ruleId));
				mergeDataTableMap.put(key, mergeDataTable = ctx.createMergeTable(String.valueOf(ruleId)));
			}
			
			List<String> fields = new ArrayList<>(mergeDataTable.getMergeFields());
			String groupKey = buildMergeGroupKey(requireData, key, fields, mergeDataTable);
			List<Integer> list = mergeGroupMap.computeIfAbsent(groupKey, k -> new ArrayList<>(16));
			list.add(i);
		}
		
		processMergeGroups(requireTbl, mergeGroupMap, mergeDataTableMap);
	}
	
	
	/**
	 * 构建合并组key
	 * key包含：需求数据来源 + 物料&供应组织 + 合并字段&规则对应值
	 *  
	 * @param requireData requireData
	 * @param materialOrgKey materialOrgKey
	 * @param fields fields
	 * @param mergeDataTable mergeDataTable
	 * @return key
	 */
	protected String buildMergeGroupKey(RequireRowData requireData, String materialOrgKey, List<String> fields, MergeDataTable mergeDataTable) {
		StringBuilder groupKeys = new StringBuilder();
		Object reqSource = requireData.getValue(RequireField.__REQUIRE_SOURCE__.getName());
		if (!mergeDataTable.isRequireSource()) {
			reqSource = ' ';
		}
		groupKeys.append(reqSource);
		//拼上物料和供应组织
		groupKeys.append('\u0001').append(materialOrgKey);
		//拼上合并维度，日期字段不算
		for (String field : fields) {
			Integer fieldIdx = ctx.requireDatas().getColIdx().get(field);
			if(fieldIdx != null && !RequireField.MATERIAL.getName().equalsIgnoreCase(field)
					&& !RequireField.SUPPLYORGUNIT.getName().equalsIgnoreCase(field)
					&& !RequireField.DATE.getName().equalsIgnoreCase(field)) {
				groupKeys.append('\u0001').append(requireData.get(fieldIdx));		
			}
		}
		return groupKeys.toString();
	}
	
	/**
	 * 按合并组应用合并规则和拆分批量
	 * 
	 * @param requireTbl requireTbl
	 * @param mergeGroupMap mergeGroupMap
	 * @param mergeDataTableMap mergeDataTableMap
	 */
	private void processMergeGroups(
			RequirementDataTable requireTbl,
			Map<String, List<Integer>> mergeGroupMap,
			Map<String, MergeDataTable> mergeDataTableMap) {
		for (Map.Entry<String, List<Integer>> entry : mergeGroupMap.entrySet()) {
			List<Integer> list = entry.getValue();
			RequireRowData firstRequire = requireTbl.fetchRow(list.get(0));
			Map<String, Integer> mergedDataIndexMap = new HashMap<>();
			// 需求时间排序数组
			// 首位存放0作为起始值，故比list多1个长度
			Long[] reqDateSortArray = new Long[list.size() + 1]; 
			int i = getReqDateSortArray(list, reqDateSortArray);
			Object ruleId = firstRequire.getValue(RequireField.DEMANDMERGERULE.getName());
			String mIdStr = String.valueOf(firstRequire.getValue(RequireField.MATERIAL.getName()));
			String org = String.valueOf(firstRequire.getValue(RequireField.SUPPLYORGUNIT.getName()));

			MergeDataTable mergeDataTable = mergeDataTableMap.getOrDefault(
				String.format("%s\u0001%s", mIdStr, org),
				ctx.createMergeTable(String.valueOf(ruleId)));
			BigDecimal splitBatch = mergeDataTable.getSplitBatch();
			requireDataMergeByGroupAttr(list, mergeDataTable, mergedDataIndexMap, reqDateSortArray, i);
			// 拆分批量-独立
			requireDataMergeBySplitBatch(mergedDataIndexMap, splitBatch);
		}
	}
	
	/**
	 * 是否用合并规则
	 * 
	 * @param ctx ctx
	 * @return boolean
	 */
	protected boolean isRequireMerge( IMPSEnvProvider ctx, RequireRowData requireData) {
		return true;
	}
	
	/**
	 * 是否跳过合并规则
	 * 
	 * @param requireTbl requireTbl
	 * @param requireData requireData
	 * @param rowIndex rowIndex
	 * @param mIdStr mIdStr
	 * @param qty qty
	 * @return boolean
	 */
	private boolean shouldSkipRequireData(RequirementDataTable requireTbl, RequireRowData requireData, int rowIndex, String mIdStr, BigDecimal qty) {
		if (requireTbl.isLock(rowIndex)) {//行锁定，直接下一行
			return true;
		}
		
		if("null".equals(mIdStr) || "0".equals(mIdStr)||qty==null||qty.compareTo(BigDecimal.ZERO) <= 0)
			return true;
		String exp = MPSUtil.convert(requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()), "");
		if(!StringUtils.isEmpty(exp) && MPSUtil.hasException(exp))//生成了异常的需求跳过
			return true;
		
		//直接使用库存满足的需求跳过
		if(MPSUtil.convert(requireData.getValue(RequireField.ISSTOCK.getName()), false)) {
			return true;
		}
		//替代需求不参与合并
		if(requireData.getString(RequireField.__REPLACE_REQUIRE_KEY__.getName())!=null) {
			return true;
		}
		//子合并和拆分内部需求（非独立拆分合并）不参与合并
		if(MPSUtil.convert(requireData.getValue(RequireField.__IS_SUB_INTERNAL_.getName()), false)) {
			return true;
		}
		
		if(!isRequireMerge(ctx, requireData))	return true;
		return false;
	}
	
	/**
	 * 将需求数据的需求时间去重并按从小到大排列
	 * 
	 * @param list list
	 * @param reqDateSortArray reqDateSortArray
	 * @return int
	 */
	protected int getReqDateSortArray(List<Integer> list, Long[] reqDateSortArray) {
		int i = 1;
		reqDateSortArray[0] = 0L;
		for (Integer idx : list) {
			RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
			Long date = MPSUtil.convert(requireRowData.getValue(RequireField.DATE.getName()), System.currentTimeMillis());
			// 按照从小到大的顺序排列，相同的不处理
			if (date > reqDateSortArray[i - 1]) {
				reqDateSortArray[i] = date;
				i++;
			} else if (date < reqDateSortArray[i - 1]) {
				// 反过来，是小的时候
				if (!checkIsRepeat(i - 1, reqDateSortArray , date)) {
					int j = i;
					// 加在队列最后,并把数值往前调整位置
					reqDateSortArray[j] = date;
					// 把新增加的数往前调整位置，如果新增的数小于前面的数，就两两对换位置，直至前面的数不比它大
					while (j >= 1 && reqDateSortArray[j - 1] > reqDateSortArray[j]) {
						//两两交换位置
						Long x = reqDateSortArray[j];
						reqDateSortArray[j] = reqDateSortArray[j - 1];
						reqDateSortArray[j - 1] = x;
						j--;
					}
					i++;
				}
			}
		}
		return i;
	}
	
	
	
	/**
	 * 确保队列里没重复数据
	 * 
	 * @param i i
	 * @param reqDateSortArray reqDateSortArray
	 * @param date date
	 * @return boolean
	 */
	protected boolean checkIsRepeat(int i, Long[] reqDateSortArray, Long date) {
		for (int j = i - 1; j >= 0; j--) {
			if (date.longValue() == reqDateSortArray[j].longValue()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 拆分批量 - 独立
	 * 
	 * @param mergedDataIndexMap mergedDataIndexMap
	 * @param splitBatch splitBatch
	 */
	protected void requireDataMergeBySplitBatch(Map<String, Integer> mergedDataIndexMap, BigDecimal splitBatch) {
		if (splitBatch == null) //没设置为0
			splitBatch = BigDecimal.ZERO;
		
		for (Map.Entry<String, Integer> dataEntry : mergedDataIndexMap.entrySet()) {
			//获取一条合并记录
			RequireRowData data = ctx.requireDatas().fetchRow(dataEntry.getValue());
			//获取其数量
			BigDecimal qty = MPSUtil.toBigDecimal(data.getValue(RequireField.QTY.getName()));
			while (splitBatch.compareTo(BigDecimal.ZERO) > 0
					&& qty.compareTo(splitBatch) > 0) { //如果拆分批量 > 0
				Object[] cloneData = new Object[0];
				try {
					cloneData = clone(data.getValues());
				} catch (IOException | ClassNotFoundException e) {
					throw new MPSBizException(Errors.getRequireMergeError(), e.getMessage(), e.getStackTrace());
				}
				cloneData[ctx.requireDatas().getColIdx().get(RequireField.QTY.getName())] = splitBatch;
				ctx.requireDatas().fill(cloneData);
				qty = qty.subtract(splitBatch);
			}

			if (qty.compareTo(BigDecimal.ZERO) > 0) { //更新数量
				data.update(RequireField.QTY.getName(), qty);
			}
		}
	}
	
	protected void requireDataMergeByGroupAttr(List<Integer> list, MergeDataTable mergeDataTable, Map<String, Integer> mergedDataIndexMap, Long[] reqDateSortArray, int size) {
		StringBuilder groupKeys = new StringBuilder();
		List<String> fields = new ArrayList<>(mergeDataTable.getMergeFields());
		for (Integer i : list) {
			RequireRowData data = ctx.requireDatas().fetchRow(i);
			groupKeys.setLength(0);
			
			//需求数量
			BigDecimal qty = MPSUtil.toBigDecimal(data.getValue(RequireField.QTY.getName()));

			Object reqSource = data.getValue(RequireField.__REQUIRE_SOURCE__.getName());
			if (!mergeDataTable.isRequireSource()) {
				reqSource = ' ';
			}
			groupKeys.append(reqSource);

			//供应、生产组织、物料
			Object obj = data.getValue(RequireField.PRODUCTIONORGUNIT.getName());
			String requireProductOrgUnitID = obj == null ? null:String.valueOf(obj);
            
            obj = data.getValue(RequireField.SUPPLYORGUNIT.getName());
			String supplyOrgUnitID = obj == null ? null:String.valueOf(obj);
            
            obj = data.getValue(RequireField.MATERIAL.getName());
			String materialId = obj == null ? null:String.valueOf(obj);
            
            MPSWorkCalendarManager wcm = ctx.dateManager();
            //获取需求计划时间处理的日发生期
            OrgBasedCalendarModel requireCal = wcm.get(supplyOrgUnitID, requireProductOrgUnitID, materialId);
            
			boolean isDataMerge = false;
			Date requireDate = null;
			for (String identif : fields) {
				Integer idx = ctx.requireDatas().getColIdx().get(identif);
				if(idx == null) 
					continue;
				
				Object colData = data.get(idx);
 				if (RequireField.DATE.getName().equalsIgnoreCase(identif)) {
					requireDate = new Date((long) colData);
					requireDate = getMergeData(requireDate,  mergeDataTable, reqDateSortArray, size, requireCal);
					groupKeys.append('\u0001').append(requireDate.getTime());
					isDataMerge = true;
				} else if (colData != null) {
					groupKeys.append('\u0001').append(colData);
				}
			}

			String mergeKey = groupKeys.toString();
			RequireRowData existData = mergedDataIndexMap.get(mergeKey) == null ? null
					:ctx.requireDatas().fetchRow(mergedDataIndexMap.get(mergeKey));
			logDetail(String.format("MPSMergeRuleSubStep-%s，mergeKey：%s - isExist[%s]。", 
					ctx.getRunLogNumber(),mergeKey, existData!=null));
			if(existData != null) {//存在可合并的去除可合并的需求
				BigDecimal sumQty = MPSUtil.toBigDecimal(existData.getValue(RequireField.QTY.getName()));
				sumQty = sumQty.add(qty);
				existData.update(RequireField.QTY.getName(), sumQty);
				data.update(RequireField.QTY.getName(), BigDecimal.ZERO);
				//记录那些单据在合并中
				data.update(RequireField.__IS_MERGE_.getName(), Boolean.TRUE);
				data.update(RequireField.__MERGE_REQBILL_NUM_.getName(), existData.getValue(RequireField.BILLNUMBER.getName()));
				data.update(RequireField.__MERGE_REQBILL_ID_.getName(), existData.getValue(RequireField.BILLID.getName()));
				data.update(RequireField.__MERGE_REQBILL_ENTRYID_.getName(), existData.getValue(RequireField.BILLENTRYID.getName()));
				data.update(RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName(), existData.getValue(RequireField.BILLENTRYSEQ.getName()));
				
				saveMergeBillNum(existData,data);
			}else {
				mergedDataIndexMap.put(mergeKey, i);
				saveMergeBillNum(data,data);
			}
			data.update(RequireField.__MERGE_REQQTY_.getName(), qty);
			if (isDataMerge) {
				data.update(RequireField.DATE.getName(), requireDate.getTime());
			}
		}
	}
	
	
	protected void saveMergeBillNum(RequireRowData existData,RequireRowData data) {
		
	}
	

	protected Object[] clone(Object[] objects) throws IOException, ClassNotFoundException {
		Object[] outer = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(objects);

		// 将流序列化成对象
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		ObjectInputStream ois = new ObjectInputStream(bais);
		outer = (Object[]) ois.readObject();
		return outer;
	}

	/**
	 * 
	 *  取合并时间
	 * @param requireDate 需求计划时间
	 * @param mergeDataTable 应用的合并规则
	 * @param reqDateSortArray 需求计划时间列表
	 * @param size 需求计划时间列中的个数
	 */
	protected Date getMergeData(Date requireDate, MergeDataTable mergeDataTable, Long[] reqDateSortArray, int size, OrgBasedCalendarModel requireCal) {
		
		//循环周期类型：A 动态循环 B 固定周期 C 自定义循环
		String cycleType = mergeDataTable.getCycleType();
		//合并方式：A 取最早时间  B 取最晚时间
		String mergeType = mergeDataTable.getMergeType()==null?MERGE_TYPE_EARLIEST: mergeDataTable.getMergeType();
		//日期偏移天数
		int dateOffsetDay = mergeDataTable.getDateOffsetDay() == null ? 0 : mergeDataTable.getDateOffsetDay();
		Date newRequireDate = requireDate;
		if (CYCLE_TYPE_DYNAMIC.equalsIgnoreCase(cycleType)) {
			//动态循环
			newRequireDate = mergeByDynamicCycle(requireDate, mergeDataTable, reqDateSortArray, size, mergeType, dateOffsetDay);
			
			
		} else if (CYCLE_TYPE_FIXED.equalsIgnoreCase(cycleType)) {
			// 固定周期
			newRequireDate = mergeByFixedCycle(requireDate, mergeDataTable, reqDateSortArray, mergeType, dateOffsetDay);
			
		} else if (CYCLE_TYPE_CHOOSE.equalsIgnoreCase(cycleType)) {
			// 自定义周期
			newRequireDate = mergeByChooseCycle(requireDate, mergeDataTable); 
		}

		logDetail(String.format("MPSMergeRuleSubStep-%s，cycleType：%s，requireDate[%s]，newRequireDate[%s]", 
				ctx.getRunLogNumber(),cycleType, requireDate, newRequireDate));
		
		if(requireCal==null) {
			return newRequireDate;
		}else {
			return requireCal.getDate(newRequireDate, true).getTime();
		}
	}
	
	private Date mergeByDynamicCycle(Date requireDate, MergeDataTable mergeDataTable, Long[] reqDateSortArray, 
			int size, String mergeType, int dateOffsetDay) {
		Integer dynamicCycle = mergeDataTable.getDynamicCycle();
		Date date = new Date(reqDateSortArray[1]);
		if (date.after(requireDate)) {
			return requireDate;
		}
		//日期偏移天数不能>=合并设置的天数，如超出则取合并设置的天数-1
		if (dateOffsetDay >= dynamicCycle) {
			dateOffsetDay = dynamicCycle - 1;
		}
		int cycleNum = 0;
		int startIdx = 1;
		for (int i = 1; i < size; i++) {
			Date newReqDate = new Date(reqDateSortArray[i]);
			//计划时间不早于最早的需求时间
			if (!date.after(newReqDate)) {
				cycleNum += 1;
				if (cycleNum == 1) {
					startIdx = i;
				}
				cycleNum %= dynamicCycle;
				if (requireDate.compareTo(newReqDate) == 0) {
					int dateIdx;
					// 合并方式：A 最早，B 最晚
					if (MERGE_TYPE_LATEST.equalsIgnoreCase(mergeType)) {
						dateIdx = startIdx + dynamicCycle - 1 >= size ? size - 1 : startIdx + dynamicCycle - 1;
					} else {
						dateIdx = dateOffsetDay + startIdx >= size ? size - 1 : dateOffsetDay + startIdx;
					}
					return new Date(reqDateSortArray[dateIdx]);
				}
			}
		}
		return requireDate;
	
	}
	
	/**
	 * 固定周期合并,1.换算固定周期所在周期，求出所在周期的合并时间：如果A-最早，合并时间=当前周期开始日期；如果B-最晚，合并时间=当前周期结束日期。
	 * 2.加偏移天数：合并时间+偏移天数（合并方式为B-最晚时偏移天数为0）
	 */
	private Date mergeByFixedCycle(Date requireDate, MergeDataTable mergeDataTable, Long[] reqDateSortArray, 
			String mergeType, int dateOffsetDay) {
		Integer fixedCycle = mergeDataTable.getFixedCycle();
		Date date = new Date(reqDateSortArray[1]);
		if (date.after(requireDate)) {
			return requireDate;
		}
		LocalDate localDate = MPSUtil.date2LocalDate(date);
		LocalDate localReqDate = MPSUtil.date2LocalDate(requireDate);
		long day1 = localDate.toEpochDay();
		long day2 = localReqDate.toEpochDay();
		long day = day2 - day1 + 1;
		//求出在经过多少个周期 n
		long n = (long) Math.ceil(day / (fixedCycle * 1.0));
		//日期偏移天数不能>=合并设置的天数，如超出则取合并设置的天数-1
		if (dateOffsetDay >= fixedCycle) {
			dateOffsetDay = fixedCycle - 1;
		}
		LocalDate resultLocalDate;
		//合并方式：A 最早，B 最晚
		if (MERGE_TYPE_LATEST.equalsIgnoreCase(mergeType)) {
			resultLocalDate = localDate.plusDays(n * fixedCycle - 1);
			dateOffsetDay = 0;
		} else {
			resultLocalDate = localDate.plusDays((n - 1) * fixedCycle);
		}
		resultLocalDate = resultLocalDate.plusDays(dateOffsetDay);

		return MPSUtil.localDate2Date(resultLocalDate);
	}
	
	/**
	 * 自定义循环合并，如果需求计划时间在周期范围内，返回合并时间，不在则返回需求计划时间本身（不合并）
	 * 
	 * @param requireDate 需求计划时间
	 * @param mergeDataTable 应用的合并对象
	 */
	private Date mergeByChooseCycle(Date requireDate, MergeDataTable mergeDataTable) {
		List<ChooseCycleData> chooseCycles = mergeDataTable.getChooseCycleDatas();
		if(chooseCycles.isEmpty()) {
			logger.warn(String.format("MPSMergeRuleSubStep-%s，chooseCycles is empty ", ctx.getRunLogNumber() ));
		}
		for (ChooseCycleData cycleData : chooseCycles) {
			Date startDate = cycleData.getStartDate();
			Date endDate = cycleData.getEndDate();
			Date mergeDate = cycleData.getMergeDate();
			logDetail(String.format("MPSMergeRuleSubStep-%s，startDate：%s，endDate[%s]，mergeDate[%s]，requireDate[%s] ", 
					ctx.getRunLogNumber(),startDate, endDate, mergeDate, requireDate));
			if (startDate.compareTo(requireDate) <= 0 && endDate.compareTo(requireDate) >= 0) {
				return mergeDate;
			}
		}
		return requireDate;
	}
	
	

	

}
