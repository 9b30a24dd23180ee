/*
 * UpdateInterface is the contract shared by the message types: type, subtype, id, byte form and a
 * debug flag. By default the streaming JSON form is unsupported, and Response overrides it.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.UUID;

public interface UpdateInterface {

	public ResponseType getResponseType();

	public String getSubType();

	public UUID getId();

	public byte[] toMessageBytes();

	public static UpdateInterface create(byte[] bytes) {
		return null;
	}

	public boolean isDebug();

	public void setDebug(boolean debug);

	/**
	 * Callers should check this before calling toJson(JsonGenerator), whose default throws.
	 */
	default public boolean canBeStreamed() {
		return false;
	}

	default public void toJson(JsonGenerator generator) throws IOException {
		throw new UnsupportedOperationException();
	}

}
