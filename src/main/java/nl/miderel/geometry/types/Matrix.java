package nl.miderel.geometry.types;

/**
 * Static operations on 4x4 matrices (3x3 for multiplyMM3) stored column-major in a double[] from
 * an offset: the entry in row r, column c is m[offset + c * 4 + r]. Results may be written into
 * an input array.
 */
public class Matrix {

    private Matrix() {
    }

    /**
     * result = lhs * rhs.
     */
    public static void multiplyMM(double[] result, int resultOffset, double[] lhs, int lhsOffset, double[] rhs, int rhsOffset) {
        double[] r = new double[16];
        for (int c = 0; c < 4; c++) {
            for (int row = 0; row < 4; row++) {
                double sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += lhs[lhsOffset + k * 4 + row] * rhs[rhsOffset + c * 4 + k];
                }
                r[c * 4 + row] = sum;
            }
        }
        System.arraycopy(r, 0, result, resultOffset, 16);
    }

    /**
     * result = lhs * rhs for 3x3 matrices, stored column-major in 9 entries.
     */
    public static void multiplyMM3(double[] result, int resultOffset, double[] lhs, int lhsOffset, double[] rhs, int rhsOffset) {
        double[] r = new double[9];
        for (int c = 0; c < 3; c++) {
            for (int row = 0; row < 3; row++) {
                for (int k = 0; k < 3; k++) {
                    r[c * 3 + row] += lhs[lhsOffset + k * 3 + row] * rhs[rhsOffset + c * 3 + k];
                }
            }
        }
        System.arraycopy(r, 0, result, resultOffset, 9);
    }

    /**
     * resultVec = lhsMat * rhsVec for a 4-entry vector.
     */
    public static void multiplyMV(double[] resultVec, int resultVecOffset, double[] lhsMat, int lhsMatOffset, double[] rhsVec, int rhsVecOffset) {
        double[] r = new double[4];
        for (int row = 0; row < 4; row++) {
            for (int k = 0; k < 4; k++) {
                r[row] += lhsMat[lhsMatOffset + k * 4 + row] * rhsVec[rhsVecOffset + k];
            }
        }
        System.arraycopy(r, 0, resultVec, resultVecOffset, 4);
    }

    /**
     * resultVec = lhsMat * rhsVec for a 4-entry float vector, computed in double and narrowed.
     */
    public static void multiplyMV(float[] resultVec, int resultVecOffset, double[] lhsMat, int lhsMatOffset, float[] rhsVec, int rhsVecOffset) {
        double[] v = new double[4];
        for (int k = 0; k < 4; k++) {
            v[k] = rhsVec[rhsVecOffset + k];
        }
        multiplyMV(v, 0, lhsMat, lhsMatOffset, v, 0);
        for (int row = 0; row < 4; row++) {
            resultVec[resultVecOffset + row] = (float) v[row];
        }
    }

    public static void setIdentityM(double[] m, int offset) {
        for (int i = 0; i < 16; i++) {
            m[offset + i] = i % 5 == 0 ? 1 : 0;
        }
    }

    /**
     * Writes the inverse of m into inv, by cofactors. Returns false, leaving inv as it was, when m
     * is singular (determinant zero or NaN).
     */
    public static boolean invertM(double[] inv, int invOffset, double[] m, int mOffset) {
        // The formula inverts the array read either way round, since inverse and transpose commute.
        double a00 = m[mOffset], a01 = m[mOffset + 1], a02 = m[mOffset + 2], a03 = m[mOffset + 3];
        double a10 = m[mOffset + 4], a11 = m[mOffset + 5], a12 = m[mOffset + 6], a13 = m[mOffset + 7];
        double a20 = m[mOffset + 8], a21 = m[mOffset + 9], a22 = m[mOffset + 10], a23 = m[mOffset + 11];
        double a30 = m[mOffset + 12], a31 = m[mOffset + 13], a32 = m[mOffset + 14], a33 = m[mOffset + 15];

        double s0 = a00 * a11 - a10 * a01;
        double s1 = a00 * a12 - a10 * a02;
        double s2 = a00 * a13 - a10 * a03;
        double s3 = a01 * a12 - a11 * a02;
        double s4 = a01 * a13 - a11 * a03;
        double s5 = a02 * a13 - a12 * a03;
        double c0 = a20 * a31 - a30 * a21;
        double c1 = a20 * a32 - a30 * a22;
        double c2 = a20 * a33 - a30 * a23;
        double c3 = a21 * a32 - a31 * a22;
        double c4 = a21 * a33 - a31 * a23;
        double c5 = a22 * a33 - a32 * a23;

        double det = s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0;
        if (det == 0 || Double.isNaN(det)) {
            return false;
        }
        double d = 1 / det;
        double[] r = {
                (a11 * c5 - a12 * c4 + a13 * c3) * d,
                (-a01 * c5 + a02 * c4 - a03 * c3) * d,
                (a31 * s5 - a32 * s4 + a33 * s3) * d,
                (-a21 * s5 + a22 * s4 - a23 * s3) * d,
                (-a10 * c5 + a12 * c2 - a13 * c1) * d,
                (a00 * c5 - a02 * c2 + a03 * c1) * d,
                (-a30 * s5 + a32 * s2 - a33 * s1) * d,
                (a20 * s5 - a22 * s2 + a23 * s1) * d,
                (a10 * c4 - a11 * c2 + a13 * c0) * d,
                (-a00 * c4 + a01 * c2 - a03 * c0) * d,
                (a30 * s4 - a31 * s2 + a33 * s0) * d,
                (-a20 * s4 + a21 * s2 - a23 * s0) * d,
                (-a10 * c3 + a11 * c1 - a12 * c0) * d,
                (a00 * c3 - a01 * c1 + a02 * c0) * d,
                (-a30 * s3 + a31 * s1 - a32 * s0) * d,
                (a20 * s3 - a21 * s1 + a22 * s0) * d
        };
        System.arraycopy(r, 0, inv, invOffset, 16);
        return true;
    }

    /**
     * m = m * T(x, y, z): the offset is applied in the matrix's own frame.
     */
    public static void translateM(double[] m, int offset, double x, double y, double z) {
        for (int i = 0; i < 4; i++) {
            m[offset + 12 + i] += m[offset + i] * x + m[offset + 4 + i] * y + m[offset + 8 + i] * z;
        }
    }

    /**
     * m = m * R, R the right-handed rotation by angle degrees about the axis (x, y, z), which need
     * not be of unit length.
     */
    public static void rotateM(double[] m, int offset, double angle, double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        x /= len;
        y /= len;
        z /= len;
        double rad = Math.toRadians(angle);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        double nc = 1 - c;
        double[] rotation = {
                x * x * nc + c, y * x * nc + z * s, z * x * nc - y * s, 0,
                x * y * nc - z * s, y * y * nc + c, z * y * nc + x * s, 0,
                x * z * nc + y * s, y * z * nc - x * s, z * z * nc + c, 0,
                0, 0, 0, 1
        };
        multiplyMM(m, offset, m, offset, rotation, 0);
    }
}
