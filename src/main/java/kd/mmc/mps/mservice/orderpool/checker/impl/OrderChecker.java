/*
 * Runs a configured resource check over a batch of pool orders and writes the outcome back onto
 * them. check first confirms that the run plan's check scheme is present, has a nonzero id, is
 * enabled and is approved. It then stamps the scheme id on the orders, saves them, and asks a
 * remote service to start the check, which returns a log tag id. It polls the check log until that
 * tag reaches status B, then reads per-order result rows filtered by the same tag. From those rows
 * it rebuilds each order's check-detail record and sets the result fields on reloaded orders. If
 * the check fails to start or finish, every input order is marked with result C and saved.
 */
package kd.mmc.mps.mservice.orderpool.checker.impl;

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
import kd.mmc.mps.mservice.api.orderpool.checker.IOrderChecker;

/**
 * 订单资源检查实现。
 */
public class OrderChecker implements IOrderChecker {

    private static final Log log = LogFactory.getLog(OrderChecker.class);

    private static final String APPPARAM = "mmc-mps-mservice";

    /**
     * Type code written into every check-detail header and entry, used to look up existing
     * details, and appended to detail numbers as the suffix _1.
     */
    private static final String CHECK_TYPE = "1";

    /**
     * With the 2000 ms interval below, polling waits at most about 60 × 2 s = 120 s, plus query
     * time, before giving up.
     */
    private static final int MAX_POLL_COUNT = 60;

    private static final long POLL_INTERVAL_MS = 2000L;

    @Override
    public List<DynamicObject> check(List<DynamicObject> orders, DynamicObject runPlan) {
        // On this and every other skip path the input list is returned without saving. After a
        // completed check, freshly loaded copies are returned instead, so callers must use the
        // returned list.
        if (orders == null || orders.isEmpty() || runPlan == null) {
            return orders;
        }
        // 1. 获取资源检查scheme
        DynamicObject checkSchemeRef = runPlan.getDynamicObject("ordercheckscheme");
        if (checkSchemeRef == null) {
            log.info("OrderChecker: no order check scheme configured in run plan, skip.");
            return orders;
        }
        Long resourceCheckId = checkSchemeRef.getLong("id");
        if (resourceCheckId == 0L) { //没进行设置
            log.info("OrderChecker: order check scheme id is 0, skip.");
            return orders;
        }

        // Loads only the three fields that the enable, approval and number steps below read.
        DynamicObject checkScheme = BusinessDataServiceHelper.loadSingle(
            resourceCheckId,
            "msplan_resourcecheck",
            "number,status,enable"
        );
        if (checkScheme == null) {
            log.warn("OrderChecker: resource check scheme not found for id: " + resourceCheckId + ", skip.");
            return orders;
        }

        // 2. 判断启用状态
        String enable = checkScheme.getString("enable");
        // The value must be exactly "1"; a null value also skips.
        if (!"1".equals(enable)) {
            log.warn("OrderChecker: resource check scheme is disabled, enable: " + enable + ", skip.");
            return orders;
        }

        // 3. 判断审核状态
        String checkStatus = checkScheme.getString("status");
        if(!"C".equals(checkStatus)){
            log.warn("OrderChecker: resource check scheme not approved, status: " + checkStatus + ", skip.");
            return orders;
        }
        String resourceCheckNumber = checkScheme.getString("number");

        // 4. 获取业务订单ids
        Set<Long> bizIdSet = new LinkedHashSet<>(orders.size());
        for (DynamicObject order : orders) {
            bizIdSet.add(order.getLong("id"));
        }

        // 5. 在订单 orderresourcecheck 字段里放资源检查scheme
        for (DynamicObject order : orders) {
            // Saved before the service call, so the scheme id stays persisted on the orders even
            // on the failure paths below.
            order.set("orderresourcecheck", resourceCheckId);
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));

        // 6. 调用资源检查业务服务
        Long tagId = executeCheckByService(resourceCheckNumber, bizIdSet);
        if (tagId == null) {
            // 执行异常，直接写回异常状态
            markOrdersAsException(orders);
            return orders;
        }

        // 7. 等待日志结果，结果为B（表示执行成功）时才执行写回，否则按异常处理
        boolean checkCompleted = waitForCheckResult(tagId);
        if (!checkCompleted) {
            markOrdersAsException(orders);
            return orders;
        }

        // 8. 写回校核结果
        List<DynamicObject> updatedOrders = writeBackCheckResult(bizIdSet, tagId, resourceCheckId);
        return updatedOrders != null ? updatedOrders : orders;
    }

    /**
     * 调用 ResourceCheckOpService.startForIds 执行资源检查。
     *
     * @param resourceCheckNumber 资源检查scheme的number
     * @param orderIds            需要执行检查的订单id集合
     * @return 执行日志的tagId（logid），异常返回null
     */
    private Long executeCheckByService(String resourceCheckNumber, Set<Long> orderIds) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "mpscmm",
                "msplan",
                "ResourceCheckOpService",
                "startForIds",
                new Object[]{resourceCheckNumber, orderIds}
            );
            // Only an explicit Boolean.TRUE under result counts as success. The logid must be a
            // numeric String: a non-String value or unparsable text throws, and the catch below
            // turns that into null.
            if (result != null && Boolean.TRUE.equals(result.get("result"))) {
                String logid = (String) result.get("logid");
                return Long.parseLong(logid);
            }
            String errMsg = result != null ? (String) result.get("msg") : "service returned null";
            log.warn("OrderChecker: resource check service call failed: " + errMsg);
            return null;
        } catch (Exception e) {
            log.error("OrderChecker: executeCheckByService error", e);
            return null;
        }
    }

    /**
     * 通过 QueryServiceHelper 轮询日志单，等待检查完成（状态变为B已执行）。
     *
     * @param tagId 日志单的tagId
     * @return true-检查完成(成功)，false-检查异常或超时
     */
    private boolean waitForCheckResult(Long tagId) {
        // Each pass queries first and sleeps after, so a log already at B returns without delay.
        // The 60th pass still sleeps once before the timeout is logged.
        for (int i = 0; i < MAX_POLL_COUNT; i++) {
            DynamicObject logObj = QueryServiceHelper.queryOne(
                "msplan_resourcechecklog",
                "id,resourcecheckstatus",
                new QFilter[]{new QFilter("tagid", "=", tagId)}
            );
            // A missing log row or any status other than B just keeps polling, so a check that
            // never reaches B waits out the full timeout.
            if (logObj != null && "B".equals(logObj.getString("resourcecheckstatus"))) {
                return true;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the calling thread can still see the interruption
                // after this method returns false.
                Thread.currentThread().interrupt();
                log.warn("OrderChecker: waitForCheckResult interrupted");
                return false;
            }
        }
        log.warn("OrderChecker: waitForCheckResult timeout");
        return false;
    }

    /**
     * 将所有订单标记为资源检查异常。
     *
     * @param orders 订单列表
     */
    private void markOrdersAsException(List<DynamicObject> orders) {
        // Sets result C and fixed localized texts on the caller's order objects and saves them in
        // one batch; ordercheckdetailid is left untouched.
        for (DynamicObject order : orders) {
            order.set("ordercheckresult", "C");
            order.set("orderabnormalinfo", ResManager.loadKDString("资源检查方案执行异常", "OrderChecker_1", "mmc-mps-mservice", new Object[0]));
            order.set("ordercheckdetail", ResManager.loadKDString("查看详情", "OrderChecker_2", "mmc-mps-mservice", new Object[0]));
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
    }

    /**
     * 从 msplan_bizbillcheckresult 查询核对结果并写回订单，
     * 同时生成或更新检查单，并将其id写入订单 ordercheckdetailid。
     *
     * @param bizIds          订单id集合
     * @param tagId           资源检查执行日志的tagId
     * @param resourceCheckId 资源检查scheme的主键id
     * @return 写回后的订单列表
     */
    private List<DynamicObject> writeBackCheckResult(Set<Long> bizIds, Long tagId, Long resourceCheckId) {
        String selectFields = "id,orderno,orderseq,ordertype,reqorg,lot,supplyorg,orderresourcecheck,ordercheckresult,orderabnormalinfo,ordercheckdetail,ordercheckdetailid";
        // Orders are reloaded by id, so the writes below start from stored state, and ids that no
        // longer exist simply drop out of the returned list.
        DynamicObject[] loadedOrders = BusinessDataServiceHelper.load(
            "mps_orderpoolmodel",
            selectFields,
            new QFilter[]{new QFilter("id", "in", bizIds)}
        );
        for (DynamicObject order : loadedOrders) {
            Long orderId = order.getLong("id");
            QFilter bizIdFilter = new QFilter("bizbillid", "=", orderId);
            QFilter tagFilter = new QFilter("tagid", "=", tagId);
            // 查找订单对应的检查单，不存在则新建
            // 检查单编码: orderno+_+lot（截取至28位）+_+checktype
            String checkDetailNumber = order.getString("orderno") + "_" + order.getString("lot");
            if(checkDetailNumber.length() > 28 ){
                checkDetailNumber = checkDetailNumber.substring(0,28);
            }
            checkDetailNumber = checkDetailNumber + "_" + CHECK_TYPE;
            String checkDetailSelectFields = "id,number,name,status,enable,ctrlstrategy,srcid,type,"
                + "entry_checkdetail,"
                + "entry_checkdetail.reqorg,entry_checkdetail.orderno,entry_checkdetail.orderseq,"
                + "entry_checkdetail.ordertype,entry_checkdetail.checktype,entry_checkdetail.lot,"
                + "entry_checkdetail.supplyorg,entry_checkdetail.checkitem,entry_checkdetail.checkresult";
            // Existing details are matched by source order id and type, not by number. A reused
            // record therefore keeps its original number even if orderno or lot changed, and only
            // a new record receives the computed number.
            DynamicObject checkDetailObj = BusinessDataServiceHelper.loadSingle(
                "mps_checkdetail",
                checkDetailSelectFields,
                new QFilter[]{
                    new QFilter("srcid", "=", orderId),
                    new QFilter("type", "=", CHECK_TYPE)
                }
            );
            if (checkDetailObj == null) {
                checkDetailObj = BusinessDataServiceHelper.newDynamicObject("mps_checkdetail");
                checkDetailObj.set("number", checkDetailNumber);
            }
            // 无论新建还是加载已有，都保证以下字段被设置
            checkDetailObj.set("srcid", orderId);
            checkDetailObj.set("type", CHECK_TYPE);
            checkDetailObj.set("name", checkDetailNumber);
            checkDetailObj.set("status", "C");
            checkDetailObj.set("enable", "1");
            checkDetailObj.set("ctrlstrategy", "5");
            DynamicObjectCollection detailEntry = checkDetailObj.getDynamicObjectCollection("entry_checkdetail");
            // Clearing the entries makes each run replace, not extend, the detail lines from
            // earlier runs.
            detailEntry.clear();

            // 前置变量声明（供循环与循环结束后写回使用）
            StringBuilder abnormalInfo = null;
            String flag = "A";
            boolean hasBizResult = false;

            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "OrderChecker",
                    "msplan_bizbillcheckresult",
                    "entryentity.entryresourcecheck,entryentity.entryresourcecheck.name,entryentity.entrycheckresult",
                    new QFilter[]{bizIdFilter, tagFilter},
                    null)) {
                // Rows are read in query order; flag becomes C once any C is seen, else B if any B is seen. For example,
                // results B then C leave flag at C, while abnormalInfo still lists the B item. An
                // A after a B leaves flag at B.
                for (Row row : ds) {
                    hasBizResult = true;
                    String r = row.getString("entryentity.entrycheckresult");
                    // A null or blank result is treated as A.
                    if (r == null || r.trim().isEmpty()) {
                        r = "A";
                    }
                    String checkName = row.getString("entryentity.entryresourcecheck.name");
                    if (checkName == null) {
                        checkName = "";
                    }
                    // 写入检查单明细分录
                    DynamicObject detailItem = detailEntry.addNew();
                    detailItem.set("reqorg", order.get("reqorg"));
                    detailItem.set("orderno", order.getString("orderno"));
                    detailItem.set("orderseq", order.getString("orderseq"));
                    detailItem.set("ordertype", order.get("ordertype"));
                    detailItem.set("checktype", CHECK_TYPE);
                    detailItem.set("lot", order.getString("lot"));
                    detailItem.set("supplyorg", order.get("supplyorg"));
                    detailItem.set("checkitem", checkName);
                    detailItem.set("checkresult", r);
                    // Names of B items are joined with a full-width semicolon, so items X and Y
                    // give X；Y.
                    if ("B".equals(r)) {
                        flag = "C".equals(flag) ? "C" : "B";
                        if (abnormalInfo != null) {
                            abnormalInfo.append("；");
                        } else {
                            abnormalInfo = new StringBuilder();
                        }
                        abnormalInfo.append(checkName);
                    } else if ("C".equals(r)) {
                        flag = "C";
                    }
                }
            }
            // 写回 ordercheckresult 和 orderabnormalinfo
            if (!hasBizResult) {
                order.set("ordercheckresult", "C");
                order.set("orderabnormalinfo", ResManager.loadKDString("资源检查方案执行异常", "OrderChecker_1", "mmc-mps-mservice", new Object[0]));
                order.set("ordercheckdetail", ResManager.loadKDString("查看详情", "OrderChecker_2", "mmc-mps-mservice", new Object[0]));
                continue;
            }
            // The detail record is saved before its primary key is copied into the order.
            SaveServiceHelper.save(new DynamicObject[]{checkDetailObj});
            order.set("ordercheckresult", flag);
            // 将检查单id写入订单
            order.set("ordercheckdetailid", checkDetailObj.getPkValue());
            // flag is only ever set to A, B or C by the loop above.
            switch (flag) {
                case "A":
                case "D":
                    // 清空异常说明
                    order.set("orderabnormalinfo", null);
                    break;
                case "B":
                    // 异常：将所有 B 的核对项名称拼接存储
                    order.set("orderabnormalinfo", abnormalInfo.toString());
                    break;
                case "C":
                    // 错误：固定文本
                    order.set("orderabnormalinfo", ResManager.loadKDString("资源检查方案执行异常", "OrderChecker_1", "mmc-mps-mservice", new Object[0]));
                    break;
            }
            order.set("ordercheckdetail", ResManager.loadKDString("查看详情", "OrderChecker_2", "mmc-mps-mservice", new Object[0]));
            // 将 orderresourcecheck 固定填充为 scheme 的 id
            order.set("orderresourcecheck", resourceCheckId);
        }
        // All reloaded orders are saved in one batch at the end, including those marked C for
        // missing results. Detail records were saved one at a time inside the loop.
        SaveServiceHelper.save(loadedOrders);
        // The returned list is a fixed-size view over the array, so add or remove calls throw
        // UnsupportedOperationException.
        return Arrays.asList(loadedOrders);
    }
}
