// Host stand-in (Kingdee platform): an open transaction: the store as it began, put back on close after markRollback.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Object begin = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(begin);
        }
    }
}
