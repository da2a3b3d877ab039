package ln.imdb.txn;

/**
 * Reasons for which a transaction has been cancelled, carried by a {@link TransactionCanceledException}.
 */
public enum TransactionCancelCause {
    /**
     * Cancelled by the user.
     */
    CANCELLED_BY_USER,

    /**
     * Cancelled automatically.
     */
    CANCELLED_AUTOMATICALLY,

    /**
     * Another cancel cause way than the others.
     */
    OTHER,

    /**
     * Cancelled due to a release.
     */
    CANCELLED_DUE_TO_RELEASE,

    /**
     * Cancelled due to an optimization.
     */
    CANCELLED_DUE_TO_OPTIMIZE,

    /**
     * Cancelled in order to be rescheduled.
     */
    CANCELLED_TO_RESCHEDULE,

    /**
     * A cancelled Transaction with this cause won't be rescheduled.
     */
    CANCELLED_NO_RESCHEDULE_INTENDED
}
