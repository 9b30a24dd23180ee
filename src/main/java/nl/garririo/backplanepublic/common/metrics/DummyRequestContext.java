/*
 * RequestContextInterface that does nothing: its id is null, metric values and definitions are
 * discarded, and it is never interrupted. Metric.createMetricUpdate under this context builds
 * updates with a null id.
 */
package nl.garririo.backplanepublic.common.metrics;

import java.util.UUID;

import nl.garririo.backplanepublic.common.MetricDefinitionUpdate;
import nl.garririo.backplanepublic.common.MetricValueUpdate;

public class DummyRequestContext implements RequestContextInterface {

    @Override
    public UUID getId() {
        return null;
    }

    @Override
    public void updateMetric(MetricValueUpdate update) {

    }

    @Override
    public void updateMetricDefinition(MetricDefinitionUpdate update) {

    }

    @Override
    public boolean isInterrupted() {
        return false;
    }
}
