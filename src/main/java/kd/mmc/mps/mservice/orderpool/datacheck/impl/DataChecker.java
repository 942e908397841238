/*
 * Runs a production resource check for a batch of orders and writes the outcome back onto them and
 * onto per-order check detail records. check first validates the run plan's check scheme, which
 * must exist, have a non-zero id, be enabled and have status C. It then stamps the scheme id on
 * the orders, starts the remote startForIds service, polls the check log until its status is B,
 * and builds the details from the business-bill check results. Every failure after the scheme
 * stamp marks all orders with result C and returns the input list. Success returns freshly
 * reloaded orders. The calling thread blocks for up to about two minutes while polling.
 */
package kd.mmc.mps.mservice.orderpool.datacheck.impl;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.mservice.api.orderpool.checker.IDataChecker;

/**
 * 数据检查实现
 */
public class DataChecker implements IDataChecker {

    private static final Log log = LogFactory.getLog(DataChecker.class);
    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String APPPARAM = "mmc-mps-mservice";
    /** 自定义检查方案类型：2=自定义检查 */
    private static final String CHECK_TYPE = "2";
    /** 最大轮询次数（2秒x60次=2分钟超时） */
    private static final int MAX_POLL_COUNT = 60;
    /** 轮询间隔（毫秒） */
    private static final long POLL_INTERVAL_MS = 2000L;

    @Override
    public List<DynamicObject> check(List<DynamicObject> orders, DynamicObject runPlan) {

        // With null or empty orders or no run plan, the argument itself is returned, so a caller
        // passing null gets null back.
        if (orders == null || orders.isEmpty() || runPlan == null) {
            return orders;
        }

        // 获取生产资源检查方案ID
        DynamicObject checkSchemeRef = runPlan.getDynamicObject("productcheckscheme");
        if (checkSchemeRef == null) {
            log.info("DataChecker: no product check scheme configured in run plan, skip.");
            return orders;
        }
        Long resourceCheckId = checkSchemeRef.getLong("id");
        // An id of 0 is treated the same as no scheme being set on the run plan.
        if (resourceCheckId == 0L) {
            log.info("DataChecker: product check scheme id is 0, skip.");
            return orders;
        }

        // 查询检查方案详细信息（编码、状态、启用）
        DynamicObject checkScheme = BusinessDataServiceHelper.loadSingle(
                resourceCheckId,
                "msplan_resourcecheck",
                "number,status,enable");
        if (checkScheme == null) {
            log.warn("DataChecker: resource check scheme not found for id: " + resourceCheckId + ", skip.");
            return orders;
        }

        // 检查方案启用控制
        String enable = checkScheme.getString("enable");
        // Only the exact value "1" passes, so a null enable flag also skips the check.
        if (!"1".equals(enable)) {
            log.warn("DataChecker: resource check scheme is disabled, enable: " + enable + ", skip.");
            return orders;
        }

        // 检查方案审核状态控制
        String checkStatus = checkScheme.getString("status");
        // Only schemes whose status is exactly "C" are run; any other or null status returns the
        // orders untouched.
        if (!"C".equals(checkStatus)) {
            log.warn("DataChecker: resource check scheme not approved, status: " + checkStatus + ", skip.");
            return orders;
        }

        // 获取方案编码，用于调用服务
        String resourceCheckNumber = checkScheme.getString("number");

        // 构造需求ID集合，用于服务传参
        Set<Long> bizIdSet = new LinkedHashSet<>(orders.size());
        // LinkedHashSet keeps the ids in input order and drops duplicate ids; the same set is
        // passed to the service and later used to reload the orders.
        for (DynamicObject order : orders) {
            bizIdSet.add(order.getLong("id"));
        }

        // 预回写检查方案ID到订单上
        for (DynamicObject order : orders) {
            // The scheme id is set and saved before the remote call, so it is persisted on the
            // orders even when the service call or polling later fails.
            order.set("productresourcecheck", resourceCheckId);
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));

        // 调用生产资源检查服务，传递检查方案编码和需求ID集合
        Long tagId = executeCheckByService(resourceCheckNumber, bizIdSet);
        // null covers a false or missing "result" flag, a null service response and any exception
        // inside the call.
        if (tagId == null) {
            // 服务调用失败，将订单标记为C（检查异常）
            markOrdersAsException(orders);
            return orders;
        }

        // 轮询等待检查结果
        boolean checkCompleted = waitForCheckResult(tagId);
        // false means either 60 polls passed without status B or the thread was interrupted.
        if (!checkCompleted) {
            // 超时或失败，将订单标记为C（检查异常）
            markOrdersAsException(orders);
            return orders;
        }

        // 检查完成，执行结果回写
        List<DynamicObject> updatedOrders = writeBackCheckResult(bizIdSet, tagId, resourceCheckId);

        // 返回最新的订单集合
        return updatedOrders != null ? updatedOrders : orders;
    }

    /**
     * 调用生产资源检查服务执行检查
     * @param resourceCheckNumber 检查方案编码
     * @param orderIds 需求ID集合
     * @return 检查记录ID（tagId），失败返回null
     */
    private Long executeCheckByService(String resourceCheckNumber, Set<Long> orderIds) {
        // Any exception, including a cast failure on the response or a NumberFormatException from
        // parsing logid, is logged and turned into null.
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    "mpscmm",
                    "msplan",
                    "ResourceCheckOpService",
                    "startForIds",
                    new Object[]{resourceCheckNumber, orderIds});

            // The call counts as a success only when "result" holds Boolean.TRUE; a string "true"
            // takes the failure branch.
            if (result != null && Boolean.TRUE.equals(result.get("result"))) {
                // 服务调用成功，获取检查记录ID
                String logid = (String) result.get("logid");
                // logid must be a numeric String; a null or non-numeric value throws inside the
                // try and yields null.
                return Long.parseLong(logid);
            } else {
                String errMsg = result != null
                        ? (String) result.get("msg")
                        : "service returned null";
                log.warn("DataChecker: resource check service call failed: " + errMsg);
                return null;
            }
        } catch (Exception e) {
            log.error("DataChecker: executeCheckByService error", e);
            return null;
        }
    }

    /**
     * 轮询等待检查结果
     * @param tagId 检查记录ID
     * @return true-检查完成(状态B)，false-超时或失败
     */
    private boolean waitForCheckResult(Long tagId) {
        // At most 60 queries, with a 2000 ms sleep after each one that does not find status B, so
        // a timeout returns after roughly 120 seconds plus query time.
        for (int i = 0; i < MAX_POLL_COUNT; i++) {
            // 查询检查记录状态
            DynamicObject logObj = QueryServiceHelper.queryOne(
                    "msplan_resourcechecklog",
                    "id,resourcecheckstatus",
                    new QFilter[]{new QFilter("tagid", "=", tagId)});

            // A missing log row, or any status other than B, simply waits for the next round.
            if (logObj != null) {
                String checkStatus = logObj.getString("resourcecheckstatus");
                // B-检查完成
                if ("B".equals(checkStatus)) {
                    return true;
                }
            }

            // 等待后继续轮询
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up the call stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
                log.warn("DataChecker: waitForCheckResult interrupted");
                return false;
            }
        }

        log.warn("DataChecker: waitForCheckResult timeout");
        return false;
    }

    /**
     * 将订单标记为检查异常
     * @param orders 订单集合
     */
    private void markOrdersAsException(List<DynamicObject> orders) {
        // Sets the same failure fields on every given order, then persists all of them in one save
        // call.
        for (DynamicObject order : orders) {
            // 检查结果：C-检查异常
            order.set("productcheckresult", "C");
            // 异常信息（多语言）
            order.set("productabnormalinfo",
                    ResManager.loadKDString("资源检查方案执行异常",
                            "DataChecker_1", APPPARAM));
            // 查看详情链接文本（多语言）
            order.set("productcheckdetail",
                    ResManager.loadKDString("查看详情",
                            "DataChecker_2", APPPARAM));
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
    }

    /**
     * 检查完成后将结果回写到订单上
     * @param bizIds 订单ID集合
     * @param tagId 检查记录ID
     * @param resourceCheckId 检查方案ID
     * @return 更新后的订单集合
     */
    private List<DynamicObject> writeBackCheckResult(Set<Long> bizIds, Long tagId, Long resourceCheckId) {
        // 查询需求订单
        DynamicObject[] loadedOrders = BusinessDataServiceHelper.load(
                "mps_orderpoolmodel",
                "id,orderno,orderseq,ordertype,reqorg,lot,supplyorg,"
                        + "productresourcecheck,productcheckresult,productabnormalinfo,"
                        + "productcheckdetail,productcheckdetailid",
                new QFilter[]{new QFilter("id", "in", bizIds)});

        // Each reloaded order is handled independently; ids that no longer load are skipped
        // because only rows returned by the query are visited.
        for (DynamicObject order : loadedOrders) {
            Long orderId = order.getLong("id");

            // 查询检查结果单据
            QFilter bizIdFilter = new QFilter("bizbillid", "=", orderId);
            // The tag filter limits results to this run's check record, so results from earlier
            // runs of the same order are ignored.
            QFilter tagFilter = new QFilter("tagid", "=", tagId);

            // 生成检查结果单据编号：需求编号_批号_检查类型
            String checkDetailNumber = order.getString("orderno") + "_" + order.getString("lot");
            // 编号过长时截取前28字
            if(checkDetailNumber.length() > 28){
                // For example, orderno MO0001 and lot L01 give MO0001_L01_2, while a 40-character
                // join is cut to 28 characters, so the final number is 30 characters including the
                // _2 suffix.
                checkDetailNumber = checkDetailNumber.substring(0,28);
            }
            checkDetailNumber += "_"+CHECK_TYPE;

            // 重复运行时将订单上已存在的检查结果预加载到检查结果单中
            DynamicObject checkDetailObj;
            String checkDetailSelectFields = "id,number,name,status,enable,ctrlstrategy,srcid,type,entry_checkdetail,"
                + "entry_checkdetail.reqorg,entry_checkdetail.orderno,entry_checkdetail.orderseq,"
                + "entry_checkdetail.ordertype,entry_checkdetail.checktype,entry_checkdetail.lot,entry_checkdetail.supplyorg,entry_checkdetail.checkitem,entry_checkdetail.checkresult";
            // An existing detail for this order and check type 2 is reused and keeps its stored
            // number, so only newly created details receive the computed number.
            checkDetailObj = BusinessDataServiceHelper.loadSingle("mps_checkdetail",
                checkDetailSelectFields,
                new QFilter[]{new QFilter("srcid", "=", orderId), new QFilter("type", "=", CHECK_TYPE)});
            if (checkDetailObj == null) {
                checkDetailObj = BusinessDataServiceHelper.newDynamicObject("mps_checkdetail");
                checkDetailObj.set("number", checkDetailNumber);
            }

            // 写回检查结果单
            checkDetailObj.set("srcid", orderId);
            checkDetailObj.set("type", CHECK_TYPE);
            checkDetailObj.set("name", checkDetailNumber);
            // Status, enable and control strategy are overwritten with fixed values on every run,
            // including on reused details.
            checkDetailObj.set("status", "C");
            checkDetailObj.set("enable", "1");
            checkDetailObj.set("ctrlstrategy", "5");

            DynamicObjectCollection detailEntry = checkDetailObj.getDynamicObjectCollection("entry_checkdetail");
            // Entries are cleared so a rerun replaces the previous rows instead of appending to
            // them.
            detailEntry.clear();

            // 异常检查项
            StringBuilder abnormalInfo = null;
            // flag ends as C if any row is C, otherwise B if any row is B; for example, rows B,
            // C, A end with C, and rows C, B end with C.
            String flag = "A";

            boolean hasBizResult = false;
            // try-with-resources closes the DataSet even when reading a row throws.
            try (DataSet ds = QueryServiceHelper.queryDataSet("DataChecker",
                    "msplan_bizbillcheckresult",
                    "entryentity.entryresourcecheck,entryentity.entryresourcecheck.name,entryentity.entrycheckresult",
                    new QFilter[]{bizIdFilter, tagFilter}, null)) {
                for (Row row : ds) {
                    hasBizResult = true;
                    String r = row.getString("entryentity.entrycheckresult");
                    // A null or blank result is counted as A and written to the detail entry as A.
                    if (r == null || r.trim().isEmpty()) {
                        r = "A"; // 默认通过
                    }
                    String checkName = row.getString("entryentity.entryresourcecheck.name");
                    if (checkName == null) {
                        checkName = "";
                    }
                    // 单据体写回
                    DynamicObject detailItem = detailEntry.addNew();
                    detailItem.set("reqorg", order.get("reqorg"));
                    detailItem.set("orderno", order.getString("orderno"));
                    detailItem.set("orderseq", order.getString("orderseq"));
                    detailItem.set("ordertype", order.get("ordertype"));
                    detailItem.set("checktype", CHECK_TYPE);
                    detailItem.set("lot", order.getString("lot"));
                    detailItem.set("supplyorg", order.get("supplyorg"));
                    detailItem.set("checkitem",checkName);
                    detailItem.set("checkresult",r);

                    // 确定订单最终结果(flag)：
                    // 分支1: 检查结果=B → flag=B，记录异常检查项名称
                    // 分支2: 检查结果=C → flag=C
                    if ("B".equals(r)) {
                        flag = "C".equals(flag) ? "C" : "B";
                        // Names of B items are joined with a full-width semicolon; for example,
                        // items X and Y give X；Y.
                        if(abnormalInfo != null){
                            abnormalInfo.append("；");
                        }else {
                            abnormalInfo = new StringBuilder();
                        }
                        // 记录异常的检查项（前端展示用）
                        abnormalInfo.append(checkName);
                    } else if ("C".equals(r)) {
                        flag = "C";
                    }
                }
            }

            // With no result rows, the order is marked C and the detail is not saved, so
            // productcheckdetailid keeps its previous value; the order itself is still saved in
            // the bulk save below.
            if (!hasBizResult) {
                // 异常信息
                order.set("productcheckresult","C"); // 检查结果
                // 检查结果异常信息
                order.set("productabnormalinfo", ResManager.loadKDString("资源检查方案执行异常",
                    "DataChecker_1", APPPARAM));

                order.set("productcheckdetail", ResManager.loadKDString("查看详情",
                    "DataChecker_2", APPPARAM));
                continue;
            }

            // The detail is saved first so that the order links to a stored detail record through
            // its primary key.
            SaveServiceHelper.save(new DynamicObject[] {checkDetailObj});

            // 检查结果：A-检查完成，无异常   B-检查完成，存在异常
            order.set("productcheckresult",flag); // 检查结果
            // 检查结果关联检查结果单
            order.set("productcheckdetailid",checkDetailObj.getPkValue());
            // The loop assigns flag only A, B or C, so exactly one of these branches always sets
            // the abnormal info.
            switch (flag){
                // 全部通过 / 全部未执行，不影响后续流程
                case "A":
                case "D":
                    order.set("productabnormalinfo", null);
                    break;
                // 检查结果异常信息：检查完毕，展示异常检查项名称的集合
                case "B":
                    // abnormalInfo is never null here because flag becomes B only in the branch
                    // that also creates it.
                    order.set("productabnormalinfo", abnormalInfo.toString());
                    break;
                // 错误了，只展示 检查未通过
                case "C":
                    order.set("productabnormalinfo",
                        ResManager.loadKDString("资源检查方案执行异常",
                        "DataChecker_1", APPPARAM));
                    break;
            }
            // 查看详情
            order.set("productcheckdetail", ResManager.loadKDString("查看详情",
                    "DataChecker_2", APPPARAM));

            // 生产资源检查方案
            order.set("productresourcecheck", resourceCheckId);
        }

        // 保存订单
        SaveServiceHelper.save(loadedOrders);

        // 返回新的订单集合
        return Arrays.asList(loadedOrders);
    }
}
