/* Stand-in for the platform's sharding FilterType: how a sharding hint condition matches. */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
