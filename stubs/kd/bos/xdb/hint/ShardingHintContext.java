/*
 * Stand-in for the platform's ShardingHintContext: tells a sharded database which shards a
 * statement on a table touches. The stand-in's database is not sharded, so the hint only lives
 * for the scope and changes nothing.
 */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    private final String table;
    private final HintCondition[] conditions;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext(table, conditions);
    }

    @Override
    public void close() {
        // no shards to reset
    }
}
