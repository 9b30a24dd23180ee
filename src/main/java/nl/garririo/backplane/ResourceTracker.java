package nl.garririo.backplane;

/**
 * Counts live resources: track when one is opened, untrack when it is closed.
 */
public interface ResourceTracker {
    void track(Resource r);

    void untrack(Resource r);
}
