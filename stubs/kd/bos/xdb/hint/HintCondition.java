/* Stand-in for the platform's HintCondition: one field condition of a sharding hint (see ShardingHintContext). */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String field, FilterType filterType, Object value) {
    }
}
