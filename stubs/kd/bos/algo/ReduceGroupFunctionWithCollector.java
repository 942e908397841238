/* Stand-in for the platform's group-reduce function: one call per group with its rows; it collects the output rows. */
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {

    /** The fields and types of the rows it collects. */
    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterator<Row> rows, Collector collector);
}
