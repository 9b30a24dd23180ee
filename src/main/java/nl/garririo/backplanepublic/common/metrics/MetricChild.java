package nl.garririo.backplanepublic.common.metrics;

/**
 * Something placed under a MetricParent, known there by its id.
 */
public interface MetricChild {
    String getId();
}
