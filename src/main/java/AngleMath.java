// Fast approximation of atan2
public final class AngleMath {

  public boolean enabled;

  public int[] intBuffer = new int[4];
  public float[] floatBuffer = new float[2];

  // Polynomial approximation of the angle of the vector (zc, zs), in -pi..pi
  public static final float atan2(float zs, float zc) {
    float dz, sA, rS, sum;
    float angle, addThis;
    if (zs == 0f) {
      if (zc >= 0f) {
        return 0f;
      } else if (zc < 0f) {
        return 3.1415927f;
      }
    } else if (zc == 0f) {
      if (zs > 0f) {
        return 1.5707964f;
      } else {
        return -1.5707964f;
      }
    }
    dz = Math.abs(zs / zc);
    sum = dz * dz + 1f;
    rS = (float) Math.sqrt(sum);
    sA = dz / rS;

    // asin(sA) = pi/2 - sqrt(1 - sA) * (a0 + a1 sA + a2 sA^2 + a3 sA^3), nested with each
    // inner coefficient taken as its ratio to the one outside it: -0.2522091 = a3 / a2 and
    // -0.3500988 = a2 / a1.
    addThis = 1f + -0.2522091f * sA;
    addThis = 1f + -0.3500988f * sA * addThis;
    addThis = 1.5707288f + -0.2121144f * sA * addThis;
    angle = 1.5707964f - (float) Math.sqrt(1f - sA) * addThis;

    if (zc > 0f) {
      if (zs > 0f) {
        return angle;
      } else {
        return -angle;
      }
    } else {
      if (zs > 0f) {
        return 3.1415927f - angle;
      } else {
        return angle - 3.1415927f;
      }
    }
  }
}
