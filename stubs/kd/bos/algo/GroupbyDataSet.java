/* Stand-in for the platform's grouped data set: aggregates per group, or a reduce function per group. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupbyDataSet {

    private final RowMeta meta;
    private final String[] groupFields;
    private final int[] groupIdx;
    /** Group key → the group's rows, in order of first appearance. */
    private final Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
    private final List<String> aggNames = new ArrayList<>();
    private final List<int[]> aggDistinctIdx = new ArrayList<>();

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] groupFields) {
        this.meta = meta;
        this.groupFields = groupFields.clone();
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
        for (String f : fields) {
            aggNames.add(f);
            aggDistinctIdx.add(new int[] {meta.getFieldIndex(f)});
        }
        return this;
    }

    /** One row per group: the group fields, then the aggregates. */
    public DataSet finish() {
        int n = groupFields.length + aggNames.size();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < groupFields.length; i++) {
            names[i] = meta.getFieldName(groupIdx[i]);
            types[i] = meta.getDataTypes()[groupIdx[i]];
        }
        for (int j = 0; j < aggNames.size(); j++) {
            names[groupFields.length + j] = aggNames.get(j);
            types[groupFields.length + j] = DataType.IntegerType;
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (List<Object[]> rows : groups.values()) {
            Object[] r = new Object[n];
            Object[] first = rows.get(0);
            for (int i = 0; i < groupIdx.length; i++) {
                r[i] = first[groupIdx[i]];
            }
            for (int j = 0; j < aggNames.size(); j++) {
                int col = aggDistinctIdx.get(j)[0];
                Set<Object> seen = new HashSet<>();
                for (Object[] row : rows) {
                    if (row[col] != null) {
                        seen.add(MemoryDataSet.keyOf(row[col]));
                    }
                }
                r[groupFields.length + j] = seen.size();
            }
            out.add(r);
        }
        return new MemoryDataSet(new RowMeta(names, types), out);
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
            Iterator<Object[]> it = rows.iterator();
            func.reduce(new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    return new MemoryDataSet.ArrayRow(meta, it.next());
                }
            }, collector);
        }
        return new MemoryDataSet(resultMeta, out);
    }
}
