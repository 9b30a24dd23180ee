/*
 * Context a Metric takes its id from when it builds value updates, plus sinks for value and
 * definition updates and an interruption flag.
 */
package nl.garririo.backplanepublic.common.metrics;

import java.util.UUID;

import nl.garririo.backplanepublic.common.MetricDefinitionUpdate;
import nl.garririo.backplanepublic.common.MetricValueUpdate;

public interface RequestContextInterface {
    UUID getId();

    void updateMetric(MetricValueUpdate update);

    void updateMetricDefinition(MetricDefinitionUpdate update);

    boolean isInterrupted();
}
