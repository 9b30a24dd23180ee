/*
 * Tests LongMetric against a RequestContextInterface that stores each MetricValueUpdate in sent.
 * Every change to a metric sends an update carrying the request id, the dotted path of group and
 * key, and the key. Metrics in a group get order numbers as they are created, and a metric under a
 * root Metrics has just its key as its path.
 */
package nl.garririo.backplanepublic.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.garririo.backplanepublic.common.MetricDefinitionUpdate;
import nl.garririo.backplanepublic.common.MetricValueUpdate;

import org.junit.jupiter.api.Test;

class MetricsTest {

	private final UUID requestId = UUID.randomUUID();
	private final List<MetricValueUpdate> sent = new ArrayList<>();
	/**
	 * This context records value updates, ignores definition updates and never reports an
	 * interruption.
	 */
	private final RequestContextInterface context = new RequestContextInterface() {
		@Override
		public UUID getId() {
			return requestId;
		}

		@Override
		public void updateMetric(MetricValueUpdate update) {
			sent.add(update);
		}

		@Override
		public void updateMetricDefinition(MetricDefinitionUpdate update) {
		}

		@Override
		public boolean isInterrupted() {
			return false;
		}
	};

	@Test
	void aLongMetricSendsEachNewValueWithItsPathAndKey() {
		LongMetric metric = new LongMetric(context, new MetricGroup("upload"), "bytes", "Bytes uploaded");

		metric.set(10);
		metric.add(5);
		metric.incrementAndGet();
		assertEquals(15, metric.decrementAndGet());

		// Steps: set 10, add 5 gives 15, increment gives 16, decrement gives 15, and every step
		// sends one update.
		assertEquals(List.of(10L, 15L, 16L, 15L), sent.stream().map(MetricValueUpdate::getLongValue).toList());
		for (MetricValueUpdate update : sent) {
			assertEquals(requestId, update.getId());
			assertEquals("upload.bytes", update.getPath());
			assertEquals("bytes", update.getKey());
		}
	}

	@Test
	void aGroupOrdersItsMetricsAndTheRootIsLeftOutOfThePath() {
		MetricGroup group = new MetricGroup("upload");
		LongMetric files = new LongMetric(context, group, "files", "Files");
		LongMetric bytes = new LongMetric(context, group, "bytes", "Bytes");
		// Order is fixed when the metric is created (files 0, bytes 1), and calling toJson again
		// does not change it.
		assertEquals(0, files.toJson().get("order").asInt());
		assertEquals(1, bytes.toJson().get("order").asInt());
		assertEquals(0, files.toJson().get("order").asInt());
		assertEquals("LONG", bytes.toJson().get("type").asText());

		// The root Metrics adds nothing to the path, so the path is "total" with no prefix.
		new LongMetric(context, new Metrics(), "total", "Total").set(3);
		assertEquals("total", sent.get(0).getPath());
	}
}
