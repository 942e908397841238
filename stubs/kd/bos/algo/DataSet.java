/*
 * Stand-in for the platform's data set: rows read once, front to back (hasNext/next or a for
 * loop). The operations build a new data set from the rows not yet read and use those rows up;
 * copy() leaves them to be read. Filter and select strings use the shared evaluator (syntax in
 * kd.bos.formula.excel.Expr); field names match case-insensitively.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    /** The unread rows, read through this data set. */
    @Override
    Iterator<Row> iterator();

    /** A data set of the same unread rows; this one is left as it was. */
    DataSet copy();

    /** The unread rows for which the condition is true, e.g. "createorg = 10 and classify = 42". */
    DataSet filter(String condition);

    /** Same as filter. */
    DataSet where(String condition);

    /** Sorted by the fields, each "field" or "field asc|desc"; nulls sort lowest; stable. */
    DataSet orderBy(String[] fields);

    /** Groups by the fields' values, in order of first appearance. */
    GroupbyDataSet groupBy(String[] fields);

    /** The given columns: each a field name or "expression [as] alias". */
    DataSet select(String[] fields);

    @Override
    void close();
}
