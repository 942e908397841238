/*
 * Applies yield to the shared supply table in place: from the start index on, each row's quantity is first copied into the
 * origin-quantity column, then, if the context enables yield, rows that are not stock-pull rows
 * and have a yield below one get their quantity recalculated by MPSUtil.calcYield. executeImpl
 * runs this pass unless isIgnore is set, then records the supply row count as dataAmount.
 */
package kd.mmc.mps.mservice.planengine.step.sub;

import java.math.BigDecimal;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.IMPSResult;
import kd.mmc.mps.mservice.planengine.consts.Tips;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 * @description:良率计算并更新数量的运算步骤类
 */
public class MPSYieldCalSubStep extends AbstractMPSSubStep {

    private int start = 0;

    private boolean isIgnore = false;

    public MPSYieldCalSubStep(IMPSEnvProvider ctx, int start) {
        super(ctx);
        this.start = start;
    }

    @Override
    protected IMPSResult executeImpl() {
        if (isIgnore) {
            return null;
        }
        yieldCal();
        // yieldCal never adds or removes rows, so this count equals the full supply row count.
        this.dataAmount = ctx.supplyDatas()
                .getSrcDatas()
                .getDatas()
                .size();
        return null;
    }

    @Override
    public String getDesc() {
        return Tips.getYieldCal();
    }

    /**
     * summary:良率计算并更新数量
     */
    private void yieldCal() {
        boolean isYield = ctx.isYield();
        for (int i = start; i < ctx.supplyDatas()
                .getSrcDatas()
                .getDatas()
                .size(); i++) {
            RowData rowData = ctx.supplyDatas()
                    .fetchRow(i);
            Integer qtyIdx = ctx.supplyDatas()
                    .getColIdx()
                    .get(DefaultField.SupplyField.QTY.getName());
            BigDecimal qty = BigDecimal.ZERO;
            // qty stays zero when the quantity column is absent or the cell is null, so the origin
            // quantity is left untouched and the yield branch below skips the row through its zero
            // check.
            if (qtyIdx != null && rowData.get(qtyIdx) != null) {
                qty = MPSUtil.toBigDecimal(rowData.get(qtyIdx));
                Integer originQtyIdx = ctx.supplyDatas()
                        .getColIdx()
                        .get(DefaultField.SupplyField.ORIGINQTY.getName());
                if (originQtyIdx != null) {
                    rowData.update(originQtyIdx, qty);
                }
            }
            if (isYield) {
                // 启用良率才做良率计算
                // 判断是否提拉库存(略过提拉库存，量是多少就是多少)
                Integer isStockIdx = ctx.supplyDatas()
                        .getColIdx()
                        .get(DefaultField.SupplyField.ISSTORAGEDATA.getName());
                // Stock-pull rows still had their origin quantity copied above, so for them origin
                // and current quantity stay equal.
                if (isStockIdx != null && MPSUtil.convert(rowData.get(isStockIdx), false)) {
                    continue;
                }

                // 不是提拉库存，才继续进行良率计算
                Integer yieldIdx = ctx.supplyDatas()
                        .getColIdx()
                        .get(DefaultField.SupplyField.YIELD.getName());
                if (yieldIdx != null && rowData.get(yieldIdx) != null) {
                    // 不为空
                    BigDecimal yield = MPSUtil.toBigDecimal(rowData.get(yieldIdx));
                    // A yield of 1 or more leaves qty unchanged; for example, a yield of 0.8 goes
                    // to calcYield, while a yield of 1 does not.
                    if (yield.compareTo(BigDecimal.ONE) < 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
                        // 需要进行正向良率计算，qty 为 0 时不计算
                        Integer y = ctx.supplyDatas()
                                .getColIdx()
                                .get(DefaultField.SupplyField.BASEUNIT.getName());
                        // If the base-unit column is missing, null is passed as the unit.
                        qty = MPSUtil.calcYield(yield, y == null ? null : rowData.get(y), qty, ctx, true);
                        if (qtyIdx != null) {
                            rowData.update(qtyIdx, qty);
                        }
                    }
                }
            }
        }
    }
}
