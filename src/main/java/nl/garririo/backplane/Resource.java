package nl.garririo.backplane;

/**
 * Something a ResourceTracker counts, grouped by its interface class.
 */
public interface Resource {
    Class<?> getInterfaceClass();
}
