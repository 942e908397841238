/* Stand-in for the platform's QueryTimeout: a scope with a longer query timeout; the in-process database has none. */
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {

    @Override
    public void close() {
        // nothing to restore: queries of the stand-in do not time out
    }
}
