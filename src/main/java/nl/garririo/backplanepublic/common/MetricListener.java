package nl.garririo.backplanepublic.common;

/**
 * Receives the metric updates of a ClientTask: values, and the definitions of the metrics.
 */
public interface MetricListener {

	void metricValue(MetricValueUpdate update);

	void metricDefinition(MetricDefinitionUpdate update);
}
