/*
 * A three-component double vector stored in a public array, with operations that either change
 * that array in place (the Inline methods, set, the setters) or return a fresh Vector3d. Static
 * helpers apply the same cross-product and normalisation math to raw float and double arrays.
 * Matrix4d reads its getters for translation and lookAt, and uses length for extractScale;
 * transform applies a Matrix4d to a point. JSON goes through Jackson nodes, as an object keyed x,
 * y and z on output and as an array or object on input.
 */
package nl.miderel.geometry.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressWarnings("Duplicates")
public class Vector3d {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Methods read and write only indices 0 to 2, but toString and the isOk and hasNaN loops cover
     * the whole array, whatever its length.
     */
    public double[] values;

    /**
     * The array is kept as given, not copied, so writes through either reference show in both; an
     * array shorter than three fails when a component is accessed.
     */
    public Vector3d(double[] doubles) {
        this.values = doubles;
    }

    public Vector3d() {
        values = new double[]{0, 0, 0};
    }

    public Vector3d(double x, double y, double z) {
        values = new double[]{x, y, z};
    }

    public Vector3d(double p) {
        values = new double[]{p, p, p};
    }

    /**
     * Copies the three components into a new array, so later changes to v do not reach this
     * vector.
     */
    public Vector3d(Vector3d v) {
        values = new double[]{v.getX(), v.getY(), v.getZ()};
    }

    // vector math
    @JsonIgnore
    public boolean isOk() {
        for (double vd : values) {
            if (Double.isNaN(vd) || Double.isInfinite(vd)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The inputs are read into locals first, so target may be the same array as primary or
     * secondary.
     */
    public static double[] cross(double[] target, double[] primary, double[] secondary) {
        double ax = primary[0];
        double ay = primary[1];
        double az = primary[2];
        double bx = secondary[0];
        double by = secondary[1];
        double bz = secondary[2];
        // Example: primary (1, 0, 0) and secondary (0, 1, 0) give (0, 0, 1).
        target[0] = ay * bz - az * by;
        target[1] = az * bx - ax * bz;
        target[2] = ax * by - ay * bx;
        return target;
    }

    public boolean hasNaN() {
        for (double val : values) {
            if (Double.isNaN(val)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Neither operand changes; the sum is a new vector.
     */
    public Vector3d add(Vector3d v) {
        return new Vector3d(
                values[0] + v.values[0],
                values[1] + v.values[1],
                values[2] + v.values[2]);
    }

    public double getX() {
        return values[0];
    }

    public double getY() {
        return values[1];
    }

    public double getZ() {
        return values[2];
    }

    public JsonNode toJson() {
        ObjectNode result = OBJECT_MAPPER.createObjectNode();
        // These keys match the ones fromJson reads from an object node, so the output can be read
        // back.
        result.put("x", values[0]);
        result.put("y", values[1]);
        result.put("z", values[2]);
        return result;
    }

    /**
     * Normalizes a vector.
     *
     * @param result Float array for result. May be the same as source.
     * @param source Source float array.
     * @return Normalized vector.
     */
    public static float[] normalize(float[] result, float[] source) {
        float x = source[0];
        float y = source[1];
        float z = source[2];
        // Holds the squared length until it is replaced by its reciprocal root. Example: (3, 4, 0)
        // gives 25, then 0.2, then (0.6, 0.8, 0).
        float length = x * x + y * y + z * z;
        // For a zero vector the length stays 0, so the result is zero rather than NaN.
        if (length > 0) {
            length = (float) (1 / Math.sqrt(length));
        }
        result[0] = source[0] * length;
        result[1] = source[1] * length;
        result[2] = source[2] * length;

        return result;
    }

    /**
     * Accepts [x, y, z] or {"x", "y", "z"}; any other node type returns null.
     */
    public static Vector3d fromJson(JsonNode jsonNode) {
        // Reads the first three elements by index; extra elements are ignored.
        if (jsonNode instanceof ArrayNode) {
            return new Vector3d(
                    jsonNode.get(0).asDouble(),
                    jsonNode.get(1).asDouble(),
                    jsonNode.get(2).asDouble()
            );

        }
        if (jsonNode instanceof ObjectNode) {
            return new Vector3d(
                    jsonNode.get("x").asDouble(),
                    jsonNode.get("y").asDouble(),
                    jsonNode.get("z").asDouble()
            );
        }
        return null;
    }

    /**
     * Writes into the existing array, so any vector built on the same array sees the new values.
     */
    public void set(double x, double y, double z) {
        this.values[0] = x;
        this.values[1] = y;
        this.values[2] = z;
    }

    public String toString() {
        return Arrays.toString(values);
    }

    /**
     * The copy gets its own three-element array, independent of this one.
     */
    public Vector3d copy() {
        return new Vector3d(values[0], values[1], values[2]);
    }

    public void setX(double v) {
        values[0] = v;
    }

    public void setY(double v) {
        values[1] = v;
    }

    public void setZ(double v) {
        values[2] = v;
    }

    @JsonIgnore
    public double[] getDouble4() {
        // The added w of 1 marks a point, so a translation in Matrix4d.multiply(double[]) applies
        // to it and the four-entry form updates all four values.
        return new double[]{values[0], values[1], values[2], 1.};
    }


    /**
     * The inputs are read before writing, so output may be this. A non-finite w is replaced by 1,
     * so only the affine part is applied.
     */
    public void transform(Vector3d output, Matrix4d mat) {
        double x = this.values[0];
        double y = this.values[1];
        double z = this.values[2];
        double[] matrix = mat.matrix;
        // For an affine matrix w is 1 and the division changes nothing. Example: a translation of
        // (5, 0, 0) maps (1, 2, 3) to (6, 2, 3). A w of exactly 0 is finite, so it is kept and the
        // division gives infinite or NaN components.
        double w = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15];
        if (!Double.isFinite(w)) {
            w = 1.0;
        }
        output.values[0] = (matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12]) / w;
        output.values[1] = (matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13]) / w;
        output.values[2] = (matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14]) / w;
    }

    public void normalizeInline() {
        double x = values[0];
        double y = values[1];
        double z = values[2];
        // This is the squared length until the branch below turns it into the reciprocal root;
        // normalising (0, 0, 2) multiplies by 0.5 to give (0, 0, 1).
        double length = x * x + y * y + z * z;
        if (length > 0) {
            // A zero vector stays zero.
            length = 1 / Math.sqrt(length);
        }
        values[0] *= length;
        values[1] *= length;
        values[2] *= length;
    }


    /**
     * Writes 12 bytes in the target's byte order and advances its position.
     */
    public void writeToAsFloat(ByteBuffer target) {
        target.putFloat((float) values[0]);
        target.putFloat((float) values[1]);
        target.putFloat((float) values[2]);
    }

    public float[] toFloatArray() {
        return new float[]{(float) values[0], (float) values[1], (float) values[2]};
    }

    /**
     * Adds xyz in place; xyz is only read, and passing this doubles every component.
     */
    public void translateInline(Vector3d xyz) {
        values[0] += xyz.getX();
        values[1] += xyz.getY();
        values[2] += xyz.getZ();
    }

    /**
     * Returns the negated vector and leaves this one unchanged.
     */
    public Vector3d invert() {
        return new Vector3d(
                -values[0],
                -values[1],
                -values[2]
        );
    }

    public double get(int i) {
        return values[i];
    }

    public Vector3d scale(double factor) {
        return new Vector3d(
                getX() * factor,
                getY() * factor,
                getZ() * factor);
    }

    /**
     * Divides each component by the matching component of size; a zero there gives an infinite or
     * NaN component.
     */
    public void divideInline(Vector3d size) {
        values[0] /= size.values[0];
        values[1] /= size.values[1];
        values[2] /= size.values[2];
    }

    /**
     * Same math as normalize with result and source being one array, so it works in float
     * precision.
     */
    public static void normalizeInline(float[] v) {
        float x = v[0];
        float y = v[1];
        float z = v[2];
        float length = x * x + y * y + z * z;
        // A zero vector stays zero instead of becoming NaN.
        if (length > 0) {
            length = (float) (1 / Math.sqrt(length));
        }
        v[0] *= length;
        v[1] *= length;
        v[2] *= length;
    }

    /**
     * lhs is only read; the difference lhs - rhs goes into a new array.
     */
    public static double[] subtract(double[] lhs, double[] rhs) {
        return new double[]{
                lhs[0] - rhs[0],
                lhs[1] - rhs[1],
                lhs[2] - rhs[2],
        };
    }

    /**
     * Euclidean length; Matrix4d.extractScale calls it on each column to get the per-axis scale.
     */
    public double length() {
        return Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
    }

    /**
     * A p of 0 gives infinite or NaN components.
     */
    public void divideInline(double p) {
        values[0] /= p;
        values[1] /= p;
        values[2] /= p;
    }
}
