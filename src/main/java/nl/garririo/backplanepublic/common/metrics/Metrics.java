package nl.garririo.backplanepublic.common.metrics;

/**
 * The root group. It has no name, and Metric leaves it out of the path, so a metric directly
 * under it has its id as path.
 */
public class Metrics extends MetricGroup {

    public Metrics() {
        super("");
    }
}
