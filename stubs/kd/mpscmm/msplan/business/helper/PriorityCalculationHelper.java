/*
 * Stand-in for the planning framework's priority calculation. A priority model
 * (msplan_priority_model) lists sort factors in its entry "entryentity" (fieldflag, sorttype).
 * calcPriorityWeightBySort orders the rows by those factors, in entry order, and gives
 * each row a weight: rows that sort first get the highest weight, rows with equal factors the same
 * weight, the last group weight 1. A row's factor value is found under the field flag as written,
 * then upper-cased, then by a case-insensitive match; a missing value sorts last. Dates and
 * numbers compare by value, other values by their text.
 */
package kd.mpscmm.msplan.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.business.helper.model.PriorityModelData;

public class PriorityCalculationHelper {

    /** Key of the placeholder that getPlaceHolder's callers put on each row. */
    private static final String SORT_FACTORS_KEY = "_____ROW_SORT_FACTORS_____";

    private PriorityCalculationHelper() {
    }

    /** One weight per row, in the rows' order. */
    public static List<Integer> calcPriorityWeightBySort(Long priorityModelId, List<Map<String, Object>> rows) {
        List<PriorityModelData> rules = loadRules(priorityModelId);
        Comparator<Map<String, Object>> cmp = byRules(rules);
        List<Integer> order = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> cmp.compare(rows.get(a), rows.get(b)));
        // Dense ranks: equal rows share a rank; the weight counts the ranks from the last one.
        int[] rank = new int[rows.size()];
        int ranks = 0;
        for (int i = 0; i < order.size(); i++) {
            if (i == 0 || cmp.compare(rows.get(order.get(i - 1)), rows.get(order.get(i))) != 0) {
                ranks++;
            }
            rank[order.get(i)] = ranks;
        }
        List<Integer> weights = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            weights.add(ranks - rank[i] + 1);
        }
        return weights;
    }

    /**
     * The number of the rules, up to and including the one for requireDim (all when none matches
     * or requireDim is empty), whose factor the row lacks; rows missing fewer factors sort first.
     */
    public static int getPlaceHolder(List<PriorityModelData> ruleList, String requireDim, Map<String, Object> row) {
        int missing = 0;
        for (PriorityModelData rule : ruleList) {
            if (valueOf(row, rule.getFieldFlag()) == null) {
                missing++;
            }
            if (requireDim != null && !requireDim.isEmpty() && requireDim.equalsIgnoreCase(rule.getFieldFlag())) {
                break;
            }
        }
        return missing;
    }

    /** The rules of a priority model, in entry order. */
    private static List<PriorityModelData> loadRules(Long priorityModelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(priorityModelId, "msplan_priority_model");
        if (model == null) {
            throw new IllegalArgumentException("Priority model " + priorityModelId + " not found.");
        }
        List<PriorityModelData> rules = new ArrayList<>();
        for (DynamicObject entry : model.getDynamicObjectCollection("entryentity")) {
            String field = entry.getString("fieldflag");
            if (field == null || field.trim().isEmpty()) {
                continue;
            }
            rules.add(new PriorityModelData(field.trim(), "1".equals(entry.getString("sorttype"))));
        }
        return rules;
    }

    private static Comparator<Map<String, Object>> byRules(List<PriorityModelData> rules) {
        return (r1, r2) -> {
            for (PriorityModelData rule : rules) {
                Object v1 = valueOf(r1, rule.getFieldFlag());
                Object v2 = valueOf(r2, rule.getFieldFlag());
                int c = compareValues(v1, v2);
                if (c != 0) {
                    // Missing values sort last in either direction.
                    return rule.isDescending() && v1 != null && v2 != null ? -c : c;
                }
            }
            return 0;
        };
    }

    private static Object valueOf(Map<String, Object> row, String field) {
        Object v = row.get(field);
        if (v == null) {
            v = row.get(field.toUpperCase(Locale.ENGLISH));
        }
        if (v == null) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (field.equalsIgnoreCase(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return v;
    }

    /** Nulls last; dates and numbers by value; otherwise by text. */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a instanceof Date) {
            a = ((Date) a).getTime();
        }
        if (b instanceof Date) {
            b = ((Date) b).getTime();
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Orders rows by their placeholder, then by the rules. */
    public static class PriorityComparator implements Comparator<Map<String, Object>> {
        private final List<PriorityModelData> ruleList;

        public PriorityComparator(List<PriorityModelData> ruleList) {
            this.ruleList = ruleList;
        }

        public List<PriorityModelData> getRuleList() {
            return ruleList;
        }

        @Override
        public int compare(Map<String, Object> r1, Map<String, Object> r2) {
            int p1 = toInt(r1.get(SORT_FACTORS_KEY));
            int p2 = toInt(r2.get(SORT_FACTORS_KEY));
            if (p1 != p2) {
                return Integer.compare(p1, p2);
            }
            return byRules(ruleList).compare(r1, r2);
        }

        private static int toInt(Object v) {
            return v instanceof Number ? ((Number) v).intValue() : 0;
        }
    }
}
