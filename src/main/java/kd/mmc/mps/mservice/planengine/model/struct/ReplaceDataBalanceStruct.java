/*
 * Keeps replacement combination structs keyed by replacement key, and each sub struct tracks one
 * combination's quantities. The outer map preserves insertion order, so the plain getAllSubStruct
 * returns entries in the order they were first added. The comparator overload instead sorts by the
 * requirement row of each combination's main replacement. A sub struct holds a remaining quantity
 * that subQty lowers, the quantity it started from, per-material occupied quantities that grow as
 * qty falls, and a separate per-material quantity adjusted by add and sub calls.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;

public class ReplaceDataBalanceStruct {
    /**
     * Putting an existing key replaces its sub struct but keeps its original position in iteration
     * order.
     */
    private final Map<String, ReplaceDataBalanceSubStruct> repKey2SubStruct = new LinkedHashMap<>();

    /**
     * 添加复合类
     */
    public void setSubStruct(String repKey, ReplaceDataBalanceSubStruct subStruct) {
        this.repKey2SubStruct.put(repKey, subStruct);
    }

    /**
     * @return 获取复合类数量
     */
    public int size() {
        return this.repKey2SubStruct.size();
    }

    /**
     * 获取复合类
     */
    public ReplaceDataBalanceSubStruct getSubStruct(String repKey) {
        // A null or empty key returns null without a lookup, and removeSubStruct behaves the same
        // way.
        return StringUtils.isEmpty(repKey) ? null : this.repKey2SubStruct.get(repKey);
    }

    /**
     * 删除复合类
     */
    public ReplaceDataBalanceSubStruct removeSubStruct(String repKey) {
        return StringUtils.isEmpty(repKey) ? null : this.repKey2SubStruct.remove(repKey);
    }

    public void clear() {
        this.repKey2SubStruct.clear();
    }

    /**
     * 获取所有的复合类
     */
    public List<ReplaceDataBalanceSubStruct> getAllSubStruct() {
        // Returns a new list, so changes to it leave the registry untouched.
        return new ArrayList<>(repKey2SubStruct.values());
    }

    public List<ReplaceDataBalanceSubStruct> getAllSubStruct(Comparator<RequireRowData> requirePriorityComparator) {
        List<ReplaceDataBalanceSubStruct> list = new ArrayList<>(repKey2SubStruct.values());
        // Sorts a copy. Every sub struct must have a replaceStruct whose getMainReplaceM() is
        // non-null, because the comparator receives that main replacement's requirement row.
        list.sort((o1, o2) -> {
            ReplaceStruct replaceStruct1 = o1.replaceStruct;
            ReplaceStruct replaceStruct2 = o2.replaceStruct;
            return requirePriorityComparator.compare(replaceStruct1.getMainReplaceM().getRequireRowData(), replaceStruct2.getMainReplaceM().getRequireRowData());
        });
        return list;
    }

    /**
     * ReplaceDataBalanceStruct类的内部类：ReplaceDataBalanceSubStruct
     * 包含每个替代组合信息
     */
    public static class ReplaceDataBalanceSubStruct {

        private ReplaceStruct replaceStruct;

        /**
         * The baseline quantity. subQty never changes it, so oriQty minus qty is the amount
         * consumed so far.
         */
        private BigDecimal oriQty = BigDecimal.ZERO;
        private BigDecimal qty = BigDecimal.ZERO;

        private Map<String, BigDecimal> replaceMaterial2OccupyQty = new HashMap<>(4);

        private Map<String, BigDecimal> replaceMaterial2ByQty = new HashMap<>(2);

        private boolean considerRatioReplace = false;

        public void setReplaceStruct(ReplaceStruct replaceStruct) {
            this.replaceStruct = replaceStruct;
        }

        /**
         * Resets both values. For example, setQty(100) leaves qty and oriQty at 100.
         */
        public void setQty(BigDecimal qty) {
            this.qty = qty;
            this.oriQty = qty;
        }

        public ReplaceStruct getReplaceStruct() {
            return replaceStruct;
        }

        public BigDecimal getOriQty() {
            return oriQty;
        }

        public BigDecimal getQty() {
            return qty;
        }

        /**
         * Lets the remaining quantity and the baseline differ, for example qty 40 against oriQty
         * 100.
         */
        public void setQty(BigDecimal qty, BigDecimal oriQty){
            this.qty = qty;
            this.oriQty = oriQty;
        }

        /**
         * Lowers qty and raises that material's occupancy by the same amount. From 100,
         * subQty("a", 30) then subQty("b", 20) leave qty 50 with a=30 and b=20. Nothing stops qty
         * from going negative.
         */
        public void subQty(String repMaterialKey, BigDecimal subQty) {
            this.qty = this.qty.subtract(subQty);
            this.addOccupyQtyByRepMaterialKey(repMaterialKey, subQty);
        }

        public BigDecimal getOccupyQtyByRepMaterialKey(String repMaterialKey) {
            return this.replaceMaterial2OccupyQty.getOrDefault(repMaterialKey, BigDecimal.ZERO);
        }

        public void addOccupyQtyByRepMaterialKey(String repMaterialKey, BigDecimal qty) {
            BigDecimal occupyQty = this.replaceMaterial2OccupyQty.getOrDefault(repMaterialKey, BigDecimal.ZERO);
            occupyQty = occupyQty.add(qty);
            this.replaceMaterial2OccupyQty.put(repMaterialKey, occupyQty);
        }

        /**
         * Overwrites the occupancy instead of adding to it, and leaves qty unchanged.
         */
        public void initOccupyQtyByRepMaterialKey(String repMaterialKey, BigDecimal qty) {
            this.replaceMaterial2OccupyQty.put(repMaterialKey, qty);
        }

        public void addByQtyByRepMaterialKey(String repMaterialKey, BigDecimal qty) {
            BigDecimal occupyQty = this.replaceMaterial2ByQty.getOrDefault(repMaterialKey, BigDecimal.ZERO);
            occupyQty = occupyQty.add(qty);
            this.replaceMaterial2ByQty.put(repMaterialKey, occupyQty);
        }

        /**
         * An unset key counts as zero, so the stored value can go negative.
         */
        public void subByQtyByRepMaterialKey(String repMaterialKey, BigDecimal qty) {
            BigDecimal occupyQty = this.replaceMaterial2ByQty.getOrDefault(repMaterialKey, BigDecimal.ZERO);
            occupyQty = occupyQty.subtract(qty);
            this.replaceMaterial2ByQty.put(repMaterialKey, occupyQty);
        }

        /**
         * Unlike getOccupyQtyByRepMaterialKey, this returns null for a key that was never added.
         */
        public BigDecimal getByQtyByRepMaterialKey(String repMaterialKey) {
            return this.replaceMaterial2ByQty.get(repMaterialKey);
        }

        public boolean isConsiderRatioReplace() {
            return this.considerRatioReplace;
        }

        public void setConsiderRatioReplace(boolean considerRatioReplace) {
            this.considerRatioReplace = considerRatioReplace;
        }

    }
}
