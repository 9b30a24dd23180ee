/*
 * A 3x3 matrix of doubles, stored column by column in a nine-entry array and used mostly as a 2-D
 * affine transform whose translation sits in entries 6 and 7. Pure operations (multiply, scale,
 * translate, invert, transpose, copy) return new instances and leave this one unchanged. The
 * inline variants overwrite the array in place and clear the cached float buffer so asFloatBuffer
 * rebuilds it. toBytes and read(DataInput) share a 72-byte little-endian layout. Other forms are
 * JSON arrays, float byte buffers and space-separated strings of the six 2-D coefficients.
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

public class Matrix3d {
    /**
     * Shared mapper, used here only as a factory for the array nodes that toJson returns.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * One instance that every identity() call hands out, so writing into its public array changes
     * it for all callers.
     */
    public static final Matrix3d IDENTITY = new Matrix3d(
            1, 0, 0,
            0, 1, 0,
            0, 0, 1);

    /**
     * Column-major: the entry at row r, column c lives at index c * 3 + r, so indices 0-2 are
     * column 0 and 6-8 are column 2. asFloatBuffer sees a change only after a method that clears
     * floatBuffer, so writes made straight into this array do not reach a buffer that is already
     * built.
     */
    public double[] matrix;

    /**
     * Cache for asFloatBuffer. The inline scale and translate methods reset it to null so the next
     * call rebuilds it from the new values.
     */
    private FloatBuffer floatBuffer;

    /**
     * A fresh identity with its own array, unlike identity(), which returns the shared IDENTITY.
     */
    public Matrix3d() {
        matrix = new double[] {
                1, 0, 0,
                0, 1, 0,
                0, 0, 1
        };
    }

    /**
     * Arguments are stored in the order given, so m00, m01, m02 fill indices 0-2, which is column
     * 0 in this layout.
     */
    public Matrix3d(
            double m00, double m01, double m02,
            int m10, double m11, double m12,
            double m20, int m21, double m22) {
        matrix = new double[] {
                m00, m01, m02,
                m10, m11, m12,
                m20, m21, m22
        };
    }

    public static Matrix3d create(double[] matrix) {
        return new Matrix3d(matrix);
    }

    /**
     * Keeps the caller's array rather than a copy, so later edits to that array show through this
     * matrix.
     */
    public Matrix3d(double[] matrix) {
        this.matrix = matrix;
    }

    public double[] multiply(double x, double y, double z) {
        double[] result = new double[4];
        result[0] = matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12] * 1.0f;
        result[1] = matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13] * 1.0f;
        result[2] = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14] * 1.0f;
        result[3] = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15] * 1.0f;
        return result;
    }

    public double[] multiply(double[] result, double x, double y, double z) {
        result[0] = matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12] * 1.0f;
        result[1] = matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13] * 1.0f;
        result[2] = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14] * 1.0f;
        return result;
    }

    /**
     * Allocates a fresh result and lets Matrix.multiplyMM3 fill its array from this matrix and
     * other, so neither operand is modified.
     */
    public Matrix3d multiply(Matrix3d other) {
        Matrix3d result = new Matrix3d();
        Matrix.multiplyMM3(result.matrix, 0, matrix, 0, other.matrix, 0);
        return result;
    }

    /**
     * Returns a times b; this matrix is not used.
     */
    public Matrix3d multiply(Matrix3d a, Matrix3d b) {
        Matrix3d result = new Matrix3d();
        Matrix.multiplyMM3(result.matrix, 0, a.matrix, 0, b.matrix, 0);
        return result;
    }

    /**
     * Multiplies column 0 by sx, column 1 by sy and column 2 by sz: this * diag(sx, sy, sz).
     */
    public void scaleInline(double sx, double sy, double sz) {
        for (int i = 0; i < 3; i++) {
            int inx0 = (0 * 3) + i;
            int inx1 = (1 * 3) + i;
            int inx2 = (2 * 3) + i;

            matrix[inx0] *= sx;
            matrix[inx1] *= sy;
            matrix[inx2] *= sz;
        }
        this.floatBuffer = null;
    }

    /**
     * Same column scaling as scaleInline, applied to a copy so this matrix and its cached buffer
     * stay unchanged.
     */
    public Matrix3d scale(double sx, double sy, double sz) {
        Matrix3d copy = this.copy();

        for (int i = 0; i < 3; i++) {
            int inx0 = (0 * 3) + i;
            int inx1 = (1 * 3) + i;
            int inx2 = (2 * 3) + i;

            copy.matrix[inx0] *= sx;
            copy.matrix[inx1] *= sy;
            copy.matrix[inx2] *= sz;
        }
        return copy;
    }

    /**
     * Sets this to b translated as translateInline(x, y, z) does: columns 0 and 1 of b, and column
     * 2 set to b * (x, y, z).
     */
    public void translateInline(Matrix3d b, double x, double y, double z) {
        // Each pass reads the three entries of b for row i before writing row i, so b may be this
        // matrix itself.
        for (int i = 0; i < 3; i++) {
            int inx0 = (0 * 3) + i;
            int inx1 = (1 * 3) + i;
            int inx2 = (2 * 3) + i;
            double b0i = b.matrix[inx0];
            double b1i = b.matrix[inx1];
            double b2i = b.matrix[inx2];
            matrix[inx0] = b0i;
            matrix[inx1] = b1i;
            matrix[inx2] = b0i * x + b1i * y + b2i * z;
        }
        this.floatBuffer = null;
    }

    /**
     * Finds NaN only; isOk also rejects infinities.
     */
    public boolean hasNaN() {
        for (int i = 0; i < matrix.length; i++) {
            if (Double.isNaN(matrix[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes every entry in storage order, so the JSON array lists column 0 first.
     */
    public JsonNode toJson() {
        ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
        for (int i = 0; i < matrix.length; i++) {
            arrayNode.add(matrix[i]);
        }
        return arrayNode;
    }

    /**
     * Builds the inverse from cofactors; t0, t1 and t2 are the cofactors of the first column and
     * also serve as the determinant terms. Example: diag(2, 4, 1) gives t0 = 4, t1 = t2 = 0 and
     * det = 8, so the entries become 0.5, 0.25 and 1.
     */
    public Matrix3d invert() {
        Matrix3d inverted = new Matrix3d();
        double dst0 = matrix[0];
        double dst1 = matrix[1];
        double dst2 = matrix[2];
        double dst3 = matrix[3];

        double dst4 = matrix[4];
        double dst5 = matrix[5];
        double dst6 = matrix[6];
        double dst7 = matrix[7];
        double dst8 = matrix[8];

        double t0 = dst8 * dst4 - dst5 * dst7;
        double t1 = -dst8 * dst3 + dst5 * dst6;
        double t2 = dst7 * dst3 - dst4 * dst6;
        double det = dst0 * t0 + dst1 * t1 + dst2 * t2;
        // A singular matrix, or one whose determinant came out NaN, yields null rather than a
        // matrix, so callers must check the result.
        if (Double.isNaN(det) || det == 0.0f) {
            return null;
        }
        double detInv = 1.0f / det;
        inverted.matrix[0] = t0 * detInv;
        inverted.matrix[1] = (-dst8 * dst1 + dst2 * dst7) * detInv;
        inverted.matrix[2] = (dst5 * dst1 - dst2 * dst4) * detInv;
        inverted.matrix[3] = t1 * detInv;
        inverted.matrix[4] = (dst8 * dst0 - dst2 * dst6) * detInv;
        inverted.matrix[5] = (-dst5 * dst0 + dst2 * dst3) * detInv;
        inverted.matrix[6] = t2 * detInv;
        inverted.matrix[7] = (-dst7 * dst0 + dst1 * dst6) * detInv;
        inverted.matrix[8] = (dst4 * dst0 - dst1 * dst3) * detInv;

        return inverted;
    }

    public void multiply(double[][] dst) {}

    public static Matrix3d fromJson(ArrayNode jsonMatrix) {
        Matrix3d m = new Matrix3d();
        m.matrix = new double[16];

        for (int i = 0; i < 16; i++) {
            m.matrix[i] = jsonMatrix.get(i).asDouble();
        }

        return m;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        // Prints three entries per line in storage order, so each printed line is one column, not
        // one row.
        for (int i = 0; i < 9; i++) {
            s.append(matrix[i]);

            if ((i + 1) % 3 == 0) {
                s.append("\n");
            } else {
                s.append(", ");
            }
        }
        return s.toString();
    }

    /**
     * 9 doubles x 8 bytes = 72 bytes, little-endian, in the same order that read(DataInput)
     * expects.
     */
    public byte[] toBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(9 * (Double.SIZE / 8)).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 9; i++) {
            byteBuffer.putDouble(matrix[i]);
        }
        return byteBuffer.array();
    }

    /**
     * Reads exactly 72 bytes; readFully throws if the input ends earlier.
     */
    public static Matrix3d read(DataInput in) throws IOException {
        Matrix3d matrix = new Matrix3d();

        byte[] b = new byte[9 * (Double.SIZE / 8)];
        in.readFully(b);
        ByteBuffer byteBuffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < 9; i++) {
            matrix.matrix[i] = byteBuffer.getDouble();
        }
        return matrix;
    }

    /**
     * Uses whatever byte order the buffer already has and advances its position by 72 bytes.
     */
    public static Matrix3d read(ByteBuffer byteBuffer) throws IOException {
        Matrix3d matrix = new Matrix3d();

        for (int i = 0; i < 9; i++) {
            matrix.matrix[i] = byteBuffer.getDouble();
        }
        return matrix;
    }

    /**
     * Copies only the first nine entries into a new array; the copy starts without a cached float
     * buffer.
     */
    public Matrix3d copy() {
        double[] copy = new double[9];
        System.arraycopy(matrix, 0, copy, 0, 9);
        return new Matrix3d(copy);
    }

    /**
     * Returns this * T(originX, originY). Example: on the identity, column 2 becomes (originX,
     * originY, 1).
     */
    public Matrix3d translate(double originX, double originY) {
        Matrix3d copy = copy();
        copy.translateInline(originX, originY);
        return copy;
    }

    public void multiply(double[] r, double[] vector) {
        Matrix.multiplyMV(r, 0, matrix, 0, vector, 0);
    }

    /**
     * Linear product of this matrix and a 3-vector with no translation term; p is read into locals
     * first, so r and p may be the same array.
     */
    public void multiply(float[] r, float[] p) {
        float z1 = p[0];
        float z2 = p[1];
        float z3 = p[2];

        r[0] = (float) (z1 * matrix[0] + z2 * matrix[3] + z3 * matrix[6]);
        r[1] = (float) (z1 * matrix[1] + z2 * matrix[4] + z3 * matrix[7]);
        r[2] = (float) (z1 * matrix[2] + z2 * matrix[5] + z3 * matrix[8]);
    }

    /**
     * Reads three floats at byte offsets start, start + 4 and start + 8 with absolute gets, so the
     * buffer's position is not moved and its own byte order applies.
     */
    public void multiply(float[] r, ByteBuffer p, int start) {
        float z1 = p.getFloat(start + 0);
        float z2 = p.getFloat(start + 4);
        float z3 = p.getFloat(start + 8);

        r[0] = (float) (z1 * matrix[0] + z2 * matrix[3] + z3 * matrix[6]);
        r[1] = (float) (z1 * matrix[1] + z2 * matrix[4] + z3 * matrix[7]);
        r[2] = (float) (z1 * matrix[2] + z2 * matrix[5] + z3 * matrix[8]);
    }

    /**
     * Gives the same result as multiply(float[], float[]).
     */
    public void transform(float[] r, float[] p) {
        float z1 = p[0];
        float z2 = p[1];
        float z3 = p[2];

        r[0] = (float) (z1 * matrix[0] + z2 * matrix[3] + z3 * matrix[6]);
        r[1] = (float) (z1 * matrix[1] + z2 * matrix[4] + z3 * matrix[7]);
        r[2] = (float) (z1 * matrix[2] + z2 * matrix[5] + z3 * matrix[8]);
    }

    /**
     * Maps the 2-D point (p[0], p[1]) with an implied w of 1, adding entries 6 and 7 as
     * translation; r[2] is not written. Example: with translation (5, 7) on the identity, (1, 2)
     * becomes (6, 9).
     */
    public void transform(double[] r, double[] p) {
        double z1 = p[0];
        double z2 = p[1];

        r[0] = z1 * matrix[0] + z2 * matrix[3] + matrix[6];
        r[1] = z1 * matrix[1] + z2 * matrix[4] + matrix[7];
    }

    /**
     * Post-multiplies by the matrix whose column 2 is (x, y, z), so column 2 becomes this * (x, y,
     * z). With z = 1 this is translateInline(x, y).
     */
    public void translateInline(double x, double y, double z) {
        for (int i = 0; i < 3; i++) {
            int inx0 = (0 * 3) + i;
            int inx1 = (1 * 3) + i;
            int inx2 = (2 * 3) + i;
            double b0i = matrix[inx0];
            double b1i = matrix[inx1];
            double b2i = matrix[inx2];
            matrix[inx2] = b0i * x + b1i * y + b2i * z;
        }
        this.floatBuffer = null;
    }

    /**
     * Check if all values are normal (not NaN, not Infinite, real) values.
     *
     * @return True if all values are regular numbers. False if it contains NaN or infinite values.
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
     * Builds diag(scale, scale, scale) from the identity via scaleInline and combines it with this
     * through multiply before formatting.
     */
    public String to2dSpacedString(double scale) {
        Matrix3d scaleMatrix = new Matrix3d();
        scaleMatrix.scaleInline(scale, scale, scale);

        return scaleMatrix.multiply(this).to2dSpacedString();
    }

    /**
     * Six coefficients, ordered the way transform(double[], double[]) uses them: the x' = a*x +
     * c*y + e form with order a b c d e f, taking index pairs 0,1 then 3,4 then 6,7. The bottom
     * row (2, 5, 8) is dropped.
     */
    public String to2dSpacedString() {
        StringBuilder sb = new StringBuilder();
        sb.append(matrix[0]);
        sb.append(" ");
        sb.append(matrix[1]);
        sb.append(" ");

        sb.append(matrix[3]);
        sb.append(" ");
        sb.append(matrix[4]);
        sb.append(" ");

        sb.append(matrix[6]);
        sb.append(" ");
        sb.append(matrix[7]);

        return sb.toString();
    }

    /**
     * Same six entries and order as to2dSpacedString, returned as an array.
     */
    public double[] to2DMatrix() {
        double[] matrix2d = new double[6];
        matrix2d[0] = matrix[0];
        matrix2d[1] = matrix[1];

        matrix2d[2] = matrix[3];
        matrix2d[3] = matrix[4];

        matrix2d[4] = matrix[6];
        matrix2d[5] = matrix[7];
        return matrix2d;
    }

    public double[] to2DMatrix(double scale) {
        Matrix3d scaleMatrix = new Matrix3d();
        scaleMatrix.scaleInline(scale, scale, scale);

        return scaleMatrix.multiply(this).to2DMatrix();
    }

    /**
     * Swaps each off-diagonal pair (1 with 3, 2 with 6, 5 with 7) into a new matrix; the diagonal
     * is copied as is.
     */
    public Matrix3d transpose() {
        Matrix3d transpose = new Matrix3d();
        transpose.matrix[0] = matrix[0];
        transpose.matrix[1] = matrix[3];
        transpose.matrix[2] = matrix[6];
        transpose.matrix[3] = matrix[1];
        transpose.matrix[4] = matrix[4];
        transpose.matrix[5] = matrix[7];
        transpose.matrix[6] = matrix[2];
        transpose.matrix[7] = matrix[5];
        transpose.matrix[8] = matrix[8];
        return transpose;
    }

    /**
     * Narrows each double to float in a direct little-endian buffer of 36 bytes. The same
     * FloatBuffer object is returned until an inline method clears the cache, so callers share it.
     */
    public FloatBuffer asFloatBuffer() {
        if (floatBuffer == null) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(9 * (Float.SIZE / 8)).order(ByteOrder.LITTLE_ENDIAN);
            for (double value : matrix) {
                byteBuffer.putFloat((float) value);
            }
            // Rewinds before asFloatBuffer so the view starts at the first value instead of after
            // the ninth.
            byteBuffer.position(0);
            floatBuffer = byteBuffer.asFloatBuffer();
        }
        return floatBuffer;
    }

    public static Matrix3d identity() {
        return IDENTITY;
    }

    /**
     * Writes 72 bytes in the buffer's own byte order, advancing its position; read(ByteBuffer)
     * reads this layout back.
     */
    public void writeTo(ByteBuffer buffer) {
        for (int i = 0; i < 9; i++) {
            buffer.putDouble(matrix[i]);
        }
    }

    /**
     * Writes nine floats, 36 bytes, in the buffer's byte order; precision beyond float is lost.
     */
    public void writeToAsFloat(ByteBuffer buffer) {
        for (int i = 0; i < 9; i++) {
            buffer.putFloat((float) matrix[i]);
        }
    }

    /**
     * this * diag(sx, sy, 1): scales columns 0 and 1 and leaves the translation column alone;
     * returns this so calls can be chained.
     */
    public Matrix3d scaleInline(double sx, double sy) {
        matrix[0] *= sx;
        matrix[1] *= sx;
        matrix[2] *= sx;

        matrix[3] *= sy;
        matrix[4] *= sy;
        matrix[5] *= sy;
        this.floatBuffer = null;
        return this;
    }

    /**
     * All nine entries are read before any write, since column 2's new values depend on its old
     * ones.
     */
    public void translateInline(double x, double y) {
        double b0i = matrix[0];
        double b1i = matrix[1];
        double b2i = matrix[2];
        double b3i = matrix[3];
        double b4i = matrix[4];
        double b5i = matrix[5];
        double b6i = matrix[6];
        double b7i = matrix[7];
        double b8i = matrix[8];
        // New column 2 = column 0 * x + column 1 * y + old column 2, which is the product this *
        // T(x, y).
        matrix[6] = b0i * x + b3i * y + b6i;
        matrix[7] = b1i * x + b4i * y + b7i;
        matrix[8] = b2i * x + b5i * y + b8i;
        this.floatBuffer = null;
    }

    /**
     * In-place form of transform(double[], double[]); both coordinates are saved first, because
     * p[0] is overwritten before p[1] is computed.
     */
    public void transformInline(double[] p) {
        double z1 = p[0];
        double z2 = p[1];
        p[0] = matrix[0] * z1 + matrix[3] * z2 + matrix[6];
        p[1] = matrix[1] * z1 + matrix[4] * z2 + matrix[7];
    }

    /**
     * Heap buffer of 36 bytes with the same float layout as asFloatBuffer, built fresh on each
     * call.
     */
    public ByteBuffer asByteBuffer() {
        ByteBuffer b = ByteBuffer.allocate(9 * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < matrix.length; i++) {
            b.putFloat((float) matrix[i]);
        }
        // Reset to position 0 so the caller can read the nine floats at once.
        return b.position(0);
    }

    /**
     * Uniform 2-D scale through scaleInline(double, double); column 2 is left unscaled.
     */
    public Matrix3d scaleInline(double scale) {
        return scaleInline(scale, scale);
    }
}
