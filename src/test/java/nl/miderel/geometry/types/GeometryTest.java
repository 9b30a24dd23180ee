/*
 * Checks the geometry value types against values worked out by hand, compared within DELTA.
 * Matrix4d is tested for transforms, composition order, in-place variants and the inverse, and for
 * a cached float buffer that stays in step with its doubles. Matrix3d is tested for 2D transforms
 * and their output forms, Vector3d for arithmetic and JSON, and Color4f for its binary, byte, JSON
 * and hex forms. The last test checks the two Jackson serializers.
 */
package nl.miderel.geometry.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nl.miderel.bimworks.json.GeoVector3dSerializer;
import nl.miderel.bimworks.json.Vector3dSerializer;

import org.junit.jupiter.api.Test;

class GeometryTest {

	/**
	 * Tolerance for comparing doubles.
	 */
	private static final double DELTA = 1e-9;

	@Test
	void matricesMoveAPointAndAMatrixTimesItsInverseIsTheIdentity() {
		Matrix4d translation = new Matrix4d().translate(1, 2, 3);
		Matrix4d rotation = new Matrix4d();
		// 90 is in degrees and turns about z; the axis (0,0,2) is not unit length, yet the result
		// is a pure rotation.
		rotation.rotateInline(90, 0, 0, 2);

		// multiply returns a homogeneous point with w 1: (1,1,1) plus (1,2,3) gives (2,3,4).
		assertArrayEquals(new double[] { 2, 3, 4, 1 }, translation.multiply(1, 1, 1), DELTA);
		// (1,0,0) turns to (0,1,0), so adding the translation (1,2,3) gives the (1,3,3) expected
		// on the next line.
		assertArrayEquals(new double[] { 0, 1, 0, 1 }, rotation.multiply(1, 0, 0), DELTA);
		// The right-hand matrix acts first: rotate, then translate.
		assertArrayEquals(new double[] { 1, 3, 3, 1 }, translation.multiply(rotation).multiply(1, 0, 0), DELTA);
		Matrix4d inPlace = new Matrix4d();
		inPlace.translateInline(1, 2, 3);
		// The in-place translate gives a matrix equal to the returned one, so equals compares
		// values.
		assertEquals(translation, inPlace);

		// Translation, rotation, non-uniform scale and an off-axis turn make a general matrix, so
		// the inverse is tested beyond the easy cases.
		Matrix4d m = translation.multiply(rotation).scale(2, 3, 4);
		m.rotateInline(30, 1, 1, 0);
		assertArrayEquals(new Matrix4d().matrix, m.multiply(m.invert()).matrix, DELTA);
		assertArrayEquals(new double[] { 1, 1, 1 }, m.invert().transform(m.transform(new double[] { 1, 1, 1 })), DELTA);
		// invertM reports failure with false for an all-zero input.
		assertFalse(Matrix.invertM(new double[16], 0, new double[16], 0));
	}

	@Test
	void aMatrixKnowsItsTurnKeepsItsFloatBufferCurrentAndHasNoInverseWhenSingular() {
		// Scaling x and y by -1 is the same as a half turn about z.
		Matrix4d halfTurn = new Matrix4d().scale(-1, -1, 1);
		assertTrue(halfTurn.isOnly180Rotation());
		assertFalse(halfTurn.isOnly270Rotation());

		Matrix4d m = new Matrix4d().translate(1, 2, 3);
		// The first call creates the float copy, and the in-place calls after it must update it:
		// entry 0 becomes 2 and entry 12, the x translation, becomes 0.
		m.asFloatBuffer();
		m.scaleInline(2, 2, 2);
		assertEquals(2, m.asFloatBuffer().get(0));
		m.resetTranslationInline();
		assertEquals(0, m.asFloatBuffer().get(12));

		// A singular matrix gives null from invert.
		assertNull(new Matrix4d(new double[16]).invert());

		Matrix4d existing = new Matrix4d();
		existing.asFloatBuffer();
		// The product is written into the given matrix, which is returned and whose float buffer
		// is refreshed: m's scale of 2 times the -1 of halfTurn gives -2.
		assertSame(existing, m.multiply(existing, halfTurn));
		assertArrayEquals(m.multiply(halfTurn).matrix, existing.matrix, DELTA);
		assertEquals(-2, existing.asFloatBuffer().get(0));
	}

	@Test
	void aNineEntryMatrixScalesTranslatesMultipliesAndIsWrittenOut() {
		Matrix3d scale = new Matrix3d().scale(2, 3, 1);
		Matrix3d move = new Matrix3d().translate(5, 7);
		// The (5,7) move passes through the (2,3) scale, giving the translation (10,21) in entries
		// 6 and 7.
		assertArrayEquals(new double[] { 2, 0, 0, 0, 3, 0, 10, 21, 1 }, move.multiply(scale, move).matrix, DELTA);
		Matrix3d inPlace = new Matrix3d();
		inPlace.asFloatBuffer();
		// Scaling first and then translating in place gives the same matrix as the product above.
		inPlace.scaleInline(2, 3, 1);
		inPlace.translateInline(5, 7, 1);
		assertArrayEquals(move.multiply(scale, move).matrix, inPlace.matrix, DELTA);
		// Entry 7 of the float buffer holds the y translation 21, kept current through the
		// in-place calls.
		assertEquals(21, inPlace.asFloatBuffer().get(7));

		assertFalse(move.hasNaN());
		assertEquals(9, move.toJson().size());
		// The six 2D affine entries are 0, 1, 3, 4, 6 and 7. to2DMatrix(2) multiplies each by 2,
		// so 5,7 becomes 10,14.
		assertEquals("1.0 0.0 0.0 1.0 5.0 7.0", move.to2dSpacedString());
		assertArrayEquals(new double[] { 2, 0, 0, 2, 10, 14 }, move.to2DMatrix(2), DELTA);
	}

	@Test
	void vectorArithmetic() {
		Vector3d a = new Vector3d(1, 2, 3);
		Vector3d b = new Vector3d(4, -5, 6);

		assertArrayEquals(new double[] { 5, -3, 9 }, a.add(b).values, DELTA);
		assertArrayEquals(new double[] { -2, -4, -6 }, a.scale(2).invert().values, DELTA);
		assertArrayEquals(new double[] { -3, 7, -3 }, Vector3d.subtract(a.values, b.values), DELTA);
		// The result is written into the supplied array: (2·6−3·(−5), 3·4−1·6, 1·(−5)−2·4) = (27,
		// 6, −13).
		assertArrayEquals(new double[] { 27, 6, -13 }, Vector3d.cross(new double[3], a.values, b.values), DELTA);
		// 3-4-5 triangle.
		assertEquals(5, new Vector3d(3, 4, 0).length(), DELTA);
		Vector3d unit = new Vector3d(0, 3, 4);
		// (0,3,4) has length 5, so normalising gives (0, 0.6, 0.8).
		unit.normalizeInline();
		assertArrayEquals(new double[] { 0, 0.6, 0.8 }, unit.values, DELTA);
		Vector3d moved = new Vector3d();
		// transform writes a moved by the matrix into the target: (1,2,3) plus (1,1,1) gives
		// (2,3,4).
		a.transform(moved, new Matrix4d().translate(1, 1, 1));
		assertArrayEquals(new double[] { 2, 3, 4 }, moved.values, DELTA);
		assertArrayEquals(a.values, Vector3d.fromJson(a.toJson()).values, DELTA);
		// fromJson accepts both toJson's output and a plain three-number array.
		assertArrayEquals(a.values, Vector3d.fromJson(new ObjectMapper().createArrayNode().add(1).add(2).add(3)).values, DELTA);
	}

	@Test
	void aVectorDividesByAVectorATranslatedMatrixMovesAndPurpleIsRedAndBlue() {
		Vector3d v = new Vector3d(2, 6, 12);
		// Division is per component: 2/2, 6/3 and 12/4.
		v.divideInline(new Vector3d(2, 3, 4));
		assertArrayEquals(new double[] { 1, 2, 3 }, v.values, DELTA);
		assertArrayEquals(new double[] { 1, 0, 0, 0, 1, 0, 3, 4, 1 }, new Matrix3d().translate(3, 4).matrix, DELTA);
		assertEquals(new Color4f(0.5f, 0, 0.5f, 1), Color4f.PURPLE);
	}

	@Test
	void aColourIsReadBackFromEachOfItsForms() throws Exception {
		Color4f color = new Color4f(1, 0.25f, 0.5f, 1);

		ByteArrayOutputStream big = new ByteArrayOutputStream();
		color.write(new DataOutputStream(big));
		// The four floats read back from both a big-endian and a little-endian stream.
		assertEquals(color, Color4f.read(new DataInputStream(new ByteArrayInputStream(big.toByteArray()))));
		ByteArrayOutputStream little = new ByteArrayOutputStream();
		color.write(new LittleEndianDataOutputStream(little));
		assertEquals(color, Color4f.read(new LittleEndianDataInputStream(new ByteArrayInputStream(little.toByteArray()))));
		ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		color.write(buffer);
		// Writing to a little-endian buffer gives the same 16 bytes as the little-endian stream.
		assertArrayEquals(little.toByteArray(), buffer.array());
		assertEquals(color, Color4f.read(buffer.flip()));
		assertEquals(color, Color4f.from((ObjectNode) color.toJson()));

		ByteBuffer bytes = ByteBuffer.allocate(4);
		color.writeAsUnsignedByteArray(bytes);
		// Each channel is multiplied by 255 and truncated: 0.25 gives 63.75, stored as 63, and 0.5
		// gives 127.5, stored as 127.
		assertArrayEquals(new byte[] { (byte) 255, 63, 127, (byte) 255 }, bytes.array());
		assertArrayEquals(bytes.array(), color.toUnsignedByteBuffer().array());
		// Reading the bytes back therefore gives 63/255 and 127/255, not 0.25 and 0.5.
		assertEquals(new Color4f(1, 63 / 255f, 127 / 255f, 1), Color4f.from(bytes.array()));
		// Lower-case hex in red, green, blue, alpha order.
		assertEquals("#ff3f7fff", color.toHexString());
	}

	@Test
	void theSerializersWriteTheirFields() throws Exception {
		// The serializers are registered on a plain mapper, so the output comes from them alone.
		ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
				.addSerializer(Vector3d.class, new Vector3dSerializer()).addSerializer(GeoVector3d.class, new GeoVector3dSerializer()));

		assertEquals("{\"x\":1.0,\"y\":2.0,\"z\":3.0}", mapper.writeValueAsString(new Vector3d(1, 2, 3)));
		// The two-argument GeoVector3d writes an elevation of 0.0.
		assertEquals("{\"latitude\":52.1,\"longitude\":4.3,\"elevation\":0.0}", mapper.writeValueAsString(new GeoVector3d(52.1, 4.3)));
	}
}
