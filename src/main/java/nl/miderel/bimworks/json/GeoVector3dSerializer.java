/*
 * Jackson serializer that writes a GeoVector3d as one JSON object with latitude, longitude and
 * elevation fields, filled from its y, x and z components.
 */
package nl.miderel.bimworks.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import nl.miderel.geometry.types.GeoVector3d;

public class GeoVector3dSerializer extends StdSerializer<GeoVector3d> {
	/**
	 * Passes a null handled type, so registration must name the class explicitly.
	 */
	public GeoVector3dSerializer() {
		this(null);
	}

	protected GeoVector3dSerializer(Class<GeoVector3d> handledType) {
		super(handledType);
	}

	@Override
	public void serialize(GeoVector3d value, JsonGenerator jgen, SerializerProvider provider) throws IOException {

		jgen.writeStartObject();

		// Component order is swapped here: y is written as latitude and x as longitude, so key
		// order does not follow x, y, z.
		jgen.writeNumberField("latitude", value.getY());
		jgen.writeNumberField("longitude", value.getX());
		jgen.writeNumberField("elevation", value.getZ());

		jgen.writeEndObject();
	}
}
