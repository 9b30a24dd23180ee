package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

/**
 * A response output that writes itself, as one JSON value, straight to a generator.
 */
public interface JsonStreamer {

	void stream(JsonGenerator generator) throws IOException;
}
