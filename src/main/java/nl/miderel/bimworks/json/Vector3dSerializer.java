/*
 * Jackson serializer that writes a Vector3d as a JSON object holding its three components as
 * numbers.
 */
package nl.miderel.bimworks.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import nl.miderel.geometry.types.Vector3d;

public class Vector3dSerializer extends StdSerializer<Vector3d> {
	public Vector3dSerializer() {
		this(null);
	}

	protected Vector3dSerializer(Class<Vector3d> handledType) {
		super(handledType);
	}

	@Override
	public void serialize(Vector3d value, JsonGenerator jgen, SerializerProvider provider) throws IOException {

		// The fields are always written in the order x, y, z, each taken from the matching getter.
		jgen.writeStartObject();
		jgen.writeNumberField("x", value.getX());
		jgen.writeNumberField("y", value.getY());
		jgen.writeNumberField("z", value.getZ());
		jgen.writeEndObject();
	}
}
