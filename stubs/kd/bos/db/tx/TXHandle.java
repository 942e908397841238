/*
 * Stand-in for the platform's TXHandle: a transaction scope opened by TX. Closing it ends the
 * scope; a requiresNew scope then commits, or rolls back when markRollback was called.
 */
package kd.bos.db.tx;

import kd.bos.orm.impl.Database;

public class TXHandle implements AutoCloseable {

    private final Database.Scope scope;

    TXHandle(Database.Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        scope.markRollback();
    }

    @Override
    public void close() {
        Database.closeScope(scope);
    }
}
