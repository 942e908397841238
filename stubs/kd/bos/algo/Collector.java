/* Stand-in for the platform's group-reduce collector: receives the output rows. */
package kd.bos.algo;

public interface Collector {

    void collect(Object[] row);
}
