package nl.garririo.backplanepublic.common;

/**
 * The kind of value a metric holds; its name is written as a metric definition's "type".
 */
public enum MetricType {
	LONG
}
