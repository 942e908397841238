/* Stand-in for the platform's SqlRequest: one SQL statement of a query plan, with its route and parent key. */
package kd.bos.orm.query;

import kd.bos.db.DBRoute;

public class SqlRequest {

    private final DBRoute dbRoute;
    private final String sql;
    private final String parentFK;

    public SqlRequest(DBRoute dbRoute, String sql, String parentFK) {
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.parentFK = parentFK;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public String getSql() {
        return sql;
    }

    /** Column of the parent key for a child table's statement, else null. */
    public String getParentFK() {
        return parentFK;
    }
}
