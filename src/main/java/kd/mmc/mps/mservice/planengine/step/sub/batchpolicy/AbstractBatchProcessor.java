/*
 * Splits and matches requirement mappings for batch-size planning policies, on top of a shared
 * provider that holds the material-keyed mapping lists and the set of unvisited mappings.
 * splitMappingByBatchQty and setCurrentMappingToBatchQty cut a net requirement into batch-sized
 * plan orders, give each a generated order number and id, and push them onto a caller-owned stack.
 * productRichMapping later pops those entries and records each use under the material id in the
 * provider. richMappingSupply consumes such recorded entries for a new requirement and adds the
 * covered portions back to the unvisited set with order creation switched off. Subclasses supply
 * only splitOrderByMergedMapping.
 */
package kd.mmc.mps.mservice.planengine.step.sub.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.util.StringUtils;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.utils.DataBalanceUtil;
import kd.mmc.mps.mservice.planengine.utils.DataMatchUtils;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 * 批量策略公共处理抽象类
 * <p>提供批量策略实现类中公共方法或方法模板
 *
 */
public abstract class AbstractBatchProcessor {
    /**
     * Shared environment: gives the material-id keyed RSMapping lists and the balance details
     * whose unvisited set drives later calculation; every method here reads or writes through it.
     */
    protected IMPSEnvProvider provider;
    /**
     * Instance-wide switch read by setIsClearSupplys: it starts false, so the first mapping passed
     * through keeps its supplies and every later one is cleared. The flag is never reset, so this
     * holds for the life of the processor.
     */
    protected boolean isClearSupplys = false;
    public AbstractBatchProcessor(IMPSEnvProvider provider) {
        this.provider = provider;
    }
    /**
     * 产生占丰流程
     *
     * @param rsMappingStack rs计算时出栈元素放入此栈
     * @param mapping        需求节点原始数据
     * @param qty            剩余需求量
     * @return 剩余需求量
     */
    public BigDecimal productRichMapping(Stack<DataBalanceTable.RSMapping> rsMappingStack, DataBalanceTable.RSMapping mapping, BigDecimal qty) {
        // The material id, defaulting to 0, is the key under which the new rich mapping is filed
        // in provider.getRsMappings().
        RequireRowData require = mapping.getRequire();
        Long mId = MPSUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        // 出栈
        DataBalanceTable.RSMapping quoteMapping = rsMappingStack.pop();
        // A non-null virtual quantity marks an entry made by setCurrentMappingToBatchQty, which
        // seeds it from beforeMergedQty; entries pushed by splitMappingByBatchQty fall back to
        // their rQty.
        boolean isVirtual = quoteMapping.getVirtualQty() != null;
        BigDecimal quoteQty = isVirtual ? quoteMapping.getVirtualQty() : quoteMapping.getrQty();
        if (quoteQty.compareTo(BigDecimal.ZERO) > 0) {
            DataBalanceTable.RSMapping nsmapping = mapping.clone();
            setIsClearSupplys(nsmapping);
            String poNum = quoteMapping.getRequire().getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
            Long poId = quoteMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());
            // Takes the smaller of quote and remaining demand. Example: quote 50 and qty 30 give a
            // clone of 30 and leave a virtual 20; quote 20 and qty 30 give a clone of 20 and a
            // virtual 0.
            if (quoteQty.compareTo(qty) < 0) {
                nsmapping.setrQty(quoteQty);
                quoteMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName(), quoteQty);
                if (isVirtual) {
                    quoteMapping.setVirtualQty(BigDecimal.ZERO);
                }
            } else {
                nsmapping.setrQty(qty);
                quoteMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName(), qty);
                if (isVirtual) {
                    quoteMapping.setVirtualQty(quoteQty.subtract(qty));
                }
            }
            // Subtracts the full quote even when it exceeds qty, so the result is negative when
            // the quote more than covers the demand (50 against 30 returns -20).
            qty = qty.subtract(quoteQty);
            // Stamps the clone with the quote's order number, order id, date, tracking, WBS,
            // supplier, lead days and flex properties so it points at that order.
            batchRichUpdateFields(nsmapping, quoteMapping, poNum, poId);
            // 放入需求节点
            if (provider.getRsMappings().get(mId) != null) {
                List<DataBalanceTable.RSMapping> mappingList = provider.getRsMappings().get(mId);
                mappingList.add(nsmapping);
            } else {
                List<DataBalanceTable.RSMapping> mappingList = new ArrayList<>(16);
                mappingList.add(nsmapping);
                provider.getRsMappings().put(mId, mappingList);
            }
            // 最后一笔实际使用的占料
            if (isVirtual && quoteMapping.getVirtualQty().compareTo(BigDecimal.ZERO) <= 0) {
                quoteMapping.setCalDetail(false);
            }
        }
        return qty;
    }
    /**
     * 当前需求节点数量设置为最小批量或固定批量
     *
     * @param mapping    需求节点原始数据
     * @param minBatchQty   最小批量数量
     * @param rsMappingStack rs计算时出栈元素放入此栈
     */
    public void setCurrentMappingToBatchQty(DataBalanceTable.RSMapping mapping, BigDecimal minBatchQty, Stack<DataBalanceTable.RSMapping> rsMappingStack) {
        // Leaves the date unchanged and passes an interval of 0.
        setCurrentMappingToBatchQty(mapping, null, 0, minBatchQty, rsMappingStack);
    }
    /**
     * 当前需求节点数量设置为批量数量
     *
     * @param mapping    需求节点原始数据
     * @param date       需求日期，为空时不更新
     * @param batchQty   批量数量
     * @param rsMappingStack rs计算时出栈元素放入此栈
     */
    public void setCurrentMappingToBatchQty(DataBalanceTable.RSMapping mapping, Date date, int intervalperiod, BigDecimal batchQty, Stack<DataBalanceTable.RSMapping> rsMappingStack) {
        RequireRowData require = mapping.getRequire();
        //  需求日期固定为指定日期，再进行计算日历
        if (date != null) {
            // Only with a date is the requirement date reset via the calendar, which also clears
            // its start and end dates.
            updateDates(date, mapping, provider);
        }
        // The pre-merge quantity becomes the virtual balance that productRichMapping draws down,
        // while rQty becomes the batch size ordered.
        mapping.setVirtualQty(mapping.getBeforeMergedQty());
        mapping.setrQty(batchQty);
        // Writes a fresh order number and id onto the mapping before it is cloned, so the pushed
        // clone carries the same order identity.
        PlanOrderInfo planOrderInfo = generatePlanOrderInfo(mapping, require);
        // Called for both the mapping and its clone, so with a fresh processor the first call only
        // sets the flag and the clone's supplies are cleared.
        setIsClearSupplys(mapping);
        DataBalanceTable.RSMapping nsmapping = mapping.clone();
        setIsClearSupplys(nsmapping);
        // 入栈
        rsMappingStack.push(nsmapping);
        // 子节点增加关联凭证信息
        if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
            // Each child is linked to the new order by copying the order number, id and the
            // parent's date and tracking fields onto it.
            for (DataBalanceTable.RSMapping child : mapping.getChildMappings()) {
                batchRichUpdateFields(child, mapping, planOrderInfo.getPoNum(), planOrderInfo.getPoId());
            }
        }
    }
    /**
     * 将原始需求按照占比结果构造计划订单数据和下级物料需求
     *
     * @param mapping      原始需求
     * @param rsmapping    拆分后的数据
     * @param poNum        计划订单号
     * @param poId         计划订单id
     * @param richMapping  占料
     */
	 public abstract void splitOrderByMergedMapping(IMPSEnvProvider provider,BigDecimal orginQty, DataBalanceTable.RSMapping mapping,
                                                      DataBalanceTable.RSMapping rsmapping, String poNum, Long poId, List<DataBalanceTable.RSMapping> richMapping) ;
    /**
     * 将净需求拆分成批量
     *
     * @param mapping    需求信息
     * @param mQty      需求数量
     * @param batchQty  批量数量
     * @param cycleDate 开始日期
     * @param rsMappingStack rs计算时出栈元素放入此栈
     */
    public void splitMappingByBatchQty(DataBalanceTable.RSMapping mapping, BigDecimal mQty, BigDecimal batchQty, Date cycleDate, int intervalperiod, Stack<DataBalanceTable.RSMapping> rsMappingStack) {
        // 构造新需求（计算占料）
        List<DataBalanceTable.RSMapping> richMapping = new ArrayList<>(16);
        RequireRowData require = mapping.getRequire();
        // Order count is floor(mQty / batchQty); a zero batchQty makes BigDecimal.divide throw
        // ArithmeticException. Example: mQty 250, batchQty 100 gives 2 orders and lastQty 50.
        int orders = mQty.divide(batchQty, 0, RoundingMode.FLOOR).intValue();// 计算订单数
        BigDecimal lastQty = mQty.subtract(batchQty.multiply(new BigDecimal(orders)));// 计算最后不足批量的数量
        // 构造每个批量订单
        for (int o = 0; o < orders; o++) {
            // Each order is a clone of the source mapping dated at the current cycle date; the
            // date then steps by intervalperiod days, which may be negative or zero.
            DataBalanceTable.RSMapping rsmapping = mapping.clone();
            updateDates(cycleDate, rsmapping, provider);
            cycleDate = MPSUtil.addDays(cycleDate, intervalperiod);
            rsmapping.setrQty(batchQty);
            // The order number and id are derived from the source requirement's production org but
            // written onto the clone.
            PlanOrderInfo planOrderInfo = generatePlanOrderInfo(rsmapping, require);
            // 先入栈
            rsMappingStack.push(rsmapping);
            // 生成订单
            splitOrderByMergedMapping(provider,batchQty,mapping, rsmapping, planOrderInfo.getPoNum(), planOrderInfo.getPoId(), richMapping);
        }
        // 产生最后不足批量的数量订单
        if (lastQty.compareTo(BigDecimal.ZERO) > 0) {
            DataBalanceTable.RSMapping rsmapping = mapping.clone();
            updateDates(cycleDate, rsmapping, provider);
            rsmapping.setrQty(lastQty);
            PlanOrderInfo planOrderInfo = generatePlanOrderInfo(rsmapping, require);
            // 先入栈
            rsMappingStack.push(rsmapping);
            splitOrderByMergedMapping(provider,lastQty,mapping, rsmapping, planOrderInfo.getPoNum(), planOrderInfo.getPoId(), richMapping);
        }
        // 将父需求置为已计算
        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
    }
    /**
     * 合并占比，获取可占比的创建订单数量
     *
     * @param mapping  需求节点
     * @param cache    匹配缓存
     * @return 剩余需求量
     */
	public BigDecimal richMappingSupply(DataBalanceTable.RSMapping mapping, Map<Integer, Boolean> cache) {
        // rQty is the running unmet demand, reduced by each matching recorded entry.
        BigDecimal rQty = mapping.getrQty();
        Map<Long, List<DataBalanceTable.RSMapping>> mappingMap = provider.getRsMappings();
        RequireRowData require = mapping.getRequire();
        Long mId = MPSUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        // Only entries filed under the same material id are considered; with no list the full
        // demand is returned.
        if (mappingMap.get(mId) != null) {
            List<DataBalanceTable.RSMapping> mappingList = provider.getRsMappings().get(mId);
            Iterator<DataBalanceTable.RSMapping> rsMappingIterator = mappingList.iterator();
            while (rsMappingIterator.hasNext()) {
                DataBalanceTable.RSMapping xsMapping = rsMappingIterator.next();
                // Entries with a different material attribute or quota supplier are skipped before
                // the costlier match check.
                if (!isSameMaterialAttribute(xsMapping, mapping) || !isSameQuotaSupplier(xsMapping, mapping)) {
                    continue;
                }
                RowData rowData = DataMatchUtils.rsMappingToSupply(provider, xsMapping);
                // The entry is turned into a supply row and matched against the requirement; cache
                // is passed through so repeated checks can reuse results.
                if (DataBalanceUtil.isMatch(provider, require, rowData, cache)) {
					BigDecimal richQty = xsMapping.getrQty();
					// 使用上下文对象减少参数传递
					RichSupplyContext context = RichSupplyContext.fromSourceMapping(xsMapping);
					// A single entry covering the rest ends the scan with zero remaining;
					// otherwise the entry is used up and the loop continues with the reduced
					// demand.
					if (richQty.compareTo(rQty) >= 0) {
						return handleRichQtyGreaterOrEqual(mapping, xsMapping, rQty, richQty, rsMappingIterator, context);
					} else {
						rQty = handleRichQtyLess(mapping, xsMapping, rQty, richQty, rsMappingIterator, context);
					}
				}
            }
        }
        return rQty;
    }

	/**
	 * 判断两个占料/仓供是否属于同一业务供应商
	 *
	 * @param mapping1 需求节点1
	 * @param mapping2 需求节点2
	 * @return true表示同一业务供应商， false则为不是
	 */
	private boolean isSameQuotaSupplier(DataBalanceTable.RSMapping mapping1,
			DataBalanceTable.RSMapping mapping2) {
		// Missing suppliers convert to 0, so two entries with no quota supplier count as the same
		// supplier.
		Long supplier1 = MPSUtil.convert(mapping1.getRequire()
				.getValue(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName()), 0L);
		Long supplier2 = MPSUtil.convert(mapping2.getRequire()
				.getValue(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName()), 0L);
		return supplier1.equals(supplier2);
	}

	/**
	 * 处理占料数量大于等于需求数量的情况
	 *
	 * @param mapping         需求节点
	 * @param xsMapping       供应节点
	 * @param rQty            剩余需求数量
	 * @param richQty         占料数量
	 * @param rsMappingIterator 占料迭代器
	 * @param context         占料上下文信息
	 * @return 剩余需求数量
	 */
	private BigDecimal handleRichQtyGreaterOrEqual(DataBalanceTable.RSMapping mapping,
			DataBalanceTable.RSMapping xsMapping, BigDecimal rQty, BigDecimal richQty,
			Iterator<DataBalanceTable.RSMapping> rsMappingIterator, RichSupplyContext context) {
		// Example: demand 40 against entry 100 leaves the entry at 60 and kept in the list; demand
		// 100 against entry 100 removes it.
		richQty = richQty.subtract(rQty);
		mapping.setrQty(rQty);
		xsMapping.setrQty(richQty);
		// 占用完删除占比集合中记录
		if (richQty.compareTo(BigDecimal.ZERO) <= 0) {
			rsMappingIterator.remove();
		}
		// The clone stands for the covered demand; if the mapping still holds a positive pre-merge
		// quantity, that quantity replaces rQty and is zeroed on the original so it is not counted
		// twice.
		DataBalanceTable.RSMapping newnxMapping = mapping.clone();
		if (mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
			newnxMapping.setrQty(mapping.getBeforeMergedQty());
			mapping.setBeforeMergedQty(BigDecimal.ZERO);
			mapping.setCalDetail(false);
		}
		// 占用数量小于供应剩余数量
		newnxMapping.setGenPlanOrder(false);
		newnxMapping.setCreateDepentRequire(false);
		setIsClearSupplys(newnxMapping);
		batchRichUpdateFields(newnxMapping, xsMapping, context.getPoNum(), context.getPoId());
		// The covered clone replaces the original in the unvisited set; the original's children
		// are re-pointed at the supplying order first.
		provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
		if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
			for (DataBalanceTable.RSMapping child : mapping.getChildMappings()) {
				batchRichUpdateFields(child, xsMapping, context.getPoNum(), context.getPoId());
			}
		}
		provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
		return BigDecimal.ZERO;
	}

	/**
	 * 处理占料数量小于需求数量的情况
	 *
	 * @param mapping         需求节点
	 * @param xsMapping       供应节点
	 * @param rQty            剩余需求数量
	 * @param richQty         占料数量
	 * @param rsMappingIterator 占料迭代器
	 * @param context         占料上下文信息
	 * @return 剩余需求数量
	 */
	private BigDecimal handleRichQtyLess(DataBalanceTable.RSMapping mapping,
			DataBalanceTable.RSMapping xsMapping, BigDecimal rQty, BigDecimal richQty,
			Iterator<DataBalanceTable.RSMapping> rsMappingIterator, RichSupplyContext context) {
		// The entry is smaller than the demand, so all of it is used; e.g. demand 100 against
		// entry 30 leaves 70.
		rQty = rQty.subtract(richQty);

		// Branch choice: children plus positive pre-merge quantity; children plus zero pre-merge
		// quantity; otherwise, including a null pre-merge quantity.
		if (mapping.getChildMappings() != null && mapping.getBeforeMergedQty() != null
				&& mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0
				&& !mapping.getChildMappings().isEmpty()) {
			// 处理有子集且拆分数量大于0的情况
			rQty = handleMergedMappingWithRichQtyLess(mapping, xsMapping, rQty, richQty, context);
		} else if (mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) == 0
				&& mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
			// 处理有子集但拆分数量为0的情况
			richSupplyChildMappings(mapping, xsMapping, context.getPoNum(), context.getPoId());
		} else {
			// 处理无子集的情况
			if (mapping.getChildMappings() == null || mapping.getChildMappings().isEmpty()) {
				// Without children the remaining demand is stored as the pre-merge quantity, so a
				// later match splits from that amount.
				mapping.setBeforeMergedQty(rQty);
			}
			createAndAddSplitMapping(mapping, xsMapping, richQty, context);
		}
		// Always removed from the list, as the entry is taken as fully consumed on this path.
		rsMappingIterator.remove();
		return rQty;
	}

	/**
	 * 处理有子集且拆分数量大于0的情况
	 *
	 * @param mapping         需求节点
	 * @param xsMapping       供应节点
	 * @param rQty            剩余需求数量
	 * @param richQty         占料数量
	 * @param context         占料上下文信息
	 * @return 剩余需求数量
	 */
	private BigDecimal handleMergedMappingWithRichQtyLess(DataBalanceTable.RSMapping mapping,
			DataBalanceTable.RSMapping xsMapping, BigDecimal rQty, BigDecimal richQty, RichSupplyContext context) {
		boolean isContinue = true;
		// If the entry covers the whole pre-merge quantity, that quantity becomes a covered clone
		// and any rest goes to the children. Example: pre-merge 30, entry 50 gives a clone of 30
		// and 20 for the children.
		if (xsMapping.getrQty().compareTo(mapping.getBeforeMergedQty()) >= 0
				&& mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
			DataBalanceTable.RSMapping newnxMapping = mapping.clone();
			newnxMapping.setrQty(mapping.getBeforeMergedQty());

			newnxMapping.setGenPlanOrder(false);
			newnxMapping.setCreateDepentRequire(false);
			setIsClearSupplys(newnxMapping);
			batchRichUpdateFields(newnxMapping, xsMapping, context.getPoNum(), context.getPoId());
			provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
			xsMapping.setrQty(xsMapping.getrQty().subtract(mapping.getBeforeMergedQty()));
			mapping.setBeforeMergedQty(BigDecimal.ZERO);
			mapping.setCalDetail(false);
			// Nothing is left to give the children when the entry exactly matched the pre-merge
			// quantity.
			if (xsMapping.getrQty().compareTo(BigDecimal.ZERO) == 0) {
				isContinue = false;
			}
			if (isContinue) {
				richSupplyChildMappings(mapping, xsMapping, context.getPoNum(), context.getPoId());
			}
		} else {
			// Partial cover: pre-merge 80, entry 50 leaves pre-merge 30 and a covered clone of 50;
			// the entry's own quantity is not reduced here.
			mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(xsMapping.getrQty()));
			DataBalanceTable.RSMapping newnxMapping = mapping.clone();
			newnxMapping.setrQty(xsMapping.getrQty());

			newnxMapping.setGenPlanOrder(false);
			setIsClearSupplys(newnxMapping);
			newnxMapping.setCreateDepentRequire(false);
			batchRichUpdateFields(newnxMapping, xsMapping, context.getPoNum(), context.getPoId());
			provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
		}
		return rQty;
	}

	/**
	 * 处理无子集的情况
	 *
	 * @param mapping         需求节点
	 * @param xsMapping       供应节点
	 * @param richQty         占料数量
	 * @param context         占料上下文信息
	 */
	private void createAndAddSplitMapping(DataBalanceTable.RSMapping mapping,
			DataBalanceTable.RSMapping xsMapping, BigDecimal richQty, RichSupplyContext context) {
		// The split part carries only the covered quantity, has no plan order or dependent
		// requirement, and has its plan-order list emptied if present.
		DataBalanceTable.RSMapping splitMapping = mapping.clone();
		splitMapping.setrQty(richQty);
		splitMapping.setGenPlanOrder(false);
		splitMapping.setCreateDepentRequire(false);
		if (splitMapping.getPoList() != null) {
			splitMapping.getPoList().clear();
		}
		setIsClearSupplys(splitMapping);
		batchRichUpdateFields(splitMapping, xsMapping, context.getPoNum(), context.getPoId());
		provider.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
	}

	/**
	 * 处理占料子需求规则，剩余占料数量依次分配到每个子需求上
	 *
	 * @param mapping   需求节点
	 * @param xsMapping 仓供节点
	 * @param poNum     凭证编号
	 * @param poId      凭证id
	 */
	public void richSupplyChildMappings(DataBalanceTable.RSMapping mapping, DataBalanceTable.RSMapping xsMapping,
			String poNum, Long poId) {
		// Children are covered in list order while the entry still has quantity; fully covered
		// children are removed from the parent's child list.
		Iterator<DataBalanceTable.RSMapping> childMappingIterator = mapping.getChildMappings().iterator();
		while (childMappingIterator.hasNext() && xsMapping.getrQty().compareTo(BigDecimal.ZERO) > 0) {
			DataBalanceTable.RSMapping child = childMappingIterator.next();
			// Example: entry 25, children 10 and 20: the first is removed leaving 15; the second
			// drops to 5 and a clone of 15 is added to the unvisited set.
			if (xsMapping.getrQty().compareTo(child.getrQty()) >= 0) {
				xsMapping.setrQty(xsMapping.getrQty().subtract(child.getrQty()));
				childMappingIterator.remove(); // 删除当前迭代的元素
				batchRichUpdateFields(child, xsMapping, poNum, poId);
			} else if (xsMapping.getrQty().compareTo(child.getrQty()) < 0) {
				// The partly covered child keeps the uncovered rest; the clone takes the covered
				// part, and the entry is zeroed to end allocation.
				child.setrQty(child.getrQty().subtract(xsMapping.getrQty()));
				DataBalanceTable.RSMapping newChildMapping = child.clone();
				newChildMapping.setrQty(xsMapping.getrQty());
				newChildMapping.setGenPlanOrder(false);
				newChildMapping.setCreateDepentRequire(false);
				setIsClearSupplys(newChildMapping);
				batchRichUpdateFields(newChildMapping, xsMapping, poNum, poId);
				provider.calcBalanceDetails().getUnVisitedMappings().add(newChildMapping);
				xsMapping.setrQty(BigDecimal.ZERO);
				break;
			}
		}
	}
    /**
     * 判断是否需要清空需求的供应
     *
     * @param mapping   需求节点
     */
    protected void setIsClearSupplys(DataBalanceTable.RSMapping mapping) {
        // Replaces the supplies with a new empty list instead of clearing the existing one.
        if (isClearSupplys) {
            mapping.setSupplys(new ArrayList<>());
        } else {
            isClearSupplys = true;
        }
    }
    /**
     * 更新占用需求
     *
     * @param newnxMapping 占用需求
     * @param rsmapping    需求
     * @param poNum        计划订单编号
     * @param poId         计划订单id
     */
    protected void batchRichUpdateFields(DataBalanceTable.RSMapping newnxMapping, DataBalanceTable.RSMapping rsmapping, String poNum, Long poId) {
        // Order number and id come from the arguments; the date, tracking number, WBS, quota
        // supplier, lead days and flex properties are copied from the given mapping's requirement
        // into the supply-side fields.
        newnxMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        newnxMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
        newnxMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(), rsmapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
        newnxMapping.getRequire().update(DefaultField.RequireField.SUPPLY_TRACKNUMBER.getName(), rsmapping.getRequire().getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
        newnxMapping.getRequire().update(DefaultField.RequireField.SUPPLY_WBS.getName(), rsmapping.getRequire().getValue(DefaultField.RequireField.WBS.getName()));
        newnxMapping.getRequire().update(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(), rsmapping.getRequire().getValue(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName()));
        newnxMapping.getRequire().update(DefaultField.RequireField.SUPLEADDAY.getName(), rsmapping.getRequire().getValue(DefaultField.RequireField.SUPLEADDAY.getName()));
        newnxMapping.getRequire().update(DefaultField.RequireField.SUPPLY_MATERIALFLEXPROPS.getName(), rsmapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
    }
    /**
     * 根据时间日历更新需求日期
     *
     * @param date        基础日期
     * @param provider    服务支持
     */
    protected void updateDates(Date date, DataBalanceTable.RSMapping rsmapping, IMPSEnvProvider provider) {
        RequireRowData rsRequire = rsmapping.getRequire();
        // The base date is adjusted through the provider's calendar for this requirement and
        // stored as epoch milliseconds.
        Date newDate = getDateByCalendar(date, rsmapping, provider);
        rsmapping.getRequire().update(DefaultField.RequireField.DATE.getName(), newDate.getTime());
        // Start and end dates are nulled so they are not kept from the old date.
        rsRequire.update(DefaultField.RequireField.__START_DATE__.getName(), null);
        rsRequire.update(DefaultField.RequireField.__END_DATE__.getName(), null);
        rsmapping.setRequire(rsRequire);
    }
    /**
     * 根据日历获取新的需求日期
     *
     * @param date       基础需求日期
     * @param provider   服务支持类
     * @return 新的需求日期
     */
    protected Date getDateByCalendar(Date date, DataBalanceTable.RSMapping rsmapping, IMPSEnvProvider provider) {
        return new Date(MPSUtil.getNetRequireDateTimeByCalendar(provider, date.getTime(), rsmapping.getRequire()));
    }
    /**
     * 根据间隔符号计算间隔天数
     *
     * @param requireData   计划需求数据
     * @return 间隔天数
     */
    protected int getIntervalperiod(RequireRowData requireData) {
        String separatorsymbol = requireData.getString(DefaultField.RequireField.SEPARATORSYMBOL.getName());
        // Magnitude is taken first, so the symbol alone fixes the direction: "B" makes it
        // negative, an empty or missing symbol makes it 0, any other symbol keeps it positive.
        // Example: stored -3 with "B" gives -3, with another symbol gives 3.
        int intervalperiod = Math.abs(MPSUtil.convert(requireData.getValue(DefaultField.RequireField.INTERVALPERIOD.getName()), 0));
        if ("B".equals(separatorsymbol)) {
            intervalperiod = -intervalperiod;// 往前间隔-
        } else if (StringUtils.isEmpty(separatorsymbol)) {
            intervalperiod = 0;
        }
        return intervalperiod;
    }
    /**
     * 计算供应是否满足需求的物料属性需求
     *
     * @param mapping1     需求映射
     * @param mapping2     仓供映射
     * @return 是否满足条件
     */
    protected boolean isSameMaterialAttribute(DataBalanceTable.RSMapping mapping1, DataBalanceTable.RSMapping mapping2) {
        Object attr1 = mapping1.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName());
        Object attr2 = mapping2.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName());
        // Missing attributes default to OTHER, so two requirements without an attribute match each
        // other.
        Integer materialAttr1 = MPSUtil.convert(attr1, Integer.valueOf(MaterialAttribute.OTHER.getValue()));
        Integer materialAttr2 = MPSUtil.convert(attr2, Integer.valueOf(MaterialAttribute.OTHER.getValue()));
        // 物料属性相同
        return materialAttr1.equals(materialAttr2);
    }
    /**
     * 初始化beforeMergedQty为rQty
     *
     * @param mapping 需求映射
     */
    protected void ensureBeforeMergedQty(DataBalanceTable.RSMapping mapping) {
        // Only sets the value when it is null, so a pre-merge quantity already set, including
        // zero, is kept.
        if (mapping.getBeforeMergedQty() == null) {
            mapping.setBeforeMergedQty(mapping.getrQty());
        }
    }
    /**
     * 根据产品组织生成计划订单信息并更新需求和映射
     *
     * @param mapping    需求节点原始数据
     * @param require    计划需求数据
     * @return 计划订单信息
     */
    protected PlanOrderInfo generatePlanOrderInfo(DataBalanceTable.RSMapping mapping, RequireRowData require) {
        // Each call generates a new number and id, so calling it twice on one mapping replaces the
        // earlier order identity.
        Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        String poNum = MPSUtil.genPONum(provider, String.valueOf(reqOrg));
        Long poId = MPSUtil.genLongId();
        mapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        mapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
        return new PlanOrderInfo(poNum, poId);
    }
    /**
     * 计划订单信息类
     */
    protected static class PlanOrderInfo {
        private final String poNum;
        private final Long poId;
        public PlanOrderInfo(String poNum, Long poId) {
            this.poNum = poNum;
            this.poId = poId;
        }
        public String getPoNum() {
            return poNum;
        }
        public Long getPoId() {
            return poId;
        }
    }
}
