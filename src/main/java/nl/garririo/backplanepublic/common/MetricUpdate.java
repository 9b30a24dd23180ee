package nl.garririo.backplanepublic.common;

import java.util.UUID;

/**
 * Base class for the different types of metric updates.
 */
public abstract class MetricUpdate extends JsonUpdate {

	public MetricUpdate(UUID id) {
		super(id);
	}

	/**
	 * The bytes are JSON text, parsed by JsonUpdate.
	 */
	public MetricUpdate(byte[] bytes) {
		super(bytes);
	}
}
