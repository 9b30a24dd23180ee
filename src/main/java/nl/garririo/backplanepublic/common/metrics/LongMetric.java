/*
 * Holds a metric's value in an AtomicLong and, after each change, reports the resulting value to
 * the request context through createMetricUpdate. The change itself is atomic, but the report is a
 * separate step, so concurrent updates may reach the context in a different order than they were
 * applied.
 */
package nl.garririo.backplanepublic.common.metrics;

import java.util.concurrent.atomic.AtomicLong;

import nl.garririo.backplanepublic.common.MetricType;

/**
 * A metric containing a single long value
 */
public class LongMetric extends Metric {

    private final AtomicLong atomicLong;

    public LongMetric(RequestContextInterface metricsRequestContext, MetricGroup group, String name, String description) {
        super(MetricType.LONG, metricsRequestContext, group, name, description);
        this.atomicLong = new AtomicLong();
    }

    public long decrementAndGet() {
        long l = atomicLong.decrementAndGet();
        getRequestContext().updateMetric(createMetricUpdate(l));
        return l;
    }

    public long incrementAndGet() {
        long l = atomicLong.incrementAndGet();
        getRequestContext().updateMetric(createMetricUpdate(l));
        return l;
    }

    /**
     * Example: at 5, add(-2) stores and reports 3; the delta may be negative.
     */
    public long add(long delta) {
        long l = atomicLong.addAndGet(delta);
        getRequestContext().updateMetric(createMetricUpdate(l));
        return l;
    }

    /**
     * Returns this so calls can be chained.
     */
    public LongMetric set(long l) {
        atomicLong.set(l);
        getRequestContext().updateMetric(createMetricUpdate(l));
        return this;
    }
}
