package nl.miderel.bimworks.storage;

/**
 * How long stored data must stay alive and readable. Each scope also
 * satisfies the scopes below it in the chain.
 */
public enum DurabilityScope {

    // really temporary, please delete as soon as possible - maybe disk cache
    // would be enough.
    TMP(null, true),

    // just for this jvm, when done, tell the backend that you don't need it
    // anymore.
    JVM(TMP, true),

    // until something reboots the system (reboot, redeploy) or until data
    // expires.
    SYSTEM_UPTIME(JVM, true),

    // until the system as a whole reboots (planned or not), or until data
    // expires
    SYSTEM_REBOOT(SYSTEM_UPTIME, true),

    // basically, synchronous writes
    GLOBAL_SYNC(SYSTEM_REBOOT, true),

    // just get it done please
    GLOBAL_ASYNC(SYSTEM_REBOOT, false);

    /**
     * The next weaker scope; null ends the chain after TMP.
     */
    private DurabilityScope up;
    private boolean sync;

    DurabilityScope(DurabilityScope up, boolean sync) {
        this.up = up;
        this.sync = sync;
    }

    /**
     * Walks the up chain from this scope. A scope satisfies itself and every scope it reaches. For
     * example, GLOBAL_ASYNC satisfies SYSTEM_REBOOT and TMP but not GLOBAL_SYNC.
     */
    boolean satisfies(DurabilityScope requiredDurability) {
        DurabilityScope d = this;
        while (d != null) {
            if (d == requiredDurability)
                return true;
            d = d.up;
        }
        return false;
    }

    public boolean isSync() {
        return sync;
    }
}
