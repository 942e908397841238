/*
 * Stand-in for the platform's ShardingHintContext: tells a sharded database which shards a
 * statement on a table touches. The stand-in's database is not sharded, so the hint changes
 * nothing.
 */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
        // no shards to reset
    }
}
