/*
 * Options for a store write: a durability scope that defaults to GLOBAL_SYNC and an optional set
 * of cache keys the write should skip.
 */
package nl.miderel.bimworks.storage;

import java.util.HashSet;
import java.util.Set;

public class PutArgs {

    public static final PutArgs DEFAULT = new PutArgs();

    private Set<Object> toSkip;

    public static PutArgs skip(Object cacheKey) {
        PutArgs pa = new PutArgs();
        pa.addSkip(cacheKey);
        return pa;
    }

    /**
     * The set is created on first use, so shouldSkip treats a null set as skipping nothing.
     */
    private void addSkip(Object cacheKey) {
        if (toSkip == null) {
            toSkip = new HashSet<>();
        }
        toSkip.add(cacheKey);
    }

    public boolean shouldSkip(Object cacheKey) {
        return toSkip != null && toSkip.contains(cacheKey);
    }

    private DurabilityScope durabilityScope = DurabilityScope.GLOBAL_SYNC;

    public DurabilityScope getDurabilityScope() {
        return durabilityScope;
    }

    /**
     * Returns this so calls chain, for example
     * PutArgs.skip(key).setDurabilityScope(DurabilityScope.JVM).
     */
    public PutArgs setDurabilityScope(DurabilityScope ds) {
        this.durabilityScope = ds;
        return this;
    }

    public static PutArgs of(DurabilityScope durabilityScope) {
        PutArgs args = new PutArgs();
        args.setDurabilityScope(durabilityScope);
        return args;
    }

}
