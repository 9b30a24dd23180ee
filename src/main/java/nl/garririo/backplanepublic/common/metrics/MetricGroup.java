package nl.garririo.backplanepublic.common.metrics;

import java.util.HashMap;
import java.util.Map;

/**
 * A named parent of metrics. Its path is its name; a child's order is the order in which its id
 * was first asked for (0, 1, 2, ...).
 */
public class MetricGroup implements MetricParent {

    private final String name;
    private final Map<String, Integer> order = new HashMap<>();

    public MetricGroup(String name) {
        this.name = name;
    }

    @Override
    public String getPath() {
        return name;
    }

    @Override
    public synchronized int getOrder(MetricChild child) {
        return order.computeIfAbsent(child.getId(), id -> order.size());
    }
}
