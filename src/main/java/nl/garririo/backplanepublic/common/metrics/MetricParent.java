package nl.garririo.backplanepublic.common.metrics;

/**
 * Holds metrics; a metric's path is its parent's path and its own id joined by a dot.
 */
public interface MetricParent {
    String getPath();

    /**
     * The position of the child among this parent's children.
     */
    int getOrder(MetricChild child);
}
