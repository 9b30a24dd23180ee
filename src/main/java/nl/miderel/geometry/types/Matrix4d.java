/*
 * Holds a 4x4 transform as a 16-element double array in column-major order, so indices 12, 13 and
 * 14 carry the translation and are applied to the point's x, y and z. Methods ending in Inline,
 * plus lookAt, identity and reset, change this instance; scale, translate, resetTranslation,
 * invert and the matrix products build new instances. A lazily built float copy of the array is
 * cached for rendering, and each in-place change on the instance itself drops that cache so the
 * next asFloatBuffer call rebuilds it. The array can be converted to JSON arrays and to 128
 * little-endian bytes, and back again.
 */
package nl.miderel.geometry.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

@SuppressWarnings("Duplicates")
public class Matrix4d {
    /**
     * Tolerance used only by lookAt to decide that the eye and focal points coincide.
     */
    private static final double EPSILON = 1e-6;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Shared identity instance that isIdentity compares against; any in-place change to it would
     * alter that comparison for every caller.
     */
    public static final Matrix4d IDENTITY = new Matrix4d();

    /**
     * Column-major elements: element (row r, column c) sits at index c * 4 + r.
     */
    public double[] matrix;
    /**
     * Cached float copy built by asFloatBuffer; null means it must be rebuilt from matrix.
     */
    private FloatBuffer floatBuffer;

    /**
     * Hashes only the array, matching equals, so two matrices with the same sixteen values but
     * different cached buffers are equal and hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(matrix);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Matrix4d other = (Matrix4d) obj;
        if (!Arrays.equals(matrix, other.matrix))
            return false;
        return true;
    }

    /**
     * create an identity matrix
     */
    public Matrix4d() {
        // Starts from a fresh 16-element array that the Matrix routine fills with the identity.
        matrix = new double[16];
        Matrix.setIdentityM(matrix, 0);
    }


    /**
     * Arguments are taken in array order, so v1 to v4 form the first column and v13 to v15 the
     * translation.
     */
    public Matrix4d(double v1, double v2, double v3, double v4, double v5, double v6, double v7, double v8, double v9, double v10, double v11, double v12, double v13, double v14, double v15, double v16) {
        matrix = new double[]{
                v1,

                v2,
                v3,
                v4,
                v5,
                v6,
                v7,
                v8,
                v9,
                v10,
                v11,
                v12,
                v13,
                v14,
                v15,
                v16
        };
    }

    public static Matrix4d create(double[] data) {
        return new Matrix4d(data);
    }

    /**
     * Keeps the given array itself rather than a copy, so later writes to either are seen by both;
     * the array is expected to hold at least 16 values.
     */
    public Matrix4d(double[] doubles) {
        this.matrix = doubles;
    }

    /**
     * Transforms the point (x, y, z, 1) and returns the full 4-element result without dividing by
     * w, e.g. identity translated by (1,2,3) maps (0,0,0) to (1,2,3,1).
     */
    public double[] multiply(double x, double y, double z) {
        double[] result = new double[4];
        result[0] = matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12] * 1;
        result[1] = matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13] * 1;
        result[2] = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14] * 1;
        result[3] = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15] * 1;
        return result;
    }

    /**
     * Applies the matrix to (x, y, z, 1) and divides by the resulting w, giving a projected 3D
     * point; when w is 0 the results become infinite or NaN under double division.
     */
    public double[] transform(double[] coords) {
        double x = coords[0];
        double y = coords[1];
        double z = coords[2];
        double w = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15];
        double[] result = new double[3];
        result[0] = (matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12]) / w;
        result[1] = (matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13]) / w;
        result[2] = (matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14]) / w;
        return result;
    }

    /**
     * Writes only the first three components into the caller's array, treating w as 1 and skipping
     * the fourth row, so result needs room for at least three values.
     */
    public double[] multiply(double[] result, double x, double y, double z) {
        result[0] = matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12] * 1;
        result[1] = matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13] * 1;
        result[2] = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14] * 1;
        return result;
    }

    /**
     * Returns this * matrix2 in a new instance, so matrix2 is applied to points first.
     */
    public Matrix4d multiply(Matrix4d matrix2) {
        Matrix4d res = new Matrix4d();
        Matrix.multiplyMM(res.matrix, 0, this.matrix, 0, matrix2.matrix, 0);
        return res;
    }

    /**
     * Writes this * matrix4d into existing and returns it.
     */
    public Matrix4d multiply(Matrix4d existing, Matrix4d matrix4d) {
        // The target's cached floats are dropped because its array is about to be overwritten.
        existing.floatBuffer = null;
        Matrix.multiplyMM(existing.matrix, 0, this.matrix, 0, matrix4d.matrix, 0);
        return existing;
    }

    /**
     * Multiplies columns 0, 1 and 2 by x, y and z, which equals this * scale(x,y,z) so the scale
     * acts before the existing transform; translation in column 3 stays unchanged.
     */
    public Matrix4d scaleInline(double x, double y, double z) {
        for (int i = 0; i < 4; i++) {
            matrix[i] *= x;
            matrix[i + 4] *= y;
            matrix[i + 8] *= z;
        }
        this.floatBuffer = null; // resetting
        return this;
    }

    /**
     * Same column scaling as scaleInline but on a copy; the copy starts without a cached buffer.
     */
    public Matrix4d scale(double x, double y, double z) {
        Matrix4d result = copy();
        for (int i = 0; i < 4; i++) {
            result.matrix[i] *= x;
            result.matrix[i + 4] *= y;
            result.matrix[i + 8] *= z;
        }
        return result;
    }

    /**
     * Sets column 3 to this applied to (x, y, z, 1), equal to this * translate(x,y,z); on
     * identity, (1,2,3) puts 1, 2, 3 at indices 12 to 14.
     */
    public void translateInline(double x, double y, double z) {
        for (int i = 0; i < 4; i++) {
            matrix[12 + i] = matrix[i] * x + matrix[4 + i] * y + matrix[8 + i] * z + matrix[12 + i];
        }
        this.floatBuffer = null; // resetting
    }

    public boolean hasNaN() {
        for (int i = 0; i < 16; i++) {
            if (Double.isNaN(matrix[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits the sixteen values in array order, the same order fromJson reads back.
     */
    public JsonNode toJson() {
        ArrayNode result = OBJECT_MAPPER.createArrayNode();
        for (int i = 0; i < 16; i++) {
            result.add(matrix[i]);
        }
        return result;
    }

    /**
     * Returns null instead of a matrix when the Matrix inverse routine reports failure, so callers
     * must check the result.
     */
    public Matrix4d invert() {
        Matrix4d result = new Matrix4d();
        return Matrix.invertM(result.matrix, 0, this.matrix, 0) ? result : null;
    }

    /**
     * Reads elements 0 to 15 with asDouble; the node must have at least 16 entries.
     */
    public static Matrix4d fromJson(ArrayNode jsonNode) {
        Matrix4d result = new Matrix4d();
        result.matrix = new double[16];
        for (int i = 0; i < 16; i++) {
            result.matrix[i] = jsonNode.get(i).asDouble();
        }
        return result;
    }

    /**
     * Prints four values per line in array order, so each printed line is one column, not one row.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            result.append(matrix[i]);
            if ((i + 1) % 4 == 0) {
                result.append("\n");
            } else {
                result.append(", ");
            }
        }
        return result.toString();
    }

    /**
     * Produces 128 bytes, little-endian, in array order; read(DataInput) decodes this layout.
     */
    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(16 * Double.BYTES);
        b.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16; i++) {
            b.putDouble(matrix[i]);
        }
        return b.array();
    }

    /**
     * readFully blocks until all 128 bytes arrive and throws EOFException if the input ends first.
     */
    public static Matrix4d read(DataInput dataInput) throws IOException {
        Matrix4d result = new Matrix4d();

        byte[] values = new byte[Double.BYTES * 16];
        dataInput.readFully(values);
        ByteBuffer buffer = ByteBuffer.wrap(values);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int j = 0; j < 16; j++) {
            result.matrix[j] = buffer.getDouble();
        }
        return result;
    }

    /**
     * Reads 16 doubles from the buffer's current position, advancing it, using whatever byte order
     * the buffer already has.
     */
    public static Matrix4d read(ByteBuffer buffer) throws IOException {
        Matrix4d result = new Matrix4d();
        for (int i = 0; i < 16; i++) {
            result.matrix[i] = buffer.getDouble();
        }
        return result;
    }

    /**
     * Copies the values so the new instance shares no array with this one.
     */
    public Matrix4d copy() {
        double[] matrix2 = new double[16];
        System.arraycopy(matrix, 0, matrix2, 0, 16);
        return new Matrix4d(matrix2);
    }

    /**
     * Leaves this unchanged and applies the Matrix translation routine to a copy.
     */
    public Matrix4d translate(double x, double y, double z) {
        Matrix4d result = this.copy();
        Matrix.translateM(result.matrix, 0, x, y, z);
        return result;
    }

    public Matrix4d translate(Vector3d xyz) {
        Matrix4d result = this.copy();
        Matrix.translateM(result.matrix, 0, xyz.getX(), xyz.getY(), xyz.getZ());
        return result;
    }

    /**
     * Delegates to Matrix.multiplyMV with output and input arrays both starting at offset 0.
     */
    public void multiply(double[] output, double[] double4) {
        Matrix.multiplyMV(output, 0, matrix, 0, double4, 0);
    }

    public void multiply(float[] output, float[] float4) {
        Matrix.multiplyMV(output, 0, matrix, 0, float4, 0);
    }

    /**
     * False as soon as any element is NaN or infinite, which hasNaN alone would miss for
     * infinities.
     */
    public boolean isOk() {
        for (double v : matrix) {
            if (Double.isInfinite(v) || Double.isNaN(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds scale * this, which scales the first three rows, so both the 2D linear part and the
     * translation are multiplied; with scale 2 every printed value doubles.
     */
    public String to2dSpacedString(final double scale) {
        Matrix4d scaler = new Matrix4d();
        scaler.scaleInline(scale, scale, scale);
        return scaler.multiply(this).to2dSpacedString();
    }

    /**
     * Prints the 2D affine part as the x and y entries of columns 0, 1 and 3, in the same order
     * to2DMatrix returns.
     */
    public String to2dSpacedString() {
        return matrix[0] + " " + matrix[1] + " " +
                matrix[4] + " " + matrix[5] + " " +
                matrix[12] + " " + matrix[13];
    }

    public double[] to2DMatrix() {
        return new double[]{
                matrix[0],
                matrix[1],
                matrix[4],
                matrix[5],
                matrix[12],
                matrix[13]
        };
    }

    public double[] to2DMatrix(final double scale) {
        Matrix4d scaler = new Matrix4d();
        scaler.scaleInline(scale, scale, scale);
        return scaler.multiply(this).to2DMatrix();
    }

    /**
     * Keeps columns 0 and 1 with their first three entries and puts the x and y translation plus 1
     * in the third slot group.
     */
    public Matrix3d toMatrix3d() {
        return new Matrix3d(new double[]{
                matrix[0],
                matrix[1],
                matrix[2],

                matrix[4],
                matrix[5],
                matrix[6],

                matrix[12],
                matrix[13],
                1.
        });
    }

    /**
     * Takes the upper-left 3x3 block, dropping translation and the fourth row.
     */
    public Matrix3d toMatrix3dAlt() {
        return new Matrix3d(new double[]{
                matrix[0],
                matrix[1],
                matrix[2],

                matrix[4],
                matrix[5],
                matrix[6],

                matrix[8],
                matrix[9],
                matrix[10]
        });
    }

    /**
     * Like toMatrix3dAlt but replaces the third group with (0, 0, 1).
     */
    public Matrix3d toMatrix3dAlt2() {
        return new Matrix3d(new double[]{
                matrix[0],
                matrix[1],
                matrix[2],

                matrix[4],
                matrix[5],
                matrix[6],

                0,
                0,
                1
        });
    }

    public double get(int p) {
        return matrix[p];
    }

    /**
     * Transforms in place; x, y and z are saved first because the array is overwritten as results
     * are written.
     */
    public void multiply(double[] double4) {
        double x = double4[0];
        double y = double4[1];
        double z = double4[2];
        // A 3-element array is treated as a point with w = 1 and only its three entries are
        // updated.
        double w = double4.length == 4 ? double4[3] : 1;
        double4[0] = matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12] * w;
        double4[1] = matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13] * w;
        double4[2] = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14] * w;
        if (double4.length == 4) {
            double4[3] = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15] * w;
        }
    }

    /**
     * Floats are narrowed from doubles, and the buffer is direct and little-endian; code writing
     * to matrix directly must call reset afterwards or this returns stale values.
     */
    public FloatBuffer asFloatBuffer() {
        if (floatBuffer == null) {
            ByteBuffer b = ByteBuffer.allocateDirect(16 * Float.BYTES);
            b.order(ByteOrder.LITTLE_ENDIAN);
            for (double mj : this.matrix) {
                b.putFloat((float) mj);
            }
            b.position(0);
            floatBuffer = b.asFloatBuffer();
        }
        return floatBuffer;
    }

    // ensures that the floatBuffer is created again just before rendering
    public void reset() {
        floatBuffer = null;
    }

    /**
     * Euclidean length of (x, y, z).
     */
    private double hypot(double x, double y, double z) {
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
    }

    /**
     * Builds a view matrix in place whose rows are the side, up and backward axes and whose
     * translation moves the eye to the origin; eye (0,0,5), focus at the origin and up (0,1,0)
     * give side (1,0,0), up (0,1,0), backward (0,0,1) and index 14 equal to -5.
     */
    public void lookAt(
            Vector3d eyePosition,
            Vector3d focalPosition,
            Vector3d upDirection) {

        double eyeX = eyePosition.getX();
        double eyeY = eyePosition.getY();
        double eyeZ = eyePosition.getZ();


        double upX = upDirection.getX();
        double upY = upDirection.getY();
        double upZ = upDirection.getZ();


        double centerX = focalPosition.getX();
        double centerY = focalPosition.getY();
        double centerZ = focalPosition.getZ();

        // Eye and focus closer than EPSILON on every axis give no direction, so the matrix becomes
        // identity instead of dividing by a near-zero length.
        if (Math.abs(eyeX - centerX) < EPSILON && Math.abs(eyeY - centerY) < EPSILON && Math.abs(eyeZ - centerZ) < EPSILON) {
            Matrix.setIdentityM(matrix, 0);
            return;
        }

        // Backward axis points from the focal point towards the eye.
        double normalSideX = eyeX - centerX;

        double normalSideY = eyeY - centerY;

        double normalSideZ = eyeZ - centerZ;


        double invertedNormalSide = 1.0 / hypot(normalSideX, normalSideY, normalSideZ);

        // normalising direction

        normalSideX *= invertedNormalSide;

        normalSideY *= invertedNormalSide;

        normalSideZ *= invertedNormalSide;


//        cross product that is side = up x normal
        double sideX = upY * normalSideZ - upZ * normalSideY;

        double sideY = upZ * normalSideX - upX * normalSideZ;

        double sideZ = upX * normalSideY - upY * normalSideX;

        double lengthSide = hypot(sideX, sideY, sideZ);


        // An up vector parallel to the viewing direction gives a zero side vector, which is left
        // as zeros instead of divided by zero.
        if (lengthSide == 0) {

            sideX = 0.0f;

            sideY = 0.0f;

            sideZ = 0.0f;

        } else {

            double invertedlengthSide = 1.0 / lengthSide;

            sideX *= invertedlengthSide;

            sideY *= invertedlengthSide;

            sideZ *= invertedlengthSide;

        }

//        cross product that is up = normal x side
        double newUpX = normalSideY * sideZ - normalSideZ * sideY;

        double newUpY = normalSideZ * sideX - normalSideX * sideZ;

        double newUpZ = normalSideX * sideY - normalSideY * sideX;

        double lengthUp = hypot(newUpX, newUpY, newUpZ);


        // A zero side vector makes this cross product zero as well, so this guard catches the same
        // parallel-up case.
        if (lengthUp == 0) {

            newUpX = 0.0f;

            newUpY = 0.0f;

            newUpZ = 0.0f;

        } else {

            double invertedlengthUp = 1.0 / lengthUp;

            newUpX *= invertedlengthUp;

            newUpY *= invertedlengthUp;

            newUpZ *= invertedlengthUp;

        }


        // Axes are written as rows, the transpose of a rotation, so the matrix turns world
        // directions into camera directions.
        matrix[0] = sideX;

        matrix[1] = newUpX;

        matrix[2] = normalSideX; //normal out

        matrix[3] = 0;


        matrix[4] = sideY;

        matrix[5] = newUpY;

        matrix[6] = normalSideY;

        matrix[7] = 0.0f;


        matrix[8] = sideZ;

        matrix[9] = newUpZ;

        matrix[10] = normalSideZ;

        matrix[11] = 0.0f;


        // Each translation entry is minus the dot product of one axis with the eye, placing the
        // eye at the origin.
        matrix[12] = -(sideX * eyeX + sideY * eyeY + sideZ * eyeZ);

        matrix[13] = -(newUpX * eyeX + newUpY * eyeY + newUpZ * eyeZ);

        matrix[14] = -(normalSideX * eyeX + normalSideY * eyeY + normalSideZ * eyeZ);

        matrix[15] = 1.0f;

        this.floatBuffer = null; // resetting
    }

    public void identity() {
        Matrix.setIdentityM(matrix, 0);
        this.floatBuffer = null; // resetting
    }

    public void rotateInline(double angle, double x, double y, double z) {
        Matrix.rotateM(matrix, 0, angle, x, y, z);
        this.floatBuffer = null; // resetting
    }

    /**
     * Uses exact comparison, so values that are close to identity, or -0.0 where the identity has
     * 0.0, make this false.
     */
    public boolean isIdentity() {
        return this.equals(IDENTITY);
    }

    /**
     * Copy with translation cleared, leaving rotation, scale and the fourth row.
     */
    public Matrix4d resetTranslation() {
        Matrix4d result = this.copy();
        result.matrix[12] = 0;
        result.matrix[13] = 0;
        result.matrix[14] = 0;
        return result;
    }

    /**
     * Each component is the length of one of the first three columns; identity scaled by (2,3,4)
     * gives (2,3,4).
     */
    public Vector3d extractScale() {
        return new Vector3d(
                new Vector3d(matrix[0], matrix[1], matrix[2]).length(),
                new Vector3d(matrix[4], matrix[5], matrix[6]).length(),
                new Vector3d(matrix[8], matrix[9], matrix[10]).length()
        );
    }

    /**
     * Divides each of the first three columns by its length from extractScale; a zero-length
     * column yields NaN entries.
     */
    public Matrix4d extractRotationMatrix() {
        Vector3d scale = extractScale();
        return new Matrix4d(
                matrix[0] / scale.get(0), matrix[1] / scale.get(0), matrix[2] / scale.get(0), 0,
                matrix[4] / scale.get(1), matrix[5] / scale.get(1), matrix[6] / scale.get(1), 0,
                matrix[8] / scale.get(2), matrix[9] / scale.get(2), matrix[10] / scale.get(2), 0,
                0, 0, 0, 1
        );
    }

    public void resetTranslationInline() {
        matrix[12] = 0;
        matrix[13] = 0;
        matrix[14] = 0;
        this.floatBuffer = null; // resetting
    }

    /**
     * Exact comparison of the first three columns against identity, ignoring translation; values
     * that are only near identity fail.
     */
    public boolean isNoRotation() {
        return matrix[0] == 1 && matrix[1] == 0 && matrix[2] == 0 && matrix[3] == 0 &&
                matrix[4] == 0 && matrix[5] == 1 && matrix[6] == 0 && matrix[7] == 0 &&
                matrix[8] == 0 && matrix[9] == 0 && matrix[10] == 1 && matrix[11] == 0;
    }

    /**
     * Checks for an exact 180-degree turn in the x-y plane with z untouched, ignoring translation.
     */
    public boolean isOnly180Rotation() {
        return matrix[0] == -1 && matrix[1] == 0 && matrix[2] == 0 && matrix[3] == 0 &&
                matrix[4] == 0 && matrix[5] == -1 && matrix[6] == 0 && matrix[7] == 0 &&
                matrix[8] == 0 && matrix[9] == 0 && matrix[10] == 1 && matrix[11] == 0;
    }

    public boolean isOnly270Rotation() {
        return matrix[0] == 0 && matrix[1] == 1 && matrix[2] == 0 && matrix[3] == 0 &&
                matrix[4] == -1 && matrix[5] == 0 && matrix[6] == 0 && matrix[7] == 0 &&
                matrix[8] == 0 && matrix[9] == 0 && matrix[10] == 1 && matrix[11] == 0;
    }

    public boolean isOnly90Rotation() {
        return matrix[0] == 0 && matrix[1] == -1 && matrix[2] == 0 && matrix[3] == 0 &&
                matrix[4] == 1 && matrix[5] == 0 && matrix[6] == 0 && matrix[7] == 0 &&
                matrix[8] == 0 && matrix[9] == 0 && matrix[10] == 1 && matrix[11] == 0;
    }

    /**
     * True when anything other than a turn in the x-y plane is present: a non-zero z coupling term
     * or a z scale other than 1.
     */
    public boolean hasNonZRotations() {
        return matrix[2] != 0 || matrix[6] != 0 || matrix[8] != 0 || matrix[9] != 0 || matrix[10] != 1;
    }
}
