/*
 * Base for metrics that sit in a tree under a MetricParent. Each metric keeps its type, request
 * context, parent, id and label. A dotted path is derived from the parent chain and feeds both the
 * value updates and the JSON form. The order field in the JSON comes from the parent, so it needs
 * a parent.
 */
package nl.garririo.backplanepublic.common.metrics;

import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.garririo.backplanepublic.common.MetricType;
import nl.garririo.backplanepublic.common.MetricValueUpdate;
import nl.garririo.backplanepublic.common.Response;

public abstract class Metric implements MetricChild {
    private String id;
    private String label;
    private RequestContextInterface requestContext;
    private MetricParent parent;
    private MetricType metricType;

    public Metric(MetricType metricType, RequestContextInterface requestContext, MetricParent parent, String id, String label) {
        this.metricType = metricType;
        this.requestContext = requestContext;
        this.parent = parent;
        this.id = id;
        this.label = label;
    }

    public MetricParent getParent() {
        return parent;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public RequestContextInterface getRequestContext() {
        return requestContext;
    }

    public MetricValueUpdate createMetricUpdate(Object value) {
        // Calls getId on the request context, so that context must not be null.
        return new MetricValueUpdate(getRequestContext().getId(), getPath(), getId(), value);
    }

    /**
     * The path stops at a null parent or a Metrics parent. Otherwise it is the parent's path plus
     * this id: id "latency" under a parent with path "http" gives "http.latency".
     */
    private String getPath() {
        if (parent == null || parent instanceof Metrics) {
            return id;
        } else {
            return parent.getPath() + "." + id;
        }
    }

    public MetricType getMetricType() {
        return metricType;
    }

    public static Metric fromJson(ObjectNode objectNode) {
        return null;
    }


    public ObjectNode toJson() {
        ObjectNode objectNode = Response.createObject();
        objectNode.put("id", id);
        objectNode.put("path", getPath());
        objectNode.put("label", label);
        // The position among the parent's children is written only when a parent exists.
        if (parent != null) {
            objectNode.put("order", parent.getOrder(this));
        }
        // The type is written as its enum constant name.
        objectNode.put("type", metricType.name());
        return objectNode;
    }
}
