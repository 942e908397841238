/* Stand-in for the platform's grouped data set: aggregates per group, or a reduce function per group. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupbyDataSet {

    private final RowMeta meta;
    private final int[] groupIdx;
    /** Group key → the group's rows, in order of first appearance. */
    private final Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
    /** The fields whose distinct values are counted. */
    private final List<String> distinctFields = new ArrayList<>();

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] groupFields) {
        this.meta = meta;
        this.groupIdx = new int[groupFields.length];
        for (int i = 0; i < groupFields.length; i++) {
            groupIdx[i] = meta.getFieldIndex(groupFields[i]);
        }
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>(groupIdx.length);
            for (int i : groupIdx) {
                key.add(MemoryDataSet.keyOf(row[i]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
    }

    /** Adds, per field, the number of distinct non-null values in the group, as a column of that field's name. */
    public GroupbyDataSet countDistinct(String[] fields) {
        distinctFields.addAll(Arrays.asList(fields));
        return this;
    }

    /** One row per group: the group fields, then the aggregates. */
    public DataSet finish() {
        int k = groupIdx.length;
        int n = k + distinctFields.size();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        int[] cols = new int[n];
        for (int i = 0; i < n; i++) {
            cols[i] = i < k ? groupIdx[i] : meta.getFieldIndex(distinctFields.get(i - k));
            names[i] = i < k ? meta.getFieldName(cols[i]) : distinctFields.get(i - k);
            types[i] = i < k ? meta.getDataTypes()[cols[i]] : DataType.IntegerType;
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (List<Object[]> rows : groups.values()) {
            Object[] r = new Object[n];
            Object[] first = rows.get(0);
            for (int i = 0; i < n; i++) {
                r[i] = i < k ? first[cols[i]] : distinctCount(rows, cols[i]);
            }
            out.add(r);
        }
        return new MemoryDataSet(new RowMeta(names, types), out);
    }

    private static int distinctCount(List<Object[]> rows, int col) {
        Set<Object> seen = new HashSet<>();
        for (Object[] row : rows) {
            if (row[col] != null) {
                seen.add(MemoryDataSet.keyOf(row[col]));
            }
        }
        return seen.size();
    }

    /** The rows the function collects, called once per group with that group's rows. */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector func) {
        RowMeta resultMeta = func.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        Collector collector = row -> {
            if (row.length != resultMeta.getFieldCount()) {
                throw new IllegalArgumentException("collected row has " + row.length + " values, the result meta "
                    + resultMeta.getFieldCount() + " fields");
            }
            out.add(row.clone());
        };
        for (List<Object[]> rows : groups.values()) {
            func.reduce(rows.stream().<Row>map(row -> new MemoryDataSet.ArrayRow(meta, row)).iterator(), collector);
        }
        return new MemoryDataSet(resultMeta, out);
    }
}
