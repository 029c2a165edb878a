// Host stand-in (Kingdee platform): transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {
    /** A new transaction, whatever runs around it; closing it commits unless it was marked for rollback. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
