package nl.garririo.backplanepublic.common;

import java.util.UUID;

import nl.garririo.backplanepublic.common.library.InvalidEndPointException;

/**
 * The id the server gives a client connection, so updates can be routed back to it.
 */
public class EndPointId {

	private final UUID uuid;

	public EndPointId(UUID uuid) {
		this.uuid = uuid;
	}

	public static EndPointId fromString(String s) throws InvalidEndPointException {
		try {
			return new EndPointId(UUID.fromString(s));
		} catch (IllegalArgumentException e) {
			throw new InvalidEndPointException("Invalid endpoint id " + s, e);
		}
	}

	/**
	 * The uuid as text, as fromString reads it back.
	 */
	public String getSpecifiedId() {
		return uuid.toString();
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof EndPointId && uuid.equals(((EndPointId) obj).uuid);
	}

	@Override
	public String toString() {
		return uuid.toString();
	}
}
