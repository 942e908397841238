/*
 * Indexes one table column by value: each distinct non-null value maps, in sorted order, to a bit
 * set of the row ids that hold it, and rows with a null value go to a separate bit set. Rows are
 * added with put, then looked up by exact value, by range (over and less), or by matching against
 * a set of supply rows, where an optional formula decides which supply rows are dropped. Large
 * matches can be split into batches that run on a shared pool. Value and bit-set lookups pass
 * through an optional filter set and a removed-rows set, so callers set these before querying.
 * lockRows and unLockRows move row ids between the live index and a parallel locked index, which
 * hides them from lookups without losing them.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.fomula.Expr;
import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.model.table.res.AbstractResModelDataTable;
import kd.mmc.mps.mservice.planengine.utils.DataMatchUtils;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mservice.bitset.BitSetFactory;
import kd.mpscmm.msplan.mservice.bitset.IntBitSet;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 非线程安全
 */
@SuppressWarnings("rawtypes")
public class ColumnDatas implements Cloneable, Serializable {

    // 序列化版本号
    private static final long serialVersionUID = 1L;

    // 排序数据存储
    private TreeMap<Comparable<?>, IntBitSet> sortedDatas;
    /**
     * Holds row ids moved out by lockRows, keyed the same way as sortedDatas, so unLockRows can
     * put each one back under its original value.
     */
    private TreeMap<Comparable<?>, IntBitSet> removeSortedDatas;
    /**
     * Fixed by the first non-null put; makeKey converts every later key to this class, so the
     * TreeMap never compares keys of mixed types.
     */
    private Class<?> valueClazz;
    /**
     * Row ids stored with a null value, kept outside the TreeMap because a naturally ordered
     * TreeMap cannot hold a null key.
     */
    private IntBitSet nullValueReferences;
    /**
     * Null-valued rows moved out by lockRows.
     */
    private IntBitSet removeNullValueReferences;
    /**
     * Counts every put call, null values included; clone copies it.
     */
    private int rowCount = 0;

    // 过滤相关
    private IntBitSet filter;
    /**
     * Rows to drop from filtered results; null or empty means none are dropped.
     */
    private IntBitSet removedRows;

    /**
     * Batch size for parallel formula matching; zero or below (the default -1) turns batching off.
     */
    private Integer fastBatch = -1;
    /**
     * One shared empty set; wrapToBitSet returns this instance instead of a fresh set when nothing
     * can pass.
     */
    private IntBitSet EMPTYBITSET;

    /**
     * Filter and removedRows start as null, which means lookups are not restricted.
     */
    public ColumnDatas() {
        this.sortedDatas = new TreeMap<>();
        this.removeSortedDatas = new TreeMap<>();
        this.nullValueReferences = createIntBitSet();
        this.removeNullValueReferences = createIntBitSet();
        this.EMPTYBITSET = createIntBitSet();
    }

    /**
     * Example: put("A", 3) then put("A", 5) leaves key "A" mapped to {3, 5}.
     */
    public void put(Comparable<?> value, Integer id) {
        rowCount++;
        if (value == null) {
            nullValueReferences.set(id);
            return;
        }
        // The first non-null value fixes the key type: an Integer 7 is normalised to 7L, so
        // valueClazz becomes Long and later keys are converted to Long.
        value = makeKey(value);
        if (valueClazz == null) {
            valueClazz = value.getClass();
        }
        IntBitSet ids = sortedDatas.get(value);
        if (ids == null) {
            ids = createIntBitSet();
            sortedDatas.put(value, ids);
        }
        ids.set(id);
    }

    /**
     * Clears the row id from the null set or from its value's set; unknown values or ids are
     * ignored. A key whose set becomes empty stays in the map, so size() and the iterators still
     * see it.
     */
    public void remove(Object val, Integer rowIdx) {
        if (val == null && nullValueReferences.get(rowIdx)) {
            nullValueReferences.remove(rowIdx);
        } else if (val != null) {
            IntBitSet ids = sortedDatas.get(makeKey(val));
            if (ids == null) {
                return;
            }
            if (ids.get(rowIdx)) {
                ids.remove(rowIdx);
            }
        }
    }

    /**
     * When the key type is fixed and val has another class, a String column stringifies val, a
     * Long column converts it through getVal: "12" becomes 12L, non-numeric text becomes 0L, and a
     * Date becomes its epoch millis. Any other column class throws MPSBizException.
     */
    private Comparable<?> makeKey(Object val) {
        if (valueClazz != null && valueClazz != val.getClass()) {
            if (valueClazz == String.class) {
                return String.valueOf(val);
            } else if (valueClazz == Long.class) {
                return (Long) getVal(val, false);
            }
            throw new MPSBizException(Errors.getUnknownDataType(), val, val.getClass());
        } else {
            return getVal(val, true);
        }
    }

    /**
     * Integer and Long become Long, BigDecimal keeps only its whole part through longValue, and
     * Date becomes epoch millis. A String is kept as is only when isComparable; otherwise it is
     * parsed to Long, or 0L when not numeric.
     */
    private Comparable<?> getVal(Object val, boolean isComparable) {
        Comparable<?> ret;
        if (val instanceof String) {
            if (isComparable) {
                ret = (Comparable<?>) val;
            } else {
                if (NumberUtils.isNumber((String) val)) {
                    ret = toLongKey((String) val);
                } else {
                    ret = 0L;
                }
            }
        } else if (val instanceof Integer) {
            ret = (long) (Integer) val;
        } else if (val instanceof Long) {
            ret = (Long) val;
        } else if (val instanceof BigDecimal) {
            ret = ((BigDecimal) val).longValue();
        } else if (val instanceof Date) {
            ret = ((Date) val).getTime();
        } else {
            throw new MPSBizException(Errors.getUnknownDataType(), val, val.getClass());
        }
        return ret;
    }

    private static Long toLongKey(String text) {
        try {
            return new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return NumberUtils.createNumber(text).longValue();
        }
    }

    /**
     * Exact-value lookup after key normalisation, passed through the filter and removed rows; an
     * unknown value yields an empty list. A null value returns the null rows without filtering.
     */
    public List<Integer> get(Object value) {
        if (value == null) {
            return isNull();
        }
        value = makeKey(value);
        return doListFilter(toList(sortedDatas.get(value)));
    }

    /**
     * Returns the first id the bit set's iterator yields, ignoring the filter and removed rows; -1
     * when the value has no rows.
     */
    public Integer getFirstNoCheck(Object value) {
        if (value == null) {
            return toFirstOne(nullValueReferences);
        }
        value = makeKey(value);
        return toFirstOne(sortedDatas.get(value));
    }

    /**
     * Copies the rows so callers can change the result without touching the index; for default
     * values the copy also holds the null rows from getCurrentSet.
     */
    private IntBitSet getAsBitSet(Object value) {
        IntBitSet ret = createIntBitSet();
        IntBitSet src = getCurrentSet(value);
        if (src != null) {
            ret.or(src);
        }
        return ret;
    }

    /**
     * Same as the full overload with null-value matching off.
     */
    public IntBitSet getAsBitSet(Map<String, Object> requireData, AbstractResModelDataTable supplyTbl,
        IntBitSet supplys, Object value, Expr formula) {
        return getAsBitSet(requireData, supplyTbl, supplys, value, formula, false);
    }

    /**
     * Supply rows reach the formula by fetching the row from supplyTbl and converting it to a map.
     */
    public IntBitSet getAsBitSet(Map<String, Object> requireData, AbstractResModelDataTable supplyTbl,
        IntBitSet supplys, Object value, Expr formula, boolean isNullValueMatch) {
        return getAsBitSet(requireData, supplys, value, formula, isNullValueMatch, idx -> {
            RowData supply = supplyTbl.fetchRow(idx);
            return supply.toMap();
        });
    }

    /**
     * Gives the fields of supply row idx, which the formula sees as supplyData.
     */
    public interface IDataFetcher {
        ;

        Map<String, Object> fetch(int idx);
    }

    public IntBitSet getAsBitSet(Map<String, Object> requireData, IntBitSet supplys, Object value, Expr formula,
        boolean isNullValueMatch, IDataFetcher fetcher) {
        return getAsBitSetImpl(requireData, supplys, value, formula, isNullValueMatch, fetcher);
    }

    /**
     * Example: 100 with 350 supply rows gives four batches of at most 100 rows.
     */
    public void setFastBatch(int fastBatch) {
        this.fastBatch = fastBatch;
    }

    /**
     * Four paths: without supplys, the value's rows after filtering; with empty supplys, supplys
     * itself; with a formula or null matching, supplys minus the rows the formula marks; otherwise
     * the value's rows intersected with supplys.
     */
    private IntBitSet getAsBitSetImpl(Map<String, Object> requireData, IntBitSet supplys, Object value, Expr formula,
        boolean isNullValueMatch, IDataFetcher fetcher) {
        if (supplys == null) {
            supplys = this.wrapToBitSet(getAsBitSet(value));
            return supplys;
        }
        if (supplys.cardinate() == 0) {
            return supplys;
        }

        // Here the result starts as every supply row; rows that hold the value, or a null or
        // placeholder value when null matching is on, are always kept, and only the remaining rows
        // can be dropped by the formula.
        if (formula != null || isNullValueMatch) {
            IntBitSet currentSet = getCurrentSet(value);
            IntBitSet longNullValueSet = getNullValueSet(isNullValueMatch);

            // A formula that reads only requireData gives the same answer for every supply row, so
            // it is evaluated once instead of per row.
            if (formula != null && formula.isSupplyIndependent()) {
                return matchSupplyIndependent(requireData, supplys, currentSet, longNullValueSet, isNullValueMatch,
                    formula);
            }

            Set<Integer> removedIndices =
                executeMatch(requireData, supplys, currentSet, longNullValueSet, isNullValueMatch, fetcher, formula);

            return buildResultBitSet(supplys, removedIndices);
        }

        // Example: value rows {1, 4, 9} and supplys {4, 9, 12} give {4, 9}; the filter and removed
        // rows are not applied on this path.
        IntBitSet ret = getAsBitSet(value);
        ret.and(supplys);
        return ret;
    }

    /**
     * Gives the same result as evaluating per row: a true formula marks every unprotected row for
     * removal, leaving supplys limited to value rows and, when null matching, null and placeholder
     * rows; a false formula keeps all supplys.
     */
    private IntBitSet matchSupplyIndependent(Map<String, Object> requireData, IntBitSet supplys, IntBitSet currentSet,
        IntBitSet longNullValueSet, boolean isNullValueMatch, Expr formula) {

        ExprContext exprCtx = new ExprContext();
        exprCtx.addPreDefinedParam("requireData", requireData);
        boolean matched = MPSUtil.isTrue(formula.execute(exprCtx));

        IntBitSet ret = createIntBitSet();
        if (matched) {
            if (currentSet != null) {
                ret.or(currentSet);
            }

            if (isNullValueMatch) {
                if (nullValueReferences != null) {
                    ret.or(nullValueReferences);
                }
                if (longNullValueSet != null) {
                    ret.or(longNullValueSet);
                }
            }

            ret.and(supplys);
        } else {
            ret.or(supplys);
        }

        return ret;
    }

    /**
     * A default value (null, blank text or zero) also matches null rows. Example, String column:
     * "" gives null rows plus rows keyed ""; null gives null rows plus rows keyed " ".
     */
    private IntBitSet getCurrentSet(Object value) {
        IntBitSet nullValueSet = getDefValueIntBitSet(value);
        IntBitSet src;

        if (value == null) {
            src = nullValueReferences;
        } else {
            value = makeKey(value);
            src = sortedDatas.get(value);
        }

        // Only this branch returns a new set; otherwise the stored set itself comes back, so
        // callers must copy before changing it, as getAsBitSet does.
        if ((nullValueSet != null) && (nullValueSet.cardinate() > 0)) {
            nullValueSet.or(src);
            return nullValueSet;
        }

        return src;
    }

    /**
     * Only String and Long columns have a default value; before any non-null put, or for another
     * class, nothing is a default.
     */
    private boolean isDefValue(Object value) {
        if (valueClazz == String.class) {
            return value == null || value.toString().trim().isEmpty();
        } else if (valueClazz == Long.class) {
            return (value == null) || ((Long) this.getVal(value, false)).longValue() == 0;
        }
        return false;
    }

    private IntBitSet getDefValueIntBitSet(Object value) {
        boolean isDefValue = this.isDefValue(value);

        IntBitSet ret = null;
        if (isDefValue) {
            ret = createIntBitSet();
            // A null value draws on the placeholder-key rows and a non-null default on the null
            // rows; getCurrentSet then adds the other side.
            IntBitSet nullValueSet = value == null ? getNullValueSet(true) : nullValueReferences;
            ret.or(nullValueSet);
        }

        return ret;
    }

    /**
     * Rows stored under the placeholder key, " " for String columns and 0L otherwise; null when
     * null matching is off or no row has that key.
     */
    private IntBitSet getNullValueSet(boolean isNullValueMatch) {
        if (!isNullValueMatch) {
            return null;
        }
        return sortedDatas.get(this.valueClazz == String.class ? " " : 0L);
    }

    /**
     * Returns the ids to drop, computed inside a trace span, either in parallel batches or on the
     * calling thread.
     */
    private Set<Integer> executeMatch(Map<String, Object> requireData, IntBitSet supplys, IntBitSet currentSet,
        IntBitSet longNullValueSet, boolean isNullValueMatch, IDataFetcher fetcher, Expr formula) {

        try (TraceSpan ts = Tracer.create("ColumnDatas.getAsBitSet-excludeCalc", "getAsBitSet-excludeCalc")) {
            int batchCount = calculateBatchCount(supplys);

            if (shouldUseFastBatch(batchCount)) {
                return executeFastBatchMatch(requireData, supplys, currentSet, longNullValueSet, isNullValueMatch,
                    fetcher, formula, batchCount);
            } else {
                return executeNormalMatch(requireData, supplys, currentSet, longNullValueSet, isNullValueMatch, fetcher,
                    formula);
            }
        }
    }

    /**
     * Integer division plus one: fastBatch 100 gives 4 for 350 rows and 2 for exactly 100, where
     * the empty second batch is skipped by splitIntoBatches.
     */
    private int calculateBatchCount(IntBitSet supplys) {
        if (fastBatch <= 0) {
            return -1;
        }
        return (supplys.cardinate() / fastBatch) + 1;
    }

    /**
     * Parallel only when there is more than one batch and the shared pool exists; otherwise the
     * match runs on the calling thread.
     */
    private boolean shouldUseFastBatch(int batchCount) {
        return (batchCount > 1) && (DataMatchUtils.fast_match_pool != null);
    }

    /**
     * Collects the union of the ids dropped by every batch.
     */
    private Set<Integer> executeFastBatchMatch(Map<String, Object> requireData, IntBitSet supplys, IntBitSet currentSet,
        IntBitSet longNullValueSet, boolean isNullValueMatch, IDataFetcher fetcher, Expr formula, int batchCount) {

        Set<Integer> all = new HashSet<>(supplys.cardinate());
        List<Integer> candidates = collectCandidates(supplys);
        List<Iterator<Integer>> batchIterators = splitIntoBatches(candidates, batchCount);
        List<Future<Set<Integer>>> tasks =
            submitMatchTasks(requireData, currentSet, longNullValueSet, isNullValueMatch, fetcher, formula,
                batchIterators);
        collectTaskResults(all, tasks);

        return all;
    }

    private List<Integer> collectCandidates(IntBitSet supplys) {
        List<Integer> candidates = new ArrayList<>(supplys.cardinate());
        Iterator<Integer> iter = supplys.iterator();
        while (iter.hasNext()) {
            candidates.add(iter.next());
        }
        return candidates;
    }

    /**
     * Example: 350 candidates with fastBatch 100 give [0,100), [100,200), [200,300), [300,350).
     * Each batch is copied into its own list so every worker iterates independently; from advances
     * only when a batch is produced.
     */
    private List<Iterator<Integer>> splitIntoBatches(List<Integer> candidates, int batchCount) {
        List<Iterator<Integer>> batchIterators = new ArrayList<>(batchCount);
        int from = 0;

        for (int i = 0; i < batchCount; i++) {
            int to = Math.min(from + fastBatch, candidates.size());
            if (from < to) {
                batchIterators.add(new ArrayList<>(candidates.subList(from, to)).iterator());
                from += fastBatch;
            }
        }

        return batchIterators;
    }

    /**
     * Each worker is submitted with the caller's RequestContext; the workers only read currentSet,
     * the null sets and requireData.
     */
    private List<Future<Set<Integer>>> submitMatchTasks(Map<String, Object> requireData, IntBitSet currentSet,
        IntBitSet longNullValueSet, boolean isNullValueMatch, IDataFetcher fetcher, Expr formula,
        List<Iterator<Integer>> batchIterators) {

        List<Future<Set<Integer>>> tasks = new ArrayList<>(batchIterators.size());

        for (Iterator<Integer> iterator : batchIterators) {
            Future<Set<Integer>> task = DataMatchUtils.fast_match_pool.submit(new TaskWorker(iterator, currentSet,
                nullValueReferences, longNullValueSet, isNullValueMatch, requireData, fetcher, formula),
                RequestContext.get());
            tasks.add(task);
        }

        return tasks;
    }

    /**
     * Waits on the tasks in order; the first failure or interrupt is wrapped in a RuntimeException
     * and the remaining futures are not awaited.
     */
    private void collectTaskResults(Set<Integer> all, List<Future<Set<Integer>>> tasks) {
        try {
            for (Future<Set<Integer>> task : tasks) {
                all.addAll(task.get());
            }
        } catch (Throwable e) {
            throw new RuntimeException("mpsrunner-fast-match-failed.", e);
        }
    }

    /**
     * Runs one worker over every supply row on the calling thread.
     */
    private Set<Integer> executeNormalMatch(Map<String, Object> requireData, IntBitSet supplys, IntBitSet currentSet,
        IntBitSet longNullValueSet, boolean isNullValueMatch, IDataFetcher fetcher, Expr formula) {

        Set<Integer> removes =
            new TaskWorker(supplys.iterator(), currentSet, nullValueReferences, longNullValueSet, isNullValueMatch,
                requireData, fetcher, formula).call();
        return new HashSet<>(removes);
    }

    /**
     * Example: supplys {2, 5, 7} with removed {5} gives {2, 7}.
     */
    private IntBitSet buildResultBitSet(IntBitSet supplys, Set<Integer> removedIndices) {
        IntBitSet bitSet = createIntBitSet();

        try (TraceSpan ts = Tracer.create("ColumnDatas.getAsBitSet-remove", "getAsBitSet-remove")) {
            Iterator<Integer> iter = supplys.iterator();
            while (iter.hasNext()) {
                Integer next = iter.next();
                if (!removedIndices.contains(next)) {
                    bitSet.set(next);
                }
            }
        }

        return bitSet;
    }

    /**
     * Returns the ids among its iterator's rows that are to be dropped from the match.
     */
    private static class TaskWorker implements Callable<Set<Integer>> {

        private Iterator<Integer> iter;
        private IntBitSet currentSet;
        private IntBitSet nullValueReferences;
        private IntBitSet longNullValueSet;
        private boolean isNullValueMatch;
        private Map<String, Object> requireData;
        private IDataFetcher fetcher;
        private Expr formula;

        public TaskWorker(Iterator<Integer> iter, IntBitSet currentSet, IntBitSet nullValueReferences,
            IntBitSet longNullValueSet, boolean isNullValueMatch, Map<String, Object> requireData,
            IDataFetcher fetcher, Expr formula) {
            super();
            this.iter = iter;
            this.currentSet = currentSet;
            this.nullValueReferences = nullValueReferences;
            this.longNullValueSet = longNullValueSet;
            this.isNullValueMatch = isNullValueMatch;
            this.requireData = requireData;
            this.fetcher = fetcher;
            this.formula = formula;
        }

        /**
         * Rows holding the value, or a null or placeholder value when null matching is on, are
         * kept without evaluating the formula; every other row is dropped when the formula is
         * true.
         */
        @Override
        public Set<Integer> call() {
            Set<Integer> removes = new HashSet<>(7);
            while (iter.hasNext()) {
                int idx = iter.next();
                if (currentSet != null && currentSet.get(idx)) {
                    continue;
                }
                if (isNullValueMatch && ((nullValueReferences != null && nullValueReferences.get(idx))
                    || (longNullValueSet != null && longNullValueSet.get(idx)))) {
                    continue;
                }
                // Without a formula the result stays true, so every row not kept above is dropped.
                Object result = true;
                if (formula != null) {
                    ExprContext exprCtx = new ExprContext();
                    Map<String, Object> supplyData = fetcher.fetch(idx);
                    exprCtx.addPreDefinedParam("requireData", requireData);
                    exprCtx.addPreDefinedParam("supplyData", supplyData);
                    result = formula.execute(exprCtx);
                }
                if (MPSUtil.isTrue(result)) {
                    removes.add(idx);
                }
            }
            return removes;
        }
    }

    /**
     * With no filter and no removed rows the input set itself comes back; with an empty filter the
     * shared empty set; otherwise a new set of the rows inside the filter and not removed.
     */
    private IntBitSet wrapToBitSet(IntBitSet rows) {
        if (rows == null) {
            return EMPTYBITSET;
        }
        if (filter == null) {
            if (removedRows == null || removedRows.cardinate() == 0) {
                return rows;
            }
        } else {
            if (filter.cardinate() == 0) {
                return EMPTYBITSET;
            }
        }

        IntBitSet bitSet = createIntBitSet();
        try (TraceSpan ts = Tracer.create("ColumnDatas.wrapToBitSet-remove", "wrapToBitSet-remove")) {
            Iterator<Integer> iter = rows.iterator();
            while (iter.hasNext()) {
                int i = iter.next();
                if ((filter != null && !filter.get(i))) {
                    continue;
                }
                if (removedRows != null && removedRows.get(i)) {
                    continue;
                }
                bitSet.set(i);
            }
        }
        return bitSet;
    }

    /**
     * Locked rows leave sortedDatas and the null set, so exact, range and supply lookups no longer
     * return them until unLockRows.
     */
    public void lockRows(Set<Integer> idxes) {
        moveRowsBetween(idxes, sortedDatas, nullValueReferences, removeSortedDatas, removeNullValueReferences);
    }

    /**
     * The parameters shadow the fields so the same code moves rows in both directions; a key whose
     * set empties stays in the source map.
     */
    private void moveRowsBetween(Set<Integer> idxes, Map<Comparable<?>, IntBitSet> sortedDatas,
        IntBitSet nullValueReferences, Map<Comparable<?>, IntBitSet> removeSortedDatas,
        IntBitSet removeNullValueReferences) {
        for (Map.Entry<Comparable<?>, IntBitSet> entry : sortedDatas.entrySet()) {
            IntBitSet index = entry.getValue();
            for (Integer idx : idxes) {
                if (index.get(idx)) {
                    IntBitSet removeBitSet =
                        removeSortedDatas.computeIfAbsent(entry.getKey(), k -> BitSetFactory.createIntBitSet());
                    removeBitSet.set(idx);
                    index.remove(idx);
                }
            }
        }
        for (Integer idx : idxes) {
            if (nullValueReferences != null && nullValueReferences.get(idx)) {
                nullValueReferences.remove(idx);
                removeNullValueReferences.set(idx);
            }
        }
    }

    /**
     * Moves the given rows back from the locked index to the live one.
     */
    public void unLockRows(Set<Integer> idxes) {
        moveRowsBetween(idxes, removeSortedDatas, removeNullValueReferences, sortedDatas, nullValueReferences);
    }

    /**
     * Null rows, not passed through the filter or removed rows.
     */
    public List<Integer> isNull() {
        return toList(nullValueReferences);
    }

    private IntBitSet createIntBitSet() {
        return BitSetFactory.createIntBitSet();
    }

    /**
     * List form of wrapToBitSet: a null input gives an empty list and an empty filter gives an
     * empty list.
     */
    private List<Integer> doListFilter(Collection<Integer> rows) {
        if (rows == null) {
            return new ArrayList<Integer>();
        }
        if (filter == null) {
            if (removedRows == null || removedRows.cardinate() == 0) {
                return new ArrayList<Integer>(rows);
            }
        } else {
            if (filter.cardinate() == 0) {
                return new ArrayList<Integer>(0);
            }
        }
        List<Integer> ret = new ArrayList<>(1);
        Iterator<Integer> iter = rows.iterator();
        while (iter.hasNext()) {
            Integer idx = iter.next();
            boolean isEnabeldRow = (filter == null || filter.get(idx));
            boolean isRemovedRow = (removedRows != null && removedRows.get(idx));
            if (!isEnabeldRow || isRemovedRow) {
                continue;
            }
            ret.add(idx);
        }
        return ret;
    }

    /**
     * A null set clears removed rows; otherwise the ids are copied into a new bit set, so later
     * changes to the set have no effect.
     */
    public void setRemovedRows(Set<Integer> removedRows) {
        if (removedRows == null) {
            this.removedRows = null;
            return;
        }
        this.removedRows = createIntBitSet();
        for (Integer i : removedRows) {
            this.removedRows.set(i);
        }
    }

    /**
     * Keeps the given bit set itself, so later changes to it affect lookups.
     */
    public void setRemovedRows(IntBitSet removedRows) {
        this.removedRows = removedRows;
    }

    /**
     * A null set leaves the current filter in place; otherwise it replaces it. An empty set makes
     * every filtered lookup return nothing.
     */
    public void setFilter(Set<Integer> filter) {
        if (filter == null) {
            return;
        }
        this.filter = createIntBitSet();
        for (Integer i : filter) {
            this.filter.set(i);
        }
    }

    /**
     * A null bit set gives an immutable empty list.
     */
    public static List<Integer> toList(IntBitSet bitSet) {
        if (bitSet == null) {
            return Collections.emptyList();
        }
        ArrayList<Integer> list = new ArrayList<Integer>(bitSet.cardinate());
        Iterator<Integer> iter = bitSet.iterator();
        while (iter.hasNext()) {
            list.add(iter.next());
        }
        return list;
    }

    /**
     * -1 stands for no row, both for a null set and an empty one.
     */
    public static Integer toFirstOne(IntBitSet bitSet) {
        if (bitSet == null) {
            return -1;
        }
        Iterator<Integer> iter = bitSet.iterator();
        if (iter.hasNext()) {
            return iter.next();
        } else {
            return -1;
        }
    }

    /**
     * Distinct non-null keys in ascending order, including keys whose row sets are empty.
     */
    public Iterator<Comparable<?>> iterator() {
        return sortedDatas.keySet().iterator();
    }

    public Iterator<Comparable<?>> descendingIterator() {
        return sortedDatas.descendingKeySet().iterator();
    }

    /**
     * Reversing the descending key set gives ascending order, the same as iterator().
     */
    public Iterator<Comparable<?>> ascendingIterator() {
        return sortedDatas.descendingKeySet().descendingIterator();
    }

    /**
     * Widens an existing filter to the union with newFilter; without one, newFilter becomes the
     * filter.
     */
    public void mergeFilter(Set<Integer> newFilter) {
        if (this.filter == null) {
            setFilter(newFilter);
        } else {
            for (Integer i : newFilter) {
                this.filter.set(i);
            }
        }
    }

    /**
     * Counts distinct non-null keys, not rows; null rows are not counted.
     */
    public int size() {
        return sortedDatas.size();
    }

    /***
     * 获取小于等于指定值的所有值行号
     */
    public List<Integer> over(Object value, boolean isIncludeEquals) {
        // Example: keys 1, 5, 9 and value 5 with isIncludeEquals give the rows of 1 and 5. Null
        // rows are excluded and the filter is not applied.
        IntBitSet all = createIntBitSet();
        Iterator<Map.Entry<Comparable<?>, IntBitSet>> its = sortedDatas.entrySet().iterator();
        while (its.hasNext()) {
            Map.Entry<Comparable<?>, IntBitSet> it = its.next();
            Comparable<?> key = it.getKey();
            IntBitSet svalue = it.getValue();
            // Raw cast lets keys of the column class be compared with the normalised value.
            int result = ((Comparable) key).compareTo(makeKey(value));
            if (isIncludeEquals) {
                if (result <= 0) {
                    all.or(svalue);
                }
            } else {
                if (result < 0) {
                    all.or(svalue);
                }
            }
        }
        return toList(all);
    }

    /***
     * 获取大于等于指定值的所有值行号，含空值行
     */
    public List<Integer> less(Object value, boolean isIncludeEquals) {
        // Example: keys 1, 5, 9 and value 5 without isIncludeEquals give the rows of 9, plus the
        // null rows.
        IntBitSet selections = createIntBitSet();
        for (Map.Entry<Comparable<?>, IntBitSet> sortedDataEntrySet : sortedDatas.entrySet()) {
            int result = ((Comparable) sortedDataEntrySet.getKey()).compareTo(makeKey(value));// 排序内所有结果可能为：大于、等于、小于
            if (isIncludeEquals) {
                if (result >= 0) {// 当前内容大于或等于排序结果
                    selections.or(sortedDataEntrySet.getValue());
                }
            } else {
                if (result > 0) {// 当前内容大于排序结果
                    selections.or(sortedDataEntrySet.getValue());
                }
            }
        }
        // Null rows are always added here, whatever the comparison.
        selections.or(nullValueReferences);
        return toList(selections);
    }

    @Override
    public ColumnDatas clone() {
        ColumnDatas ret = new ColumnDatas();
        ret.valueClazz = this.valueClazz;
        ret.sortedDatas = this.sortedDatas;
        ret.removeSortedDatas = this.removeSortedDatas;
        ret.rowCount = this.rowCount;
        ret.nullValueReferences = this.nullValueReferences;
        ret.removeNullValueReferences = this.removeNullValueReferences;
        ret.filter = this.filter;
        return ret;
    }
}
