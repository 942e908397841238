/*
 * Gives every open requirement row a supply organization and, for self-made parts, splits demand
 * across a supply network into transfer rows. calQty4SupplyOrg walks the requirement table, skips
 * stock and locked rows, and fills an empty supply org from the production org.
 * createSubRequireBySupplyNet does a breadth-first walk from one requirement. Each self-made-part
 * row is split over the orgs of its default supply relation, and each split becomes a cloned
 * transfer row with a shifted date. Transfers that turn into new sub-requirements are appended to
 * the shared requirement table and queued for the same treatment. A row's supply org is
 * overwritten while it is split and restored afterwards.
 */
package kd.mmc.mps.mservice.planengine.step.sub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.IMPSResult;
import kd.mmc.mps.mservice.planengine.consts.Tips;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.LocalParamField;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSupplyStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.model.MetaConsts;
import kd.mmc.mps.mservice.planengine.model.struct.OrgSupplyStruct;
import kd.mmc.mps.mservice.planengine.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 * <pre>
 *
 * 按供应组织处理计划需求：
 * 补齐需求的供应组织，并按供应网络拆分调拨需求
 *
 * </pre>
 *
 * */
public class MPSCalQty4SupplyOrgSubStep extends AbstractMPSSubStep {

    private static final Log logger = LogFactory.getLog(MPSCalQty4SupplyOrgSubStep.class);

    public MPSCalQty4SupplyOrgSubStep(IMPSEnvProvider ctx) {
        super(ctx);
    }

    /**
     * Works directly on the environment's requirement table and returns null, so execute yields no
     * result object for this step.
     */
    @Override
    protected IMPSResult executeImpl() {
        calQty4SupplyOrg();

        return null;
    }

    @Override
    public String getDesc() {
        return Tips.getCalQtySupplyorg();
    }

    private void calQty4SupplyOrg() {

        calQty4SupplyOrg(ctx, ctx.requireDatas());
    }

    /**
     * The row count is read once, before the loop; only rows that are neither stock nor locked
     * reach splitRequireBySupplyNet.
     */
    public void calQty4SupplyOrg(IMPSEnvProvider ctx, RequirementDataTable requireTbl) {

        int size = requireTbl.size();
        for (int i = 0; i < size; i++) {
            RequireRowData row = requireTbl.fetchRow(i);
            // Detail logging runs only when the config value equals "1". It fires for every row
            // before any skip, whether or not its org is empty.
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mpsrunner-orgIsNull, supplyOrg: %s, requireOrg: %s, mid: %s"
                        , ctx.getMPSContextId()
                        , row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName())
                        , row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName())
                        , row.getValue(DefaultField.RequireField.MATERIAL.getName())
                ));
            }

            //现货需求不做处理
            boolean isStock = MPSUtil.convert(row.getValue(DefaultField.RequireField.ISSTOCK.getName()), Boolean.FALSE);
            // A missing ISSTOCK value converts to false, so rows without the flag are processed.
            if (isStock) {
                continue;
            }

            //已锁定的需求不做处理
            if (requireTbl.isLock(i)) {
                continue;
            }

            splitRequireBySupplyNet(ctx, requireTbl, row);
        }
    }

    /**
     * The row passed in is the root of the walk. Its index is stored as the source index on every
     * sub-requirement created anywhere in the walk, not only on its direct children.
     */
    public void createSubRequireBySupplyNet(IMPSEnvProvider ctx, RequirementDataTable requireTbl, RequireRowData row) {

        StringBuilder trsUuids = new StringBuilder();

        Queue<RequireRowData> queue = initBfsQueue(row);

        // Set once, before the loop, so the setting is in place for every createCollaborateSupply
        // call made during the walk.
        ctx.putLocalParam(LocalParamField.IMMEDIATELY_SAVE_COLLABORATE_BILLS.name(), "false");

        while (!queue.isEmpty()) {
            RequireRowData requireRowData = queue.poll();
            // The builder is reused for each dequeued row; clearing it keeps one row's transfer
            // list out of the next row's.
            trsUuids.setLength(0);

            // Read before splitting because createTransferRow overwrites SUPPLYORGUNIT with each
            // network org in turn.
            Object originRequireOrg = getOriginRequireOrg(requireRowData);

            if (isFabricatedpart(requireRowData)) {
                processFabricatedPartSupplyNet(ctx, requireRowData, trsUuids, originRequireOrg, queue, row.getRowIdx());
            }

            // Runs for every dequeued row, self-made part or not, so each ends with its original
            // supply org, or its production org when the supply org was empty.
            requireRowData.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), originRequireOrg);
        }
    }

    /**
     * 初始化BFS队列，将需求放入队列中，作为起点。
     * 它的搜索顺序是从起点出发，先遍历它的所有邻居节点，再遍历邻居节点的邻居节点，以此类推。
     *
     * @param row 需要处理的需求
     * @return 既包含初始需求的BFS队列
     */
    private Queue<RequireRowData> initBfsQueue(RequireRowData row) {

        // A FIFO queue gives breadth-first order: all transfers of the root are handled before any
        // of their own transfers.
        Queue<RequireRowData> queue = new LinkedList<>();
        queue.offer(row);

        BigDecimal qty = MPSUtil.toBigDecimal(row.getValue(DefaultField.RequireField.QTY.getName()));
        // Only the root row has its surplus quantity seeded from QTY here.
        row.update(DefaultField.RequireField.__INTERNAL_SURPLUS_QTY__.getName(), qty);

        return queue;
    }

    private Object getOriginRequireOrg(RequireRowData requireRowData) {
        Object originRequireOrg = requireRowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName());
        if (originRequireOrg == null) {
            originRequireOrg = requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        }
        return originRequireOrg;
    }

    /**
     * Does nothing when no default supply relation exists. Otherwise it creates one transfer per
     * org and records each as "rowIdx#ratio", joined by the character '\1'. For example, ratios
     * 0.6 and 0.4 whose transfers land at rows 12 and 13 give "12#0.6", '\1', "13#0.4".
     */
    private void processFabricatedPartSupplyNet(IMPSEnvProvider ctx, RequireRowData requireRowData, StringBuilder trsUuids, Object originRequireOrg, Queue<RequireRowData> queue, int srcRowIdx) {
        SupplyOrgTypeStruct defSupplyOrgTypeStruct = getDefSupplyOrgTypeStruct(ctx, requireRowData);
        if (defSupplyOrgTypeStruct == null) {
            return;
        }

        BillSupplyStrategy supplyStrategy = getBillSupplyStrategy(defSupplyOrgTypeStruct);
        // A null strategy leaves any existing SUPPLY_STRATEGY value in place.
        if (supplyStrategy != null) {
            requireRowData.update(DefaultField.RequireField.SUPPLY_STRATEGY.getName(), supplyStrategy.getValue());
        }
        requireRowData.update(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), Boolean.TRUE);

        // Receives one collaborate supply row per org on the non-inventory path, and stays empty
        // on the inventory path.
        List<RowData> supplyList = new ArrayList<>(1);
        for (Map.Entry<String, OrgSupplyStruct> entry1 : defSupplyOrgTypeStruct.getMap().entrySet()) {
            String org = entry1.getKey();
            OrgSupplyStruct orgSupplyStruct = entry1.getValue();

            RequireRowData transfer = createTransferRow(ctx, requireRowData, org, orgSupplyStruct, supplyStrategy, supplyList, originRequireOrg, queue, srcRowIdx);
            // The separator goes only between entries, never before the first.
            if (trsUuids.length() > 0) {
                trsUuids.append('\1');
            }
            // toPlainString keeps the ratio out of exponent form, for example 0.1 rather than
            // 1E-1.
            trsUuids.append(String.format("%s#%s", transfer.getRowIdx(), orgSupplyStruct.getRatio().toPlainString()));
        }

        requireRowData.update(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName(), trsUuids.toString());
        requireRowData.update(DefaultField.RequireField.__INTERNAL_OCCUPY_SUPPLY__.getName(), supplyList);
    }

    /**
     * Sets the requirement's supply org to the current network org before cloning so that the
     * clone inherits it. The clone gets index -1 because it is not yet in the table.
     */
    private RequireRowData createTransferRow(IMPSEnvProvider ctx, RequireRowData requireRowData, String org, OrgSupplyStruct orgSupplyStruct, BillSupplyStrategy supplyStrategy, List<RowData> supplyList, Object originRequireOrg, Queue<RequireRowData> queue, int srcRowIdx) {


        requireRowData.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), Long.valueOf(org));
        RequireRowData transfer = requireRowData.clone();
        transfer.setRowIdx(-1);
        Long date = MPSUtil.convert(transfer.getValue(DefaultField.RequireField.DATE.getName()), 0L);
        // Transit days are subtracted as milliseconds. For example, a date of 1,000,000,000 with 2
        // transit days becomes 1,000,000,000 − 172,800,000 = 827,200,000. A missing date is
        // treated as 0 before the shift.
        transfer.update(DefaultField.RequireField.DATE.getName(), date - orgSupplyStruct.getTransDays() * MetaConsts.ONE_DAY);
        // The origin demand date of the transfer is its shifted date, not the parent's date.
        transfer.update(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName(), transfer.getValue(DefaultField.RequireField.DATE.getName()));

        // On the inventory path no collaborate supply is made. A transfer requirement is added to
        // the table but not queued, so the walk stops there. Any other transfer stays out of the
        // table with index -1.
        if (BillSupplyStrategy.INVENTORY == supplyStrategy) {
            if (MPSUtil.isTransferRequire(ctx.getRequirorgs(), org, requireRowData)) {
                MPSUtil.updateTransferRequire(transfer, requireRowData, requireRowData.getString(DefaultField.RequireField.__REQUIRE_ORG_CHAIN__.getName()), requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
                transfer = fetchSubTransferRequire(transfer, srcRowIdx);
            }
        } else {
            // A copy is passed to createCollaborateSupply, and element [1] of the first returned
            // pair is taken as the supply.
            List<RequireRowData> current = new ArrayList<>(1);
            current.add(transfer.clone());

            List<RowData[]> list = ctx.createCollaborateSupply(current);
            RowData supply = list.get(0)[1];
            supplyList.add(supply);

            // The transfer is added to the table and queued only when transferRequire returns
            // true, so its own supply network is explored in a later iteration. The walk ends once
            // no new sub-requirement arises.
            if (MPSUtil.transferRequire(ctx.getRequirorgs(),
                    originRequireOrg, org, supply, requireRowData, transfer, ctx.calcBalanceDetails())) {

                transfer = fetchSubTransferRequire(transfer, srcRowIdx);
                queue.offer(transfer);
            }
        }

        return transfer;
    }

    /**
     * Uses the field ctx rather than a parameter. The returned row is the one read back from the
     * table at the index fill returns, and that row's index is the one recorded in the transfer
     * list.
     */
    private RequireRowData fetchSubTransferRequire(RequireRowData transfer, int srcIdx) {
        ctx.loadRequireMaterialExtProps(transfer, false);

        transfer.update(DefaultField.RequireField.__IS_SUB_INTERNAL_.getName(), Boolean.valueOf(true));
        transfer.update(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName(), Integer.valueOf(srcIdx));
        transfer.update(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), Boolean.TRUE);

        initRequireData(transfer);
        return ctx.requireDatas().fetchRow(ctx.requireDatas().fill(transfer));
    }



    /**
     * 获取默认供应关系
     *
     * @param ctx           运行环境
     * @param row           传入的参数  【当前需求对象】
     * @return SupplyOrgTypeStruct
     */
    private SupplyOrgTypeStruct getDefSupplyOrgTypeStruct(IMPSEnvProvider ctx, RequireRowData row) {

        PlanModel planModel = ctx.getService(PlanModel.class);

        // A missing supply network is looked up as 0, and a null production org is passed as the
        // string "null".
        Long supplyNetwork = MPSUtil.convert(row.getValue(DefaultField.RequireField.SUPPLY_NETWORK.getName()), 0L);

        Object materialId = row.getValue(DefaultField.RequireField.MATERIAL.getName());
        String mId = materialId == null ? "" : materialId.toString();
        String requireOrg = String.valueOf(row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        return planModel.getSupplyOrgTypeStruct(supplyNetwork, requireOrg, mId);
    }

    /**
     * Returns the first non-null strategy in the map's iteration order, or null when the map is
     * empty or holds no strategy. A null result is not INVENTORY, so createTransferRow then takes
     * the collaborate path.
     */
    private BillSupplyStrategy getBillSupplyStrategy(SupplyOrgTypeStruct defSupplyOrgTypeStruct) {
        BillSupplyStrategy supplyStrategy = null;
        for (Map.Entry<String, OrgSupplyStruct> entry : defSupplyOrgTypeStruct.getMap().entrySet()) {
            supplyStrategy = entry.getValue().getStrategy();
            if (supplyStrategy != null) {
                break;
            }
        }

        return supplyStrategy;
    }

    private void splitRequireBySupplyNet(IMPSEnvProvider ctx, RequirementDataTable requireTbl, RequireRowData row) {

        // Both branches copy the production org into an empty supply org; only self-made parts are
        // also flagged as internal gross demand. Rows that already have a supply org are left as
        // they are.
        if (orgIsNull(row) && isFabricatedpart(row)) {
            //初始化需求相关数据
            row.update(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), Boolean.TRUE);
            row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        } else if (orgIsNull(row)) {
            row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        }
        // Called for every processed row, whatever its org state.
        initRequireData(row);
    }

    /**
     * An empty hook here, called for each processed row and for each sub-requirement before it is
     * filled into the table; subclasses can override it.
     */
    protected void initRequireData(RequireRowData requireData) {

    }

    private boolean orgIsNull(RequireRowData row) {
        Object supplyOrg = row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName());
        // Comparing the string form treats both Long 0 and the string "0" as empty.
        return supplyOrg == null || "0".equals(String.valueOf(supplyOrg));
    }

    protected boolean isFabricatedpart(RequireRowData row) {

        // A missing material attribute defaults to OTHER, so such rows never count as self-made
        // parts. Virtual requirements are excluded even when the attribute matches.
        int value = MPSUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());

        // 这里判断是否自制件
        return MaterialAttribute.STORAGEPART.getValue() == value && !MPSUtil.convert(row.getValue(DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName()), Boolean.FALSE);
    }
}
