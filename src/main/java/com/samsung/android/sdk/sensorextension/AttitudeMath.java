/*
 * Converts orientations between Euler angles in degrees, quaternions stored as x, y, z in indices
 * 0 to 2 with w in index 3, and 3×3 rotation matrices, and measures the angle between two
 * quaternions. The methods keep no state: each writes into an array the caller supplies, so
 * callers must pass arrays of the right size.
 */
package com.samsung.android.sdk.sensorextension;

class AttitudeMath {
    static final String TAG = "UvSLocation";

    /**
     * Builds the quaternion from the half-angle sines and cosines of the x, y and z angles, given
     * in degrees; all-zero angles give (0, 0, 0, 1).
     */
    public void eulerToQuaternion(float[] quaternion, float[] euler) {
        double z = euler[2];
        double cosZ2 = Math.cos(Math.toRadians(z) / 2d);
        double sinZ2 = Math.sin(Math.toRadians(z) / 2d);

        double y = euler[1];
        double cosY2 = Math.cos(Math.toRadians(y) / 2d);
        double sinY2 = Math.sin(Math.toRadians(y) / 2d);

        double x = euler[0];
        double cosX2 = Math.cos(Math.toRadians(x) / 2d);
        double sinX2 = Math.sin(Math.toRadians(x) / 2d);
        double cosXcosY = cosX2 * cosY2;
        double sinXsinY = sinX2 * sinY2;
        quaternion[3] = (float) (cosXcosY * cosZ2 + sinXsinY * sinZ2);
        double sinXcosY = sinX2 * cosY2;
        double cosXsinY = cosX2 * sinY2;
        quaternion[0] = (float) (sinXcosY * cosZ2 - cosXsinY * sinZ2);
        quaternion[1] = (float) (cosXsinY * cosZ2 + sinXcosY * sinZ2);
        quaternion[2] = (float) (cosXcosY * sinZ2 - sinXsinY * cosZ2);
    }

    /**
     * Results are in degrees: the atan of a ratio limits euler[0] to -90..90 and asin limits
     * euler[1] the same way, while atan2 gives euler[2] the full -180..180 range. The identity
     * matrix gives 0, 0, 0.
     */
    public void rotationMatrixToEuler(float[] euler, float[][] rotM) {
        euler[0] = (float) Math.atan(rotM[2][1] / rotM[2][2]);
        euler[1] = (float) Math.asin(-rotM[2][0]);
        euler[2] = (float) Math.atan2(rotM[1][0], rotM[0][0]);
        for (int i = 0; i < euler.length; i++) {
            euler[i] = (float) Math.toDegrees(euler[i]);
        }
    }

    /**
     * The formulas assume a unit quaternion; (0, 0, 0, 1) yields the identity matrix.
     */
    public void quaternionToRotationMatrix(float[][] rotM, float[] quaternion) {
        double w = quaternion[3];
        double x = quaternion[0];
        double y = quaternion[1];
        double z = quaternion[2];
        rotM[0][0] = (float) (w*w + x*x - y*y - z*z);
        rotM[0][1] = (float) (2*(x*y - w*z));
        rotM[0][2] = (float) (2*(x*z + w*y));

        rotM[1][0] = (float) (2*(x*y + w*z));
        rotM[1][1] = (float) (w*w - x*x + y*y - z*z);
        rotM[1][2] = (float) (2*(y*z - w*x));

        rotM[2][0] = (float) (2*(x*z - w*y));
        rotM[2][1] = (float) (2*(y*z + w*x));
        rotM[2][2] = (float) (w*w - x*x - y*y + z*z);
    }

    /**
     * Divides the dot product by both lengths, so inputs need not be normalised; identical
     * quaternions give 0 degrees and q against -q gives 180. A zero-length input makes dot NaN,
     * which the clamp below passes through unchanged.
     */
    public float quaternionAngle(float[] q1, float[] q2) {
        float dot = q1[0]*q2[0] + q1[1]*q2[1] + q1[2]*q2[2] + q1[3]*q2[3];
        double mag = Math.sqrt(q1[0]*q1[0] + q1[1]*q1[1] + q1[2]*q1[2] + q1[3]*q1[3]);
        dot = (float) (dot / mag);
        double mag2 = Math.sqrt(q2[0]*q2[0] + q2[1]*q2[1] + q2[2]*q2[2] + q2[3]*q2[3]);
        dot = (float) (dot / mag2);
        // Rounding can take the dot of nearly identical inputs just past 1, where acos gives NaN.
        dot = Math.max(-1f, Math.min(1f, dot));

        return (float) Math.toDegrees(Math.acos(dot));
    }

    public void quaternionToEulerAngles(float[] attitude, float[] q) {

        double[] r = new double[9];

        double x = q[0];
        double y = q[1];
        double z = q[2];
        double w = q[3];

        r[0] = x*x*2 + w*w*2 - 1;
        r[1] = 2*x*y - 2*z*w;
        r[2] = 2*x*z + 2*y*w;
        r[3] = 2*x*y + 2*z*w;
        r[4] = y*y*2 + w*w*2 - 1;
        r[5] = 2*y*z - 2*x*w;
        r[6] = 2*x*z - 2*y*w;
        r[7] = 2*y*z + 2*x*w;
        r[8] = z*z*2 + w*w*2 - 1;

        // r is a row-major 3×3 matrix; the identity quaternion gives r3 = -1 and r4 = 0, so the
        // roll is acos(0) = 90 and flips to -90, while attitude[0] and attitude[2] are both 0.
        double r1 = -r[2];
        double r2 = -r[5];
        double r3 = -r[8];
        double r4 = Math.sqrt(r1*r1 + r2*r2);
        // 57.29577951308232 is degrees per radian, the same factor Math.toDegrees applies.
        float rollAngle = (float) ((Math.acos(r4)) * (57.29577951308232));
        if (!(r3 > 0.0)) {
            rollAngle = -rollAngle;
        }
        attitude[2] = (float) (Math.atan2(-r[3], r[0]) * 57.29577951308232);

        attitude[1] = rollAngle;

        attitude[0] = (float) (Math.asin(r[6]) * 57.29577951308232);
    }
}
