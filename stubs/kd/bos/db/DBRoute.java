/*
 * Stand-in for the platform's DBRoute: the name of a database route. Every route leads to the one
 * in-process database of the stand-in.
 */
package kd.bos.db;

public class DBRoute {

    /** The route of the metadata database. */
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
