/*
 * Stand-in for the platform's TX: opens transaction scopes on the current thread. requiresNew runs
 * what follows in a new transaction of its own; notSupported runs it outside any transaction (each
 * statement commits by itself).
 */
package kd.bos.db.tx;

import kd.bos.orm.impl.Database;

public class TX {

    public static TXHandle requiresNew(String tag) {
        return new TXHandle(Database.openScope(tag, true));
    }

    public static TXHandle notSupported(String tag) {
        return new TXHandle(Database.openScope(tag, false));
    }
}
